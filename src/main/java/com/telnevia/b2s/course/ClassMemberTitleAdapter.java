/*
 * Adapter for collapsible group header rows. A type of 1 picks the group layout and shows
 * group.index as a star count; any other type uses the plain title layout. selectedId names the
 * single expanded group (-1 for none): its arrow sits at 0 degrees and every other arrow at 180.
 * Tapping a header toggles that selection and sends message 10201 to the host fragment, carrying
 * the group and a collapse flag.
 */
package com.telnevia.b2s.course;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.talkcore.common.Room;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;

public class ClassMemberTitleAdapter extends AdapterGroup<Room.RoomGroup> {

    /**
     * -1 means no group is expanded.
     */
    private long selectedId = -1;
    private PageHost fragment;
    private int type;

    public ClassMemberTitleAdapter(PageHost fragment, int type) {
        items = new ArrayList<>();
        this.fragment = fragment;
        this.type = type;
    }

    public void setSelectedId(long id) {
        // Only stores the id; arrows follow it when the rows are next bound.
        this.selectedId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassMemberTitleViewHolder holder = null;
        if (convertView == null) {
            // type is fixed at construction, so every recycled view already has the layout that
            // this type expects.
            int resId = (type == 1) ? R.layout.item_class_member_title_group : R.layout.item_class_member_title;
            convertView = View.inflate(parent.getContext(), resId, null);
            holder = new ClassMemberTitleViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (ClassMemberTitleViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    public class ClassMemberTitleViewHolder implements View.OnClickListener {

        public View arrowView;
        public View starIconView;
        public Room.RoomGroup group;
        private TextView nameView;
        private TextView starCountView;

        public void bindViews(View view) {
            view.setTag(this);
            view.setOnClickListener(this);

            nameView = (TextView) view.findViewById(R.id.mTvName);
            arrowView = view.findViewById(R.id.mIvArrow);
            // The star views exist only in the type 1 layout; bind reads them under the same
            // check, so they can stay null for other types.
            if (type == 1) {
                starCountView = (TextView) view.findViewById(R.id.mTvStar);
                starIconView = view.findViewById(R.id.mIvStar);
            }
        }

        public void bind(int position) {
            group = items.get(position);
            if (selectedId != -1 && selectedId == group.groupId) {
                arrowView.setRotation(0);
            } else {
                arrowView.setRotation(180);
            }
            nameView.setText(group.name);
            if (type == 1) {
                starCountView.setText(group.index + "");
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.mRoot:
                    // 再次点击已展开的分组时收起
                    int state = 0;
                    // Example: with group 5 expanded, tapping group 5 sets -1 and sends state 1
                    // (collapse); tapping group 7 instead selects 7 and sends state 0.
                    if (selectedId != -1 && selectedId == group.groupId) {
                        selectedId = -1;
                        state = 1;
                    } else {
                        selectedId = group.groupId;
                    }
                    // The arrows are not redrawn here; they change only when the host rebinds the
                    // rows.
                    fragment.sendMessage(10201, state, group, 0);
                    break;
            }
        }
    }

}
