package com.telnevia.b2s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnevia.b2s.core.Gallery;
import com.telnevia.b2s.core.LoopbackApplication;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start command (see README): the app as a device starts it under Robolectric, its host here
 * — the Application (LoopbackApplication: the backend and classroom stand-ins on loopback ports,
 * b2s.cfg pointing at them), then the manifest's launcher activity — and then the steps of the
 * file -Dsteps names (standard input when it is "-"), one a line:
 * click ID-NAME-OR-TEXT, longclick ID-NAME-OR-TEXT, type ID-NAME TEXT, sms ID-NAME MOBILE (types the code the
 * backend stand-in last sent to that phone), scroll ID-NAME (half its height down, a sideways list half its width
 * right), swipe ID-NAME (a pager to its next page), row ID-NAME N [INNER] (taps row N of a list, or view N of a row of views, 1 the
 * first; or the view inside it with the id name or text INNER), drag FROM TO (a finger pressed on one view, moved, let go over another),
 * allow (the system's permission dialog answered "allow"), speak N (from then on the microphone hears N words
 * read in each take), photo FILE (the picture joins the phone's gallery), pick FILE (answers the app's pending
 * request for a picture, and the crop after it, with it), camera MS (a back camera whose recordings last MS),
 * push JSON (the push server sends it), notification (taps the newest), share done|cancel (the user's answer
 * in the sharing app), back, wait MS. An activity that asks for landscape (manifest or code) opens in a
 * landscape window, as a phone turns; an activity covered by another is paused and stopped until it is on top again, and
 * each SurfaceView shown gets its surface until it leaves the window or is no longer shown. After each step it prints the texts on the screen and saves a
 * screenshot, target/start/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final File shots = new File("target/start");
    private int step;

    @Test
    public void run() throws Exception {
        // Screen frames as the clock moves, as on a device (Robolectric's default runs a frame at
        // once and moves its clock on while any animation runs, so an endless one, such as the
        // growth page's clouds, never lets the looper fall idle).
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        shots.mkdirs();
        show("start");
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            return;
        }
        BufferedReader lines = Files.newBufferedReader(Paths.get(steps), StandardCharsets.UTF_8);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 3);
            if (w[0].equals("click")) {
                click(line.substring(6).trim(), false);
            } else if (w[0].equals("longclick")) {
                click(line.substring(10).trim(), true);
            } else if (w[0].equals("swipe")) {
                swipe(w[1]);
            } else if (w[0].equals("row")) {
                String[] r = line.split("\\s+", 4);
                row(r[1], Integer.parseInt(r[2]), r.length > 3 ? r[3] : null);
            } else if (w[0].equals("drag")) {
                drag(w[1], w[2]);
            } else if (w[0].equals("photo")) {
                photo(new File(w[1]));
            } else if (w[0].equals("pick")) {
                pick(new File(w[1]));
            } else if (w[0].equals("camera")) {
                Screen.aCameraThatRecords(Integer.parseInt(w[1]));
            } else if (w[0].equals("push")) {
                Screen.push(line.substring(5).trim(), "start-task" + (++pushes));
            } else if (w[0].equals("notification")) {
                notification();
            } else if (w[0].equals("share")) {
                for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
                    UMShareAPI.setShareAnswer(platform, w[1].equals("done") ? UMShareAPI.SHARE_DONE : UMShareAPI.SHARE_CANCELLED);
                }
            } else if (w[0].equals("type")) {
                type(w[1], w.length > 2 ? w[2] : "");
            } else if (w[0].equals("sms")) {
                type(w[1], LoopbackApplication.backend.accounts.lastCode(w[2]));
            } else if (w[0].equals("scroll")) {
                scroll(w[1]);
            } else if (w[0].equals("speak")) {
                Screen.speak(Integer.parseInt(w[1]));
            } else if (w[0].equals("allow")) {
                allow();
            } else if (w[0].equals("back")) {
                top().onBackPressed();
            } else if (w[0].equals("wait")) {
                settle(Long.parseLong(w[1]));
            } else {
                System.out.println("? " + line);
                continue;
            }
            settle(500);
            show(line);
        }
    }

    /** Starts the intent's activity; a singleTask one already open gets it in onNewIntent, those over it finish. */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = stack.size() - 1; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i >= 0; i--) {
            if (stack.get(i).get().getClass() == cls) {
                for (int j = i + 1; j < stack.size(); j++) {
                    stack.get(j).get().finish();
                }
                stack.get(i).newIntent(intent);
                return;
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !stopped.contains(below)) {
            below.pause();
        }
        turn(landscape(info.screenOrientation));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        if (below != null && stopped.add(below)) {
            below.stop();
        }
        face(c);
    }

    /** The activities covered by another, paused and stopped as on a phone, until they are on top again. */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    private static boolean landscape(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    /** Turns the phone: the window is landscape (or portrait); true when it was turned. */
    private static boolean turn(boolean land) {
        boolean now = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (now != land) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        }
        return now != land;
    }

    /** The window as the activity on top asks for it (in the manifest or by code): turned, the activity sees it. */
    private static void face(ActivityController<? extends Activity> c) throws Exception {
        Activity act = c.get();
        int asked = act.getRequestedOrientation();
        if (asked == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            asked = act.getPackageManager().getActivityInfo(act.getComponentName(), 0).screenOrientation;
        }
        if (turn(landscape(asked))) {
            Activity before = c.get();
            c.configurationChange();
            if (c.get() != before) {
                c.visible();
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app's threads and the main looper run ms, following the activities it starts and finishes. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            Screen.idle(20);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    open(next);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> gone = stack.remove(i);
                    if (!stopped.remove(gone)) {
                        gone.pause().stop();
                    }
                    for (SurfaceView view : views(gone.get().getWindow().getDecorView(), SurfaceView.class, new ArrayList<SurfaceView>())) {
                        surfaceGone(view);
                    }
                    gone.destroy();
                    if (!stack.isEmpty() && i == stack.size() && stopped.remove(stack.get(i - 1))) {
                        stack.get(i - 1).restart().resume();
                        face(stack.get(i - 1));
                    }
                }
            }
            if (!stack.isEmpty()) {
                surfaces(top().getWindow().getDecorView());
                pages(top().getWindow().getDecorView());
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            System.exit(0);
        }
    }

    private View screen() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** The shown surfaces (the SurfaceViews whose callbacks have heard surfaceCreated) with their callbacks told. */
    private final Map<SurfaceView, Set<SurfaceHolder.Callback>> surfaces = new HashMap<>();

    /**
     * Gives each SurfaceView shown and laid out in the window its surface, as a phone does (surfaceCreated, then
     * surfaceChanged with its size, to each callback once), and takes it from those no longer shown. A GLSurfaceView's
     * own callback starts its GL thread, and nothing is drawn through GL here: it hears nothing.
     */
    private void surfaces(View window) {
        List<SurfaceView> shown = new ArrayList<>();
        for (SurfaceView view : views(window, SurfaceView.class, new ArrayList<SurfaceView>())) {
            if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                shown.add(view);
            }
        }
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (!shown.contains(view)) {
                surfaceGone(view);
            }
        }
        for (SurfaceView view : shown) {
            if (!surfaces.containsKey(view)) {
                surfaces.put(view, new HashSet<SurfaceHolder.Callback>());
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        surfaceGone((SurfaceView) v);
                    }
                });
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (!(callback instanceof GLSurfaceView) && surfaces.get(view).add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
    }

    /**
     * Takes its surface from a SurfaceView that leaves the screen (its window hidden, or the view taken out of it), as
     * a phone does: surfaceDestroyed to the callbacks told of it that its holder still has.
     */
    private void surfaceGone(SurfaceView view) {
        Set<SurfaceHolder.Callback> told = surfaces.remove(view);
        if (told == null) {
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (told.contains(callback)) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The views of this class in v's tree, added to found. */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            views(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /** The page each WebView was last told it had loaded. */
    private final Map<WebView, String> pages = new HashMap<>();

    /**
     * Tells each WebView's client in the window that the page it was last asked to load has started and finished, as a
     * phone's web engine does once the page is in (Robolectric's loads nothing); a script run by loadUrl is no page.
     */
    private void pages(View window) {
        for (WebView v : views(window, WebView.class, new ArrayList<WebView>())) {
            String url = shadowOf(v).getLastLoadedUrl();
            WebViewClient client = shadowOf(v).getWebViewClient();
            if (client != null && url != null && !url.startsWith("javascript:") && !url.equals(pages.put(v, url))) {
                client.onPageStarted(v, url, null);
                client.onPageFinished(v, url);
            }
        }
    }

    /** The shown view in v with this id name or text. */
    private static View named(View v, String what) {
        int id = v.getResources().getIdentifier(what, "id", v.getContext().getPackageName());
        View found = id != 0 ? find(v, id, null) : null;
        return found != null ? found : find(v, 0, what);
    }

    private void click(String what, boolean longPress) {
        tap(named(screen(), what), what, longPress);
    }

    /** A finger on v: the clickable view that holds it (a list's row: its item click). */
    private static void tap(View v, String what, boolean longPress) {
        while (v != null && !(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View
                && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v == null) {
            System.out.println("no view " + what);
        } else if (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof AdapterView) {
            tapRow((AdapterView<?>) v.getParent(), v, longPress);
        } else if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /** A finger on a list's row: its item click, or its item long click. */
    private static void tapRow(AdapterView<?> list, View row, boolean longPress) {
        int position = list.getPositionForView(row);
        if (!longPress) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (list.getOnItemLongClickListener() != null) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        }
    }

    /** The shown view with this id name. */
    private View byIdName(String idName) {
        View root = screen();
        return find(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()), null);
    }

    /**
     * Taps row n (1 the first) of the shown list (or view n of a row of views) with this id name, scrolled to it, where
     * a finger would: its middle, or the view inside it with the id name or text inner.
     */
    private void row(String idName, int n, String inner) {
        View v = byIdName(idName);
        View row = null;
        if (v instanceof AdapterView && n >= 1 && n <= ((AdapterView<?>) v).getCount()) {
            ((AdapterView<?>) v).setSelection(n - 1);
            Screen.idle(50);
            row = ((AdapterView<?>) v).getChildAt(n - 1 - ((AdapterView<?>) v).getFirstVisiblePosition());
        } else if (v instanceof RecyclerView && n >= 1 && n <= ((RecyclerView) v).getAdapter().getItemCount()) {
            ((RecyclerView) v).scrollToPosition(n - 1);
            Screen.idle(50);
            row = ((RecyclerView) v).getLayoutManager().findViewByPosition(n - 1);
        } else if (v instanceof ViewGroup && n >= 1 && n <= ((ViewGroup) v).getChildCount()) {
            row = ((ViewGroup) v).getChildAt(n - 1);
        }
        if (row == null) {
            System.out.println("no row " + n + " in " + idName);
            return;
        }
        if (inner != null) {
            tap(named(row, inner), inner, false);
            return;
        }
        View hit = hit(row, row.getWidth() / 2, row.getHeight() / 2);
        if (hit == null && v instanceof AdapterView) {
            tapRow((AdapterView<?>) v, row, false);
        } else if (hit != null) {
            hit.performClick();
        }
    }

    /** The clickable view a finger at x, y (in v) lands on: the topmost, innermost one. */
    private static View hit(View v, int x, int y) {
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View c = ((ViewGroup) v).getChildAt(i);
            int cx = x + v.getScrollX() - c.getLeft();
            int cy = y + v.getScrollY() - c.getTop();
            if (c.getVisibility() == View.VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()) {
                View found = hit(c, cx, cy);
                if (found != null) {
                    return found;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    /** A finger pressed on the shown view from, moved over the screen and let go over the shown view to (id names or texts). */
    private void drag(String from, String to) {
        View root = screen();
        View a = named(root, from);
        View b = named(root, to);
        if (a == null || b == null) {
            System.out.println("no view " + (a == null ? from : to));
            return;
        }
        float[] start = middle(root, a);
        float[] end = middle(root, b);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = start[0] + (end[0] - start[0]) * i / 10;
            float y = start[1] + (end[1] - start[1]) * i / 10;
            touch(root, down, action, x, y);
            if (i == 10) {
                touch(root, down, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        Screen.idle(20);
    }

    /** The middle of v in root's coordinates. */
    private static float[] middle(View root, View v) {
        int[] r = new int[2];
        int[] p = new int[2];
        root.getLocationInWindow(r);
        v.getLocationInWindow(p);
        return new float[] {p[0] - r[0] + v.getWidth() / 2f, p[1] - r[1] + v.getHeight() / 2f};
    }

    /** Turns the shown pager with this id name to its next page, as a finger would. */
    private void swipe(String idName) {
        View v = byIdName(idName);
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            System.out.println("page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        } else {
            System.out.println("no pager " + idName);
        }
    }

    /**
     * The gallery or the camera app, and the cropper after them, answer the app's pending request for a picture
     * with this one (a gallery pick gets a copy in the gallery's folder; the camera and the cropper write it
     * where the app asks).
     */
    private void pick(File picture) throws Exception {
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        while (asked != null && !PICTURE_ASKED.contains(asked.intent.getAction())) {
            asked = shadow.getNextStartedActivityForResult();
        }
        if (asked == null) {
            System.out.println("no picture asked");
            return;
        }
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent answer = new Intent();
        if (out != null) {
            File target = Screen.fileOf(top(), out);
            target.getParentFile().mkdirs();
            Files.copy(picture.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            answer.setData(Uri.fromFile(copy(picture, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"))));
        }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer);
        Screen.idle(100);
        if ("com.android.camera.action.CROP".equals(peekAsked())) {
            pick(picture);
        }
    }

    /** What the gallery, the camera app and the cropper answer. */
    private static final List<String> PICTURE_ASKED = Arrays.asList(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT,
            Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP");

    private String peekAsked() {
        ShadowActivity.IntentForResult next = shadowOf(top()).peekNextStartedActivityForResult();
        return next == null ? null : next.intent.getAction();
    }

    private static File copy(File file, File dir) throws Exception {
        dir.mkdirs();
        File copy = new File(dir, file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private boolean gallery;

    /** A photo taken earlier: in the camera's folder and in the phone's media store (the tests' gallery). */
    private void photo(File picture) throws Exception {
        if (!gallery) {
            Robolectric.setupContentProvider(Gallery.class, "media");
            gallery = true;
        }
        Gallery.photos.add(copy(picture, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")));
    }

    private int pushes;

    /** The user taps the newest notification the app has posted. */
    private void notification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Notification newest = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (newest == null || n.when >= newest.when) {
                newest = n;
            }
        }
        if (newest == null) {
            System.out.println("no notification");
            return;
        }
        newest.contentIntent.send();
        Screen.serve();
    }

    /** The system's permission dialog answered "allow": grants what the activity asked for last. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission asked");
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private void type(String idName, String text) {
        View v = byIdName(idName);
        if (v instanceof ViewGroup) {
            v = firstEdit((ViewGroup) v);
        }
        if (v instanceof EditText) {
            ((EditText) v).setText(text);
        } else {
            System.out.println("no text field " + idName);
        }
    }

    /**
     * Scrolls the shown list or scroll view with this id name down by half its height (a sideways list right by
     * half its width), as a finger would.
     */
    private void scroll(String idName) {
        View v = byIdName(idName);
        if (v instanceof AbsListView) {
            ((AbsListView) v).scrollListBy(v.getHeight() / 2);
        } else if (v != null && !v.canScrollVertically(1) && v.canScrollHorizontally(1)) {
            v.scrollBy(v.getWidth() / 2, 0);
        } else if (v != null) {
            v.scrollBy(0, v.getHeight() / 2);
        } else {
            System.out.println("no view " + idName);
        }
    }

    private static EditText firstEdit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            EditText e = c instanceof EditText ? (EditText) c : c instanceof ViewGroup ? firstEdit((ViewGroup) c) : null;
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The shown view with this id (id != 0) or this text (of a pager, on the page in sight). */
    private static View find(View v, int id, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (g instanceof ViewPager && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth())) {
                    continue;
                }
                View found = find(c, id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(String title) throws Exception {
        View root = screen();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        String toast = Screen.toast();
        System.out.println("== " + (++step) + " " + title + " [" + top().getClass().getSimpleName() + "]");
        System.out.println(texts.toString().trim());
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try {
            root.draw(new Canvas(shot));
        } catch (RuntimeException e) {
            // a view that cannot be drawn here: the shot stays blank
            System.out.println("(screenshot not drawn: " + e + ")");
        }
        try (FileOutputStream out = new FileOutputStream(new File(shots, String.format("%02d.png", step)))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(v instanceof EditText ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
