/*
 * Lists reading-system entries, each row showing an age label, a degree value and a
 * CustomProgressBar filled to the entry's percent. setItems replaces the backing list and notifies
 * the view, and getView recycles rows through a holder stored as the view's tag.
 */
package com.telnevia.b2s.picbook.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookReadSystemBean;
import com.telnevia.b2s.view.CustomProgressBar;

import java.util.ArrayList;

public class ReadSystemAdapter extends BaseAdapter {



    private ArrayList<PicBookReadSystemBean.ReadSystemBean> items=new ArrayList<>();


    public void setItems(ArrayList<PicBookReadSystemBean.ReadSystemBean> items){
        // Null or empty input is ignored, so the entries already on screen stay instead of being
        // cleared.
        if (items==null||items.size()==0){return;}
        if (this.items!=null&&this.items.size()>0){
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ReadSystemHolder holder=null;
        if (view==null){
            view= View.inflate(viewGroup.getContext(),R.layout.item_pic_book_read_system,null);
            holder=new ReadSystemHolder(view);
            view.setTag(holder);
        }else {
            holder= (ReadSystemHolder) view.getTag();

        }
        // The holder binds by position, reading the entry straight from items each time.
        holder.bind(i);
        return view;
    }

    private class ReadSystemHolder{
        public TextView ageText;
        public TextView descText;
        private CustomProgressBar progressBar;
        public View root;
        public ReadSystemHolder(View root) {
            ageText = (TextView) root.findViewById(R.id.mTvAge);
            descText = (TextView) root.findViewById(R.id.mTvDesc);
            progressBar = (CustomProgressBar) root.findViewById(R.id.mPb);
        }
        public void bind(int index){


            PicBookReadSystemBean.ReadSystemBean item = items.get(index);
            if (item==null)return;

            ageText.setText(item.age);
            // Appending an empty string passes degree to setText as text, so a number is not taken
            // for a string resource id.
            descText.setText(item.degree+"");
            progressBar.setProgressbarValue(item.percent);

        }
    }
}
