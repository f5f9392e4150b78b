package app.adapter;

import android.widget.AbsListView;

import java.util.ArrayList;

/**
 * Fans each scroll event out to every non-null listener in list order, so one list can be the
 * single OnScrollListener of an AbsListView.
 */
public class ScrollListenerList extends ArrayList<AbsListView.OnScrollListener> implements AbsListView.OnScrollListener{

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for(AbsListView.OnScrollListener l : this){
            if(l != null){ l.onScrollStateChanged(view, scrollState); }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for(AbsListView.OnScrollListener l : this){
            if(l != null){ l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount); }
        }
    }

}
