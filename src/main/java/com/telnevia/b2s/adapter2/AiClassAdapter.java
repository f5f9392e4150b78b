/*
 * Keeps RecordItem entries in a list adapter with the newest first: addRecord inserts at the front
 * and refreshes, and each row shows one record's four text fields stacked in a single text view.
 * Rows reuse a holder kept in the view's tag.
 */
package com.telnevia.b2s.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.talkcore.payload.RecordItem;

import java.util.ArrayList;

public class AiClassAdapter extends BaseAdapter {
    private ArrayList<RecordItem> records = new ArrayList<>();

    /**
     * Null items are dropped; every other item goes to index 0, so position 0 is always the record
     * added most recently.
     */
    public void addRecord(RecordItem recordItem) {
        if (recordItem == null) {
            return ;
        }
        records.add(0, recordItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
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
        AiClassViewHolder aiClassViewHolder = null;
        View itemView = null;
        // A new row inflates the layout and stores its holder as the tag, which is the only place
        // the tag is set; a recycled row reads that holder back.
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_class, parent, false);
            aiClassViewHolder = new AiClassViewHolder(itemView);
            itemView.setTag(aiClassViewHolder);
        } else {
            itemView = convertView;
            aiClassViewHolder = (AiClassViewHolder) convertView.getTag();
        }
        aiClassViewHolder.bind(position);
        return itemView;
    }

    private class AiClassViewHolder {
        private CustomTextView dateView;

        public AiClassViewHolder(View view) {
            dateView = (CustomTextView) view.findViewById(R.id.mTvDate);
        }

        public void bind(int position) {
            RecordItem recordItem = records.get(position);
            if (recordItem == null) {
                return;
            }
            // The fields are joined with line breaks, with one more after the last, and string
            // concatenation turns a null field into the text "null".
            dateView.setText(recordItem.dateText + "\n" + recordItem.titleText + "\n" + recordItem.contentText + "\n" + recordItem.extraText + "\n");
        }
    }
}
