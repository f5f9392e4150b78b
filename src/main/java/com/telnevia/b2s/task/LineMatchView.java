/*
 * Runs a matching question where the user links each item in a left column to one in a right
 * column by tapping or dragging, and draws the links as straight lines. bindTopic parses the
 * options, orders the right column from optionsSequence and lays out equal-sized cells. After a
 * short delay it measures the columns' on-screen rectangles and replays a saved answer. onTouch
 * records the press and release points, and handleRelease turns them into pending picks or a
 * finished link through connectPending. Each link is kept at the same position in three parallel
 * lists (leftIndices, rightIndices, lines). collectResult reads these back as one right-option id
 * per left row.
 */
package com.telnevia.b2s.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.ObjArr;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.TestTopicBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.drawable.LineDrawable;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * 连线匹配
 */
public class LineMatchView extends BaseTestFragment implements View.OnTouchListener {
    /**
     * Draws every entry of lines; it has to be given the list again after each change.
     */
    private LineDrawable lineDrawable;

    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private View lineView;

    private ArrayList<ObjArr> leftOptions;
    private ArrayList<ObjArr> rightOptions;
    /**
     * Vertical centre of row k, shared by both columns because left and right cells have identical
     * sizes and margins.
     */
    private int[] centerYs;
    /**
     * The x positions where lines start and end, just inside the inner edges of the two columns.
     */
    private int lineLeftX;
    private int lineRightX;

    /**
     * Position n in lines, leftIndices and rightIndices describes the same link. Each line is
     * {startX, startY, endX, endY}.
     */
    private ArrayList<Integer[]> lines = new ArrayList<Integer[]>();// 所有连线
    private ArrayList<Integer> leftIndices = new ArrayList<Integer>();
    private ArrayList<Integer> rightIndices = new ArrayList<Integer>();
    /** 等待连接左侧选项 **/
    private int pendingLeft = -1;
    /** 等待连接右侧选项 **/
    private int pendingRight = -1;

    /**
     * On-screen rectangles of the left column, the right column and the root. They are measured
     * once after layout, and clearViews empties them so they are measured again.
     */
    private Rect leftRect = new Rect();
    private Rect rightRect = new Rect();
    private Rect rootRect = new Rect();

    /**
     * Screen coordinates: [0],[1] are where the touch went down, [2],[3] where it was released.
     */
    private int[] touchPoints = new int[4];

    public LineMatchView(PageHost host, String localPath) {
        super(host, localPath);
        context = host.getContext();
        rootView = View.inflate(context, R.layout.page_mt_line, null);
        leftLayout = (LinearLayout) rootView.findViewById(R.id.mLlLeft);
        rightLayout = (LinearLayout) rootView.findViewById(R.id.mLlRight);
        lineView = rootView.findViewById(R.id.mRlLine);
        lineDrawable = new LineDrawable(0xFF92DBFF, DensityUtil.dpToPx(2));
        lineView.setBackgroundDrawable(lineDrawable);

        rootView.findViewById(R.id.mRlTouch).setOnTouchListener(this);
        rootView.setClickable(true);
    }

    @Override
    public void bindTopic(TestTopicBean topic, JSONObject answerObj) {
        super.bindTopic(topic, answerObj);
        initLines();
    }

    private void initLines() {
        if (topic == null) {
            return;
        }
        // Each entry carries both an optionL and an optionR; the left column shows the entries in
        // this parsed order.
        leftOptions = JsonWrapper.parseList(topic.options, ObjArr.class);
        rightOptions = new ArrayList<NewStudentsTestBean.ObjArr>(leftOptions.size());
        // Fills rightOptions with the same entries, reordered by the optionR id list of
        // optionsSequence.
        loadOptions(false);
        centerYs = new int[leftOptions.size()];

        layoutOptions();

        // The delay lets the views be laid out first, since getGlobalVisibleRect gives nothing
        // useful before layout. The centerYs loop below still runs before this Runnable, which
        // needs centerYs through addLine.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leftRect.isEmpty()) {
                    leftLayout.getGlobalVisibleRect(leftRect);
                }
                if (rightRect.isEmpty()) {
                    rightLayout.getGlobalVisibleRect(rightRect);
                }
                if (rootRect.isEmpty()) {
                    rootView.getGlobalVisibleRect(rootRect);
                }

                // Both values are screen centre ±20 shifted into root coordinates. For example,
                // with screenWidth 1080 and rootRect.left 0 they give 520 and 560.
                lineLeftX = DensityUtil.screenWidth / 2 - 25 - rootRect.left + 5;
                lineRightX = DensityUtil.screenWidth / 2 + 25 - rootRect.left - 5;

                if (answerJson == null || rightOptions == null) {
                    return;
                }

                // A saved answer lists one right-option id per left row. For example, "c,a" with
                // right ids a,b,c links left 0 to right 2 and left 1 to right 0.
                String answer = answerJson.getString("answer");
                if (TextUtils.isEmpty(answer)) {
                    return;
                }

