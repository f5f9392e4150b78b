package app.frame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ext.frame.DelayedTaskQueue;

import com.telnevia.b2s.R;

import java.io.Serializable;

/**
 * A page: a Fragment hosted by a BaseAct (or shown in a SecondAct by page id).
 * <p>
 * Messages reach a page in one method, onMessage(what, arg0, arg1), by way of handleMessage:
 * <ul>
 * <li>its own timers: sendMessage(what, arg0, arg1, delay), cancelled by removeMessages(what);</li>
 * <li>events sent outward by any page with sendEvent(what, arg0, arg1) (or EventCenter.send), for
 * the ids the page registered with registerEvent. sendEvent also hands the message to the hosting
 * activity's onActMsg, with the sending page as from.</li>
 * </ul>
 */
public class PageHost extends Fragment implements View.OnClickListener, Handler.Callback, ViewHelper {

    /** The page's view; subclasses inflate it in onCreateView. */
    public View rootView;
    /** A main-thread handler whose messages go to handleMessage. */
    protected Handler handler = new Handler(Looper.getMainLooper(), this);
    /** Density helpers (static members). */
    protected ViewHelper.DensityUtil screen;
    /** The page's name for statistics. */
    protected String pageName;

    private final DelayedTaskQueue timers = new DelayedTaskQueue(handler);
    private final DelayedTaskQueue.TaskCallback timerCallback = new DelayedTaskQueue.TaskCallback() {
        @Override
        public void onTask(int what, int arg1, Object obj) {
            deliver(what, arg1, obj);
        }
    };
    private final EventCenter.Registration events = new EventCenter.Registration(new EventCenter.Listener() {
        @Override
        public void onEvent(EventCenter.Registration reg, EventCenter.Event event) {
            deliver(event.id, event.code, event.data);
        }
    });
    private final BaseAct.Dialogs dialogs = new BaseAct.Dialogs();
    private Dialog loading;
    private boolean needRefresh;

    private void deliver(int what, int arg0, Object arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg0;
        msg.obj = arg1;
        handleMessage(msg);
    }

    /**
     * Every message of the page passes here first; what is not handled goes on to onMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        onMessage(msg.what, msg.arg1, msg.obj);
        return true;
    }

    /** Receives the page's timers and the events it registered for. */
    public void onMessage(int what, int arg0, Object arg1) {
    }

    /** Delivers (what, arg0, arg1) to this page's onMessage after delay ms; any thread. */
    public void sendMessage(int what, int arg0, Object arg1, int delay) {
        timers.schedule(what, arg0, arg1, timerCallback, delay);
    }

    /** Cancels every pending sendMessage of this id. */
    public void removeMessages(int what) {
        while (timers.indexOfTask(0, what, null) >= 0) {
            timers.cancelByWhat(what);
        }
    }

    /** Cancels the pending sendMessage timers of this id whose arg1 equals obj. */
    public void removeMessages(int what, Object obj) {
        timers.cancelByWhatObj(what, obj);
    }

