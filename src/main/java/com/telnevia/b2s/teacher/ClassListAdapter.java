/*
 * Backs a list of homework classes in which one row at a time is highlighted as selected. getView
 * reuses each row's ClassItemHolder through the view tag, and bindData draws the selection mark,
 * the background and the class name from items. Tapping a row stores its index in selectedPos and
 * sends REQUEST_CLASS_SELECT with that index to the PageHost. The adapter does not redraw itself
 * after a tap, so the host must refresh the list for the new mark to show.
 */
package com.telnevia.b2s.teacher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapter.AdapterGroup;
import app.frame.PageHost;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TestWorkBean;

import java.util.ArrayList;

public class ClassListAdapter extends AdapterGroup<TestWorkBean.HomeWorkClass> {
    
    /**
     * Message id for a row tap; the host's onMessage compares against this value to know a class
     * was picked.
     */
    public static final int REQUEST_CLASS_SELECT = 7821;
    /**
     * Starts at 0, so the first row shows as selected before any tap; only onClick changes it.
     */
    private int selectedPos;
    //完成率显示，0：显示，其他：隐藏
    public int showFinishRate;
    private PageHost listener;
    
    public ClassListAdapter(PageHost listener, int showFinishRate) {
        items = new ArrayList<TestWorkBean.HomeWorkClass>();
        this.listener = listener;
        this.showFinishRate = showFinishRate;
    }
    
    @Override
    public View getView(int pos, View v, ViewGroup g) {
        ClassItemHolder holder;
        // A null v means no recycled row is available, so the layout is inflated and its holder is
        // stored in the tag for later reuse.
        if (v == null) {
            v = View.inflate(g.getContext(), R.layout.item_test_work_class, null);
            holder = new ClassItemHolder();
            holder.bindViews(v);
            v.setTag(holder);
        } else {
            holder = (ClassItemHolder) v.getTag();
        }
        holder.bindData(pos);
        return v;
    }
    
    public class ClassItemHolder implements View.OnClickListener {
        
        private TextView classNameView, finishRateView;
        private View selectMark, itemView;
        private int position;
        
        public void bindViews(View v) {
            itemView = v;
            selectMark = v.findViewById(R.id.mVSelect);
            classNameView = (TextView) v.findViewById(R.id.mTvClassName);
            finishRateView = (TextView) v.findViewById(R.id.mTvDonePrecent);
            // Visibility is set once per inflated row, so later rebinds never change it.
            finishRateView.setVisibility(showFinishRate == 0 ? View.VISIBLE : View.GONE);
            v.setOnClickListener(this);
        }
        
        public void bindData(int p) {
            listener.log("pos:" + p);
            position = p;
            // With selectedPos 2, only row 2 shows the mark and the other background.
            boolean isSelected = p == selectedPos;
            selectMark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            itemView.setBackgroundColor(isSelected ? 0xFFFBFBFB : 0xFFF5F5F5);
            classNameView.setText(items.get(p).className);
            if (showFinishRate == 0)
                finishRateView.setText("完成率" + items.get(p).finishRate + "%");
        }
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    // The index is stored before the message is sent, so a redraw started by the
                    // host already sees the new selection.
                    selectedPos = position;
                    listener.sendMessage(REQUEST_CLASS_SELECT, position, null, 0);
                    break;
            }
        }
    }
}
