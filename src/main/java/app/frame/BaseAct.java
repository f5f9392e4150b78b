package app.frame;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.ext.frame.DelayedTaskQueue;

import java.util.ArrayList;

/**
 * Activity that hosts pages (PageHost) in the container mCntId, one above the other. Its self timers
 * (commitAction) come back through handleMessage to handleAction; pages send it messages through
 * onActMsg.
 */
public class BaseAct extends FragmentActivity implements View.OnClickListener, Handler.Callback {

    /** The container the pages are put in; subclasses set it after setContentView. */
    public int mCntId;
    /** True between onResume and onPause. */
    public boolean mIsResume;
    /** The dialogs shown by showDlg, by id. */
    public Dialogs mDlgs = new Dialogs();

    private final ArrayList<PageHost> mPages = new ArrayList<PageHost>();
    private final DelayedTaskQueue mActions = new DelayedTaskQueue(null);
    private final DelayedTaskQueue.TaskCallback mActionCallback = new DelayedTaskQueue.TaskCallback() {
        @Override
        public void onTask(int what, int arg1, Object obj) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;
            handleMessage(msg);
        }
    };
    private Dialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.instance.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
    }

    @Override
    protected void onPause() {
        mIsResume = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mActions.cancelCallback(null);
        mDlgs.dismissAll();
        hideLoading();
        ActivityStack.instance.remove(this);
        super.onDestroy();
    }

    /**
     * mode 0 makes the page the only one (the pages before are removed), 2 pushes it over the top
     * page (which is hidden until it shows again), 3 lays it over the top page, which stays
     * visible. The page's tag is its class name.
     */
    public void pushFragment(PageHost page, int mode) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mode == 0) {
            for (PageHost p : mPages) {
                ft.remove(p);
            }
            mPages.clear();
        } else if (mode == 2 && !mPages.isEmpty()) {
            ft.hide(mPages.get(mPages.size() - 1));
        }
        mPages.add(page);
        ft.add(mCntId, page, page.getClass().getName());
        ft.commitAllowingStateLoss();
    }

    /** Removes every page. */
    public void popAll() {
        if (mPages.isEmpty()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (PageHost p : mPages) {
            ft.remove(p);
        }
        mPages.clear();
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes a page this activity hosts; the page under it shows again. When the last page goes,
     * the activity finishes.
     */
    void removePage(PageHost page) {
        int index = mPages.indexOf(page);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(page);
        if (index >= 0) {
            mPages.remove(index);
            if (index == mPages.size() && index > 0) {
                ft.show(mPages.get(index - 1));
            }
        }
        ft.commitAllowingStateLoss();
        if (index >= 0 && mPages.isEmpty()) {
            finish();
        }
    }

    /** The page on top, or null. */
    PageHost topPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    /** The newest page of exactly this class (not hidden, when shownOnly), or null. */
    PageHost findPage(Class<? extends PageHost> cls, boolean shownOnly) {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            PageHost p = mPages.get(i);
            if (p.getClass() == cls && !(shownOnly && p.isHidden())) {
                return p;
            }
        }
        return null;
    }

    /**
     * A message a page sent with sendEvent (from is that page). Returns 0 when not handled.
     */
    public int onActMsg(int msg, Object from, int arg0, Object arg1) {
        return 0;
    }

    /** Back goes to the top page first; if it doesn't take it, the page closes. */
    @Override
    public void onBackPressed() {
        PageHost top = topPage();
        if (top == null) {
            super.onBackPressed();
        } else if (!top.onBackPressed()) {
            top.close(true);
        }
    }

    /**
     * A view whose layout names onClick (android:onClick) calls the activity: the click goes to
     * the innermost page that holds the view (a tab's page inside the home page too), or to the
     * top page for a view outside the pages (a dialog).
     */
    @Override
    public void onClick(View v) {
        for (Object x = v; x instanceof View; x = ((View) x).getParent()) {
            for (int i = mPages.size() - 1; i >= 0; i--) {
                PageHost p = pageWithView(mPages.get(i), x);
                if (p != null) {
                    p.onClick(v);
                    return;
                }
            }
        }
        PageHost top = topPage();
        if (top != null) {
            top.onClick(v);
        }
    }

    /** The page (this one or a page it holds, such as a tab's) whose view is view, or null. */
    private static PageHost pageWithView(Fragment page, Object view) {
        if (page.getView() == view) {
            return page instanceof PageHost ? (PageHost) page : null;
        }
        for (int i = 0; page.isAdded() && i < page.getChildFragmentManager().getFragments().size(); i++) {
            PageHost p = pageWithView(page.getChildFragmentManager().getFragments().get(i), view);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Runs handleAction(id, arg1, obj) after delay ms, through handleMessage.
     */
    public void commitAction(int id, int arg1, Object obj, int delay) {
        mActions.schedule(id, arg1, obj, mActionCallback, delay);
    }

    /** Cancels every pending action with this id. */
    public void removeActionById(int id) {
        while (mActions.indexOfTask(0, id, null) >= 0) {
            mActions.cancelByWhat(id);
        }
    }

    public void handleAction(int action, int arg1, Object obj) {
    }

    /** The actions committed arrive here; what is not handled goes on to handleAction. */
    @Override
    public boolean handleMessage(Message msg) {
        handleAction(msg.what, msg.arg1, msg.obj);
        return true;
    }

    public void showDlg(int id, View view, boolean cancelable, int style) {
        mDlgs.show(this, id, view, cancelable, style);
    }

    public void hideDlg(int id) {
        mDlgs.hide(id);
    }

    public void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading(boolean cancelable) {
        showLoading(cancelable, 0);
    }

    public void showLoading(boolean cancelable, int style) {
        mLoading = Dialogs.showLoading(this, mLoading, cancelable, style);
    }

    public void hideLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    public void _log(String msg) {
        Log.d(getClass().getSimpleName(), String.valueOf(msg));
    }

    /**
     * Dialogs by id: showing an id again replaces the one shown under it.
     */
    public static class Dialogs extends SparseArray<Dialog> {

        public void show(Context context, final int id, View view, boolean cancelable, int style) {
            hide(id);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            final Dialog dialog = style == 0 ? new Dialog(context) : new Dialog(context, style);
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (get(id) == dialog) {
                        remove(id);
                    }
                }
            });
            put(id, dialog);
            dialog.show();
        }

        public void hide(int id) {
            Dialog dialog = get(id);
            if (dialog != null) {
                remove(id);
                dialog.dismiss();
            }
        }

        public void dismissAll() {
            for (int i = size() - 1; i >= 0; i--) {
                Dialog dialog = valueAt(i);
                removeAt(i);
                dialog.dismiss();
            }
        }

        /** Shows a spinner dialog, replacing old if it is showing; returns the new one. */
        static Dialog showLoading(Context context, Dialog old, boolean cancelable, int style) {
            if (old != null) {
                old.dismiss();
            }
            Dialog dialog = style == 0 ? new Dialog(context) : new Dialog(context, style);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
    }
}
