/*
 * Lets the user drag this layout's first child and drop it onto child views of two registered
 * groups. Until setDragGroups has supplied both groups, touches are not intercepted. On each
 * ACTION_DOWN, onInterceptTouchEvent maps the touch to screen coordinates and snaps the drag view
 * over the unselected child under the finger, trying the target group first and then FlowLayouts
 * inside the source group, and reports the hit through onDroppedInside. The result, kept in
 * dragHandled, decides whether onTouchEvent consumes the gesture. ViewDragHelper then moves the
 * view freely, and on release resolveDropTarget reports the source-group child the view overlaps
 * most.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CustomDragView extends RelativeLayout {
    /**
     * Every touch reaches this helper, and DragCallback limits what it can capture to dragView.
     */
    private final ViewDragHelper dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    private ViewGroup sourceGroup;
    private ViewGroup targetGroup;
    private View dragView;
    private DragListener dragListener;
    /**
     * Screen rectangle of this layout, filled on the first dropAt call and reused afterwards to
     * convert between local and screen coordinates.
     */
    private Rect bounds = new Rect();
    /**
     * Set on each ACTION_DOWN by onInterceptTouchEvent and returned by onTouchEvent, so the rest
     * of a gesture is consumed only when its down landed on a droppable child.
     */
    private boolean dragHandled = false;

    /**
     * onDropTargetFound fires on release with the chosen source-group child or null;
     * onDroppedInside fires when a touch-down snaps the drag view onto a child, with inSourceGroup
     * telling which group held it.
     */
    public interface DragListener {
        void onDropTargetFound(View dragView, ViewGroup group);

        void onDroppedInside(View dragView, View childView, boolean inSourceGroup);
    }

    public CustomDragView(Context context) {
        this(context, null);
    }

    public CustomDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return dragHandled;
    }

    /**
     * Converts a point local to this layout into screen coordinates, e.g. layout at screen (0,200)
     * and touch (40,30) give (40,230), and returns false when that point lies outside the chosen
     * group.
     */
    private boolean dropAt(int x, int y, boolean inSourceGroup) {
        if (bounds.isEmpty()) {
            getGlobalVisibleRect(bounds);
        }
        int screenX = bounds.left + x;
        int screenY = bounds.top + y;
        Rect targetBounds = new Rect();
        ViewGroup sourceOrTarget = inSourceGroup ? sourceGroup : targetGroup;
        sourceOrTarget.getGlobalVisibleRect(targetBounds);
        if (!targetBounds.contains(screenX, screenY)) {
            return false;
        }
        Rect childBounds = new Rect();
        // The target group is searched directly for a child under the point; the source group is
        // searched only through its FlowLayouts.
        if (!inSourceGroup) {
            return dropIntoGroup(sourceOrTarget, screenX, screenY, inSourceGroup);
        }
        // The source group holds FlowLayouts directly or one level deeper
        for (int i = 0; i < sourceOrTarget.getChildCount(); i++) {
            // Each direct child of the source group is cast to ViewGroup, so it must hold only
            // ViewGroups; the first FlowLayout containing the point wins, and any other child is
            // searched one level deeper.
            ViewGroup childGroup = (ViewGroup) sourceOrTarget.getChildAt(i);
            if (childGroup instanceof FlowLayout) {
                childGroup.getGlobalVisibleRect(childBounds);
                if (childBounds.contains(screenX, screenY)) {
                    return dropIntoGroup(childGroup, screenX, screenY, inSourceGroup);
                }
            } else {
                Rect subBounds = new Rect();
                for (int j = 0; j < childGroup.getChildCount(); j++) {
                    View subChild = childGroup.getChildAt(j);
                    if (subChild instanceof FlowLayout) {
                        subChild.getGlobalVisibleRect(subBounds);
                        if (subBounds.contains(screenX, screenY)) {
                            return dropIntoGroup((ViewGroup) subChild, screenX, screenY, inSourceGroup);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks children from last to first so the child drawn on top is tried first, skipping
     * selected ones; e.g. a child at screen (120,260,200,300) with bounds at (0,200) puts the drag
     * view at (120,60,200,100), with the margins set to match.
     */
    private boolean dropIntoGroup(ViewGroup viewGroup, int x, int y, boolean inSourceGroup) {
        Rect childBounds = new Rect();
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View childView = viewGroup.getChildAt(i);
            if (!childView.isSelected()) {
                childView.getGlobalVisibleRect(childBounds);
                if (childBounds.contains(x, y)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
                    params.topMargin = childBounds.top - bounds.top;
                    params.leftMargin = childBounds.left - bounds.left;
                    dragView.layout(childBounds.left - bounds.left, childBounds.top - bounds.top, childBounds.right - bounds.left, childBounds.bottom - bounds.top);
                    if (dragListener != null) {
                        dragListener.onDroppedInside(dragView, childView, inSourceGroup);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both differences are negative when the rectangles overlap, so their product is the positive
     * area: (0,0,10,10) and (5,5,20,20) give (5-10)*(5-10) = 25; no overlap gives 0.
     */
    private int overlapArea(Rect rect1, Rect rect2) {
        int left = Math.max(rect1.left, rect2.left);
        int right = Math.min(rect1.right, rect2.right);
        int top = Math.max(rect1.top, rect2.top);
        int bottom = Math.min(rect1.bottom, rect2.bottom);
        if (right > left && bottom > top) {
            return (left - right) * (top - bottom);
        }
        return 0;
    }

    /**
     * Runs on release; children are scored only if the drag view touches the source group, the
     * largest overlap wins, ties keep the earlier child, and null is reported when nothing
     * overlaps.
     */
    private void resolveDropTarget() {
        ViewGroup potentialGroup = null;
        Rect sourceBounds = new Rect();
        sourceGroup.getGlobalVisibleRect(sourceBounds);
        Rect dragBounds = new Rect();
        dragView.getGlobalVisibleRect(dragBounds);
        if (sourceBounds.contains(dragBounds) || sourceBounds.intersect(dragBounds)) {
            int maxOverlap = 0;
            for (int i = 0; i < sourceGroup.getChildCount(); i++) {
                // Rect.intersect replaces sourceBounds with the overlap when it returns true, so
                // it is cleared and refilled for each child; overlapArea on that overlap still
                // yields the overlap area.
                sourceBounds.setEmpty();
                View childView = sourceGroup.getChildAt(i);
                childView.getGlobalVisibleRect(sourceBounds);
                int overlap = 0;
                if (sourceBounds.contains(dragBounds) || sourceBounds.intersect(dragBounds)) {
                    overlap = overlapArea(sourceBounds, dragBounds);
                }
                if (overlap > maxOverlap) {
                    potentialGroup = (ViewGroup) childView;
                    maxOverlap = overlap;
                }
            }
        }
        if (dragListener != null) {
            dragListener.onDropTargetFound(dragView, potentialGroup);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            float startX = event.getX();
            float startY = event.getY();
            // A new gesture is refused while the helper is still dragging or settling, or before
            // both groups are set.
            if (dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE || sourceGroup == null || targetGroup == null) {
                dragHandled = false;
                return false;
            }
            int startXInt = (int) startX;
            int startYInt = (int) startY;
            // Where the groups overlap on screen, the target group wins because it is tried first.
            if (dropAt(startXInt, startYInt, false)) {
                dragHandled = true;
            } else if (dropAt(startXInt, startYInt, true)) {
                dragHandled = true;
            } else {
                dragHandled = false;
                return false;
            }
        }
        // For every other action, and for a down that hit a child, ViewDragHelper decides whether
        // to take over.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    public void setDragGroups(ViewGroup sourceGroup, ViewGroup targetGroup) {
        this.sourceGroup = sourceGroup;
        this.targetGroup = targetGroup;
        // The drag view is whatever child sits at index 0 at this call, so the children must
        // already be added.
        this.dragView = getChildAt(0);
    }

    public void setOnDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Before setDragGroups, dragView is null and nothing can be captured.
            return dragView != null && dragView == child;
        }

        @Override
        public void onViewReleased(View child, float xVel, float yVel) {
            resolveDropTarget();
        }

        /**
         * Both clamps return the proposed position unchanged, so the drag view can move anywhere,
         * even outside this layout.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return top;
        }
    }
}
