/*
 * Lists grade groups, each with a title and a grid of options, and tracks one chosen option per
 * group. selectedCounts holds the chosen index for each group, with -1 meaning none, and once no
 * entry is -1 the host receives message 14302. selectedGroup and selectedItem remember the latest
 * choice. select can set them from outside, and binding uses them to restore the grid highlight.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.openreg.selectclass.SelectClassAdapter;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MeasureGridView;

import java.util.ArrayList;

import app.frame.PageHost;

public class GradeAdapter extends BaseAdapter {
    /**
     * setGrades sizes this to the grade count, so it stays null until that runs with a non-empty
     * list.
     */
    public int[] selectedCounts;
    public ArrayList<UserBean.GradesInfo> grades = new ArrayList<>();
    private int selectedGroup = -1;
    private int selectedItem = - 1;
    public PageHost host;

    public GradeAdapter(PageHost host) {
        this.host = host;
    }


    /**
     * Only records the choice. Nothing is redrawn until rows are bound again.
     */
    public void select(int group, int item) {
        selectedGroup = group;
        selectedItem = item;
    }

    public void setGrades(ArrayList<UserBean.GradesInfo> list) {
        // Null or empty input is ignored, keeping the old groups and counts. Otherwise every
        // group's count is reset to -1.
        if (list == null || list.size() == 0){return;}

        grades.clear();
        grades.addAll(list);

        selectedCounts = new int[grades.size()];
        for (int i = 0; i < selectedCounts.length; i++) {
            selectedCounts[i] = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return grades == null ? 0 : grades.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        GradeViewHolder vHold;
        // initViews sets the holder as the view's tag, and recycled rows read it back.
        if (convertView == null) {
            vHold = new GradeViewHolder();
            view = View.inflate(parent.getContext(), R.layout.item_select_grade, null);
            vHold.initViews(view);
        } else {
            view = convertView;
            vHold = (GradeViewHolder) view.getTag();
        }
        vHold.bind(position);

        return view;
    }

    private void checkAllSelected() {
        // Returns at the first group still at -1. For example, counts {2, -1} send nothing, while
        // {2, 0} send 14302.
        for (int i = 0; i < selectedCounts.length; i++) {
            int selectedItem = selectedCounts[i];
            if (selectedItem == -1) {
                return;
            }
        }
        //all selected
        host.sendMessage(14302, 0, null, 0);
    }

    public class GradeViewHolder {
        private CustomTextView titleView;
        private MeasureGridView gridView;
        private SelectClassAdapter gradeAdapter;
        private int position;
        private View lineView;

        public void initViews(View v) {
            v.setTag(this);
            titleView = (CustomTextView)v.findViewById(R.id.mTvTitle);
            gridView = (MeasureGridView)v.findViewById(R.id.mGvClass);
            lineView = v.findViewById(R.id.mLine);

            gradeAdapter = new SelectClassAdapter(host);
            gridView.setOnItemClickListener(new GradeItemClickListener());
            gridView.setAdapter(gradeAdapter);
        }

        public void bind(int position) {
            UserBean.GradesInfo gradesInfo = grades.get(position);
            if (gradesInfo == null) {
                return;
            }
            this.position = position;
            refreshSelection();
            // The divider is hidden only on the row of the last group.
            lineView.setVisibility(position == grades.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            titleView.setText(gradesInfo.title);
            gradeAdapter.setData(gradesInfo.list);
        }

        public void refreshSelection() {
            // With no choice recorded, the grid is left as it is. Otherwise the row of the chosen
            // group re-applies the choice, and every other row clears its grid.
            if (selectedGroup == -1 || selectedItem == -1) {
                return;
            }
            if (selectedGroup == position) {
                chooseOption(selectedItem);
            } else {
                gradeAdapter.clearSelection();
            }
        }

        /**
         * Called both from a grid tap and from refreshSelection. Rebinding the chosen group
         * therefore also rewrites selectedCounts and re-runs checkAllSelected, which can send
         * 14302 again.
         */
        public void chooseOption(int selected) {
            selectedGroup = position;
            selectedItem = selected;
            try {
                // If writing the count throws, for example before setGrades has sized the array,
                // the stack trace is printed and the grid selection and check still run.
                selectedCounts[position] = selected;
            } catch (Exception e) {
                e.printStackTrace();
            }
            gradeAdapter.setSelection(position, selected);
            checkAllSelected();
        }

        private class GradeItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseOption(position);
            }
        }

    }
}