                String[] asArray = answer.split(",");
                for (int i = 0; i < asArray.length; i++) {
                    // Ids that match no right option leave that left row unlinked.
                    for (int j = 0; j < rightOptions.size(); j++) {
                        ObjArr right = rightOptions.get(j);
                        if (asArray[i].equals(right.id)) {
                            addLine(i, j);
                            break;
                        }
                    }
                }

                lineDrawable.setLines(lines);
            }
        }, 50);

        for (int k = 0; k < leftOptions.size(); k++) {
            // 每个选项中心的纵坐标
            centerYs[k] = DensityUtil.dpToPx(15) + DensityUtil.dpToPx(83) / 2 + (DensityUtil.dpToPx(15) + DensityUtil.dpToPx(83)) * k;
        }
    }

    /**
     * Appends the link to all three parallel lists at once, so their positions stay aligned.
     */
    private void addLine(int left, int right) {
        Integer[] pos = new Integer[4];
        leftIndices.add(left);
        rightIndices.add(right);
        pos[0] = lineLeftX;
        pos[1] = centerYs[left];
        pos[2] = lineRightX;
        pos[3] = centerYs[right];
        lines.add(pos);
    }

    @Override
    public void clearViews() {
        leftLayout.removeAllViews();
        rightLayout.removeAllViews();
        leftOptions = null;
        rightOptions = null;
        lines.clear();
        centerYs = null;
        lineLeftX = 0;
        lineRightX = 0;
        leftIndices.clear();
        rightIndices.clear();
        leftRect.setEmpty();
        rightRect.setEmpty();
        rootRect.setEmpty();
        pendingLeft = -1;
        pendingRight = -1;
    }

    private void layoutOptions() {
        // loadOptions drops ids it cannot match, so the right column can end up shorter than the
        // left. In that case a server data error toast is shown and neither column is built.
        if (leftOptions.size() != rightOptions.size()) {
            ToastUtil.show("服务器数据错误");
            return;
        }

        boolean lOption = false;
        for (int i = 0; i < leftOptions.size(); i++) {
            ObjArr ao = leftOptions.get(i);
            if (i == 0) {
                // Whether the left column shows images is decided once, from topic.type on the
                // first row; type 5 means images, and the right column is always text.
                lOption = topic.type == 5;
            }
            addOption(lOption, ao.optionL, true);

            ao = rightOptions.get(i);
            addOption(false, ao.optionR, false);

        }
    }

    /**
     * Both branches use a 124×83dp cell with a 15dp top margin; these are the sizes the centerYs
     * formula in initLines assumes.
     */
    private void addOption(boolean isImage, String option, boolean left) {
        if (isImage) {
            // For images, the option text is a file name resolved under rootPath and decoded from
            // disk.
            option = StoragePaths.getAppraisalFilePath(rootPath, option);
            host.log(option);
            RecycleImageView image = new RecycleImageView(rootView.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(124), DensityUtil.dpToPx(83));
            params.setMargins(0, DensityUtil.dpToPx(15), 0, 0);
            image.setBackgroundResource(R.drawable.btn_rectangle_white_storke_blue);
            image.setPadding(DensityUtil.dpToPx(6), DensityUtil.dpToPx(6), DensityUtil.dpToPx(6), DensityUtil.dpToPx(6));
            // setCropToPadding exists only from API 16.
            if (Build.VERSION.SDK_INT > 15) {
                image.setCropToPadding(true);
            }
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bm = BitmapFactory.decodeFile(option);
            image.setImageBitmap(bm);
            ViewUtil.attachView(image, left ? leftLayout : rightLayout, params);
        } else {
            TextView text = new TextView(rootView.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(124), DensityUtil.dpToPx(83));
            params.setMargins(0, DensityUtil.dpToPx(15), 0, 0);
            text.setGravity(Gravity.CENTER);
            text.setText(option);
            text.setBackgroundResource(R.drawable.btn_rectangle_white_storke_blue);
            text.setTextColor(0xFF25B7FF);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            text.setPadding(DensityUtil.dpToPx(3), DensityUtil.dpToPx(3), DensityUtil.dpToPx(3), DensityUtil.dpToPx(3));
            ViewUtil.attachView(text, left ? leftLayout : rightLayout, params);
        }
    }

    /**
     * Reads the comma-separated id list from optionsSequence and appends, in that order, each
     * entry of leftOptions whose id matches.
     */
    private void loadOptions(boolean isLeft) {
        String optionsString = JsonWrapper.extractString(topic.optionsSequence, isLeft ? "optionL" : "optionR");
        String[] oids = optionsString.split(",");
        for (int i = 0; i < oids.length; i++) {
            for (ObjArr ao : leftOptions) {
                if (oids[i].equals(ao.id)) {
                    rightOptions.add(ao);
                    break;
                }
            }
        }
    }

    /**
     * Each option may carry only one line. Any existing link of the pending left item is removed,
     * then any of the pending right item, then the new pair is added. For example, with links
     * (0→2) and (3→1), connecting 0 to 1 removes both and leaves only (0→1).
     */
    private void connectPending() {
        if (leftIndices.contains(pendingLeft)) {
            int lindex = leftIndices.indexOf(pendingLeft);
            leftIndices.remove(lindex);
            rightIndices.remove(lindex);
            lines.remove(lindex);

        }

        if (rightIndices.contains(pendingRight)) {
            int rindex = rightIndices.indexOf(pendingRight);
            rightIndices.remove(rindex);
            leftIndices.remove(rindex);
            lines.remove(rindex);
        }

        addLine(pendingLeft, pendingRight);
        lineDrawable.setLines(lines);
        pendingLeft = -1;
        pendingRight = -1;
    }

    /**
     * A release decides the action from where the touch went down and where it was released. Down
     * and up on the same item marks that item as pending, and links it if the other side already
     * has a pending item. Down on one column and up on the other links the two items directly.
     */
    private void handleRelease() {
        int index = 0;
        if (leftRect.contains(touchPoints[2], touchPoints[3])) {
            index = findItemIndex(true, touchPoints[2], touchPoints[3]);
            // -1 means the point is inside the column but between cells, so the gesture is
            // ignored.
            if (index == -1) {
                return;
            }
            if (index >= 0) {
                if (leftRect.contains(touchPoints[0], touchPoints[1])) {
                    int tempIndex = findItemIndex(true, touchPoints[0], touchPoints[1]);
                    if (tempIndex == -1) {
                        return;
                    }
                    // A press and release on different items of the same column does nothing.
                    if (index == tempIndex) {
                        pendingLeft = index;
                        if (pendingRight >= 0) {
                            connectPending();
                        }
                    }
                } else if (rightRect.contains(touchPoints[0], touchPoints[1])) {
                    // Drag from the right column ending on the left column: the press gives the
                    // right item and the release gives the left item.
                    int tempIndex = findItemIndex(false, touchPoints[0], touchPoints[1]);
                    if (tempIndex == -1) {
                        return;
                    }
                    pendingRight = tempIndex;
                    pendingLeft = index;
                    connectPending();
                }
            }
        } else if (rightRect.contains(touchPoints[2], touchPoints[3])) {
            index = findItemIndex(false, touchPoints[2], touchPoints[3]);
            if (index == -1) {
                return;
            }
            if (index >= 0) {
                if (rightRect.contains(touchPoints[0], touchPoints[1])) {
                    int tempIndex = findItemIndex(false, touchPoints[0], touchPoints[1]);
                    if (tempIndex == -1) {
                        return;
                    }
                    if (index == tempIndex) {
                        pendingRight = index;
                        if (pendingLeft >= 0) {
                            connectPending();
                        }
                    }
                } else if (leftRect.contains(touchPoints[0], touchPoints[1])) {
                    // Drag from the left column ending on the right column.
                    int tempIndex = findItemIndex(true, touchPoints[0], touchPoints[1]);
                    if (tempIndex == -1) {
                        return;
                    }
                    pendingRight = index;
                    pendingLeft = tempIndex;
                    connectPending();
                }
            }
        }
    }

    /**
     * Returns the child position whose on-screen rectangle contains the screen point, or -1 when
     * none does.
     */
    private int findItemIndex(boolean isLeft, int x, int y) {
        Rect rect = new Rect();
        ViewGroup group = isLeft ? leftLayout : rightLayout;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            rect.setEmpty();
            child.getGlobalVisibleRect(rect);
            if (rect.contains(x, y)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Event coordinates are offset by rootRect's origin so they can be compared with the
            // global rectangles measured earlier.
            touchPoints[0] = (int) event.getX() + rootRect.left;
            touchPoints[1] = (int) event.getY() + rootRect.top;
            // A press outside both columns returns false, so the rest of that gesture is not
            // delivered here.
            if (leftRect.contains(touchPoints[0], touchPoints[1]) || rightRect.contains(touchPoints[0], touchPoints[1])) {
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
            touchPoints[2] = (int) event.getX() + rootRect.left;
            touchPoints[3] = (int) event.getY() + rootRect.top;
            // Falls through to the default branch and returns true.
            handleRelease();
        default:
            return true;
        }
    }

    @Override
    public JSONObject collectResult() {
        if (topic == null || rightOptions == null) {
            return null;
        }

        // Every left and every right item must be linked; otherwise the answer is unfinished and
        // null is returned.
        if (leftIndices.size() < leftOptions.size() || rightIndices.size() < rightOptions.size()) {
            return null;
        }
        int index;
        StringBuilder answerBuilder = new StringBuilder();
        // Walks left rows 0, 1, … in order, finds the link of each row and appends its right
        // option's id. This produces the same comma-separated form that initLines replays.
        for (int i = 0; i < rightIndices.size(); i++) {
            index = leftIndices.indexOf(i);
            if (index >= 0 && index < rightIndices.size()) {
                if (i == 0) {
                    answerBuilder.append(rightOptions.get(rightIndices.get(index)).id);
                } else {
                    answerBuilder.append(",");
                    answerBuilder.append(rightOptions.get(rightIndices.get(index)).id);
                }
            }
        }

        setAnswer(answerBuilder.toString());
        return super.collectResult();
    }
}