    /**
     * Sends a message outward: to the hosting activity's onActMsg (from = this page) and to every
     * page registered for what.
     */
    public void sendEvent(final int what, final int arg0, final Object arg1) {
        final Activity activity = getActivity();
        if (activity instanceof BaseAct) {
            final PageHost from = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((BaseAct) activity).onActMsg(what, from, arg0, arg1);
                }
            });
        }
        EventCenter.send(what, arg0, arg1);
    }

    /** Runs r on the main thread after delay ms. */
    public void postDelayed(Runnable r, int delay) {
        handler.postDelayed(r, delay);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public void registerEvent(int what) {
        events.bind(what);
    }

    public void removeEvent(int what) {
        events.unbind(what);
    }

    @Override
    public void onDestroy() {
        events.release();
        timers.cancelCallback(null);
        dialogs.dismissAll();
        hideLoading();
        super.onDestroy();
    }

    public <T extends View> T findView(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Back pressed while this page is on top. Returns true when handled; by default the page
     * closes.
     */
    public boolean onBackPressed() {
        close(true);
        return true;
    }

    /** Closes this page; the last page of an activity closes the activity. */
    public void close(boolean anim) {
        Activity activity = getActivity();
        if (activity instanceof BaseAct) {
            ((BaseAct) activity).removePage(this);
        } else if (isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commitAllowingStateLoss();
        }
    }

    /** Closes every page of the hosting activity. */
    public void closeAllPages() {
        Activity activity = getActivity();
        if (activity instanceof BaseAct) {
            ((BaseAct) activity).popAll();
        }
    }

    /**
     * Whether the hosting activity holds a page of exactly this class (only a shown one, when
     * shownOnly).
     */
    public boolean hasPage(Class<? extends PageHost> cls, boolean shownOnly) {
        Activity activity = getActivity();
        return activity instanceof BaseAct && ((BaseAct) activity).findPage(cls, shownOnly) != null;
    }

    /** Shows page in the hosting activity (mode as BaseAct.pushFragment). */
    public void startFragment(PageHost page, int mode) {
        Activity activity = getActivity();
        if (activity instanceof BaseAct) {
            ((BaseAct) activity).pushFragment(page, mode);
        }
    }

    public void startIntent(Intent intent) {
        startActivity(intent);
    }

    public void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void showLoading(boolean cancelable) {
        Context context = getActivity();
        if (context != null) {
            loading = BaseAct.Dialogs.showLoading(context, loading, cancelable, 0);
        }
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public void showDialog(int id, View view, boolean cancelable, int style) {
        Context context = getActivity();
        if (context != null) {
            dialogs.show(context, id, view, cancelable, style);
        }
    }

    public void dismissDialog(int id) {
        dialogs.hide(id);
    }

    /** Whether back (and a touch outside) may cancel the dialogs this page shows now. */
    public void setCancelable(boolean cancelable) {
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.valueAt(i).setCancelable(cancelable);
            dialogs.valueAt(i).setCanceledOnTouchOutside(cancelable);
        }
    }

    /** A short toast: text, or an Integer string resource id. Empty text shows nothing. */
    public void showToast(Object message) {
        Context context = getContext();
        if (context == null || message == null) {
            return;
        }
        CharSequence text = message instanceof Integer ? context.getString((Integer) message) : String.valueOf(message);
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void log(String msg) {
        Log.d(getClass().getSimpleName(), String.valueOf(msg));
    }

    public void setPageName(String name) {
        pageName = name;
    }

    /** A statistics event of this page: Logger2.onEvent(page name, label). */
    public void trackEvent(String label) {
        Logger2.onEvent(pageName, label);
    }

    /** Sets the text of the title (R.id.tv_title) in the page's view. */
    public void setTitle(Object title) {
        View view = findView(R.id.tv_title);
        if (view instanceof TextView) {
            ((TextView) view).setText(title == null ? null : String.valueOf(title));
        }
    }

    /** Shows the soft keyboard for view, or hides it (view may then be null). */
    public void setKeyboardVisible(boolean visible, View view) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            if (view != null) {
                view.requestFocus();
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            View target = view != null ? view : (getActivity() != null ? getActivity().getCurrentFocus() : null);
            if (target == null) {
                target = rootView;
            }
            if (target != null) {
                imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
            }
        }
    }

    // Overridables with nothing to do by default.

    public void setContentVisible(boolean visible) {
    }

    public void setEnabledState(boolean enabled) {
    }

    /** Closes this page when it is shown as a dialog over another page (HomePopupFragment). */
    public void closeDialog(boolean anim) {
        close(anim);
    }

    public void onRetry() {
    }

    /** The page's shown state changed (PostListFragment overrides it). */
    public void onPageChanged(int pageShowType) {
    }

    /**
     * Sets the page up before it loads its data. The page's helpers (handler, timers, events,
     * dialogs) are made with the page, so nothing is left to do here.
     */
    public void initPage() {
    }

    /** Marks the page to reload (onRetry) once when it is next resumed. */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            onRetry();
        }
    }

    public boolean isDismissable() {
        return false;
    }

    public boolean isTopLayer() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * A list's scrolling (AbsListView.OnScrollListener), for pages that listen to their list:
     * PictureBookFragment calls these first, OpenClassFragment takes them as they are.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Starts a page: new IntentBuilder(host, page) shows page in host's activity;
     * new IntentBuilder(context, SecondAct.class, pageId) starts that activity with the page id
     * (extra "kFID"). The extras put become the page's arguments (the activity's extras).
     */
    public static class IntentBuilder {

        private final Bundle extras = new Bundle();
        private PageHost host;
        private PageHost page;
        private Context context;
        private Class<? extends Activity> activity;

        public IntentBuilder(PageHost host, PageHost page) {
            this.host = host;
            this.page = page;
        }

        public IntentBuilder(Context context, Class<? extends Activity> activity, int pageId) {
            this.context = context;
            this.activity = activity;
            extras.putInt("kFID", pageId);
        }

        public IntentBuilder put(String key, Object value) {
            if (value == null || value instanceof String) {
                extras.putString(key, (String) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                extras.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                extras.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                extras.putDouble(key, (Double) value);
            } else if (value instanceof Bundle) {
                extras.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                extras.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                extras.putSerializable(key, (Serializable) value);
            } else {
                extras.putString(key, String.valueOf(value));
            }
            return this;
        }

        /** Pushes the page over its host (mode 2), or starts the activity. */
        public void start() {
            if (page != null) {
                page.setArguments(extras);
                host.startFragment(page, 2);
            } else if (context != null) {
                Intent intent = intent();
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }

        public void startForResult() {
            startForResult(0);
        }

        /** Starts the activity for a result to requestCode; a page just starts. */
        public void startForResult(int requestCode) {
            if (page == null && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent(), requestCode);
            } else {
                start();
            }
        }

        private Intent intent() {
            Intent intent = new Intent(context, activity);
            intent.putExtras(extras);
            return intent;
        }
    }
}
