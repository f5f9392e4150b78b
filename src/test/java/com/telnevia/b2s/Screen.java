package com.telnevia.b2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import backend.Accounts;
import backend.Backend;
import backend.Req;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushService;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.course.MultiGuideFragment;
import com.telnevia.b2s.fragment.MainTabFragment;
import com.telnevia.b2s.fragment.PermissionDialogFragment;
import com.telnevia.b2s.fragment.StartFragment;
import com.telnevia.b2s.home.store.PrefKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the job tests do as a person would: log in, follow the activities the app starts, tap and
 * read the shown views, and wait for the app's background work.
 */
public final class Screen {

    private Screen() {
    }

    /** The text of the latest toast, shown through the app's toast layout; null when none. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        TextView text = firstText(toast.getView());
        return text != null ? String.valueOf(text.getText()) : ShadowToast.getTextOfLatestToast();
    }

    static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's threads and the main looper run until done holds (15 s at most; a view not yet shown waits). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) {
                assertTrue("nothing came", done.getAsBoolean());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(20);
        }
    }

    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /**
     * A user of the backend stand-in's seed (password 123456) logged in through the app's login
     * presenter, after the consent the app needs first (once the session is this user's, also
     * when another was logged in).
     */
    public static void login(String mobile) {
        MainApplication.getInstance().initComponent();
        new UserSession(RuntimeEnvironment.getApplication()).login(mobile, "123456");
        final String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return PrefKeys.UserSession.isLoggedIn() && uid.equals(PrefKeys.UserSession.getUserId());
            }
        });
    }

    private static int nextMobile;

    /**
     * A new user of the backend stand-in, a copy of the seed user with this mobile (same class,
     * role and password) under a mobile of its own, so that what a test changes is its own.
     * Returns the new mobile.
     */
    public static String newUser(String likeMobile) {
        Accounts accounts = LoopbackApplication.backend.accounts;
        JSONObject fields = JSON.parseObject(accounts.byMobile(likeMobile).info.toJSONString());
        String mobile = freeMobile();
        accounts.create(mobile, fields);
        return mobile;
    }

    /** A mobile that no user of the backend stand-in has. */
    public static String freeMobile() {
        Accounts accounts = LoopbackApplication.backend.accounts;
        String mobile = "1370000" + String.format("%04d", ++nextMobile);
        while (accounts.byMobile(mobile) != null) {
            mobile = "1370000" + String.format("%04d", ++nextMobile);
        }
        return mobile;
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /**
     * An activity that home() or follow() opened comes to the front again, as when the activity
     * over it closes: it is paused and resumed.
     */
    public static void comeBack(Activity act) {
        controllers.get(act).pause().resume();
        idle(100);
    }

    /** An activity that follow() opened and that has finished is taken down as the system does. */
    public static void gone(Activity act) {
        controllers.get(act).pause().stop().destroy();
        idle(100);
    }

    /**
     * Closes the activities home() and follow() opened and not finished, as the system does when the app goes:
     * their pages let go of the app's events, which later tests' pages would otherwise share. Those of an earlier
     * test's app (whose looper has been reset) are only forgotten.
     */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : new java.util.ArrayList<>(controllers.values())) {
            if (!c.get().isFinishing() && c.get().getApplication() == RuntimeEnvironment.getApplication()) {
                c.close();
            }
        }
        controllers.clear();
    }

    /** The activity the app started last, created and resumed as the system would. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            fail("no activity started");
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            controllers.put(controller.get(), controller);
            idle(100);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The home tabs (home()) on the tab with this title. */
    public static Activity homeTab(String title) {
        Activity act = home();
        tapText(act, title);
        return act;
    }

    /** The address the web view of the page on top loaded last (the page's, the app's parameters after it). */
    public static String loadedUrl(Activity act) {
        return shadowOf(webView(page(act).getView())).getLastLoadedUrl();
    }

    /** The activity the app started last, once it shows this text; its first page is of this class. */
    public static Activity opened(Class<?> page, final String shows) {
        final Activity act = follow();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return withText(act.getWindow().getDecorView(), shows) != null;
            }
        });
        assertEquals(page, ((FragmentActivity) act).getSupportFragmentManager().getFragments().get(0).getClass());
        return act;
    }

    /** Runs the services the app started (and those they start in turn), as the system would. */
    public static void serve() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle(100);
        }
    }

    /**
     * The home tabs as HomeAct opens them for the logged-in user: its start page, then the tabs,
     * with what is laid over them at first closed as a person closes it (the storage notice, the
     * class guide, also when it comes with the timetable after the tabs show).
     */
    public static Activity home() {
        ActivityController<HomeAct> home = Robolectric.buildActivity(HomeAct.class).setup();
        Activity act = home.get();
        controllers.put(act, home);
        idle(StartFragment.STAY_MS + 100);
        for (int i = 0; i < 5 && !(page(act) instanceof MainTabFragment); i++) {
            if (page(act) instanceof PermissionDialogFragment) {
                tap(act, R.id.mBtnPermissionConfirmCancel);
            } else if (page(act) instanceof MultiGuideFragment) {
                tap(act, R.id.mRlRoot);
                tap(act, R.id.mRlRoot);
            }
            idle(1000);
        }
        if (!(page(act) instanceof MainTabFragment)) {
            fail("no home tabs: " + page(act));
        }
        // the course tab's class guide comes once its timetable has loaded, which may be later
        View courses = find(act, R.id.mLvForeign);
        for (long end = System.currentTimeMillis() + 5000; courses instanceof AbsListView
                && ((AbsListView) courses).getCount() <= 2 && System.currentTimeMillis() < end; idle(20)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle(100);
        if (page(act) instanceof MultiGuideFragment) {
            tap(act, R.id.mRlRoot);
            tap(act, R.id.mRlRoot);
        }
        return act;
    }

    /** The page on top of a page-hosting activity. */
    public static Fragment page(Activity act) {
        java.util.List<Fragment> pages = ((FragmentActivity) act).getSupportFragmentManager().getFragments();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).isVisible()) {
                return pages.get(i);
            }
        }
        return null;
    }

    /**
     * The shown view with this id: in the popup or the dialog on top, else in the top page, else in the activity
     * (not in a hidden page); waits a few seconds for it to show.
     */
    public static View view(Activity act, int id) {
        View v;
        for (long end = System.currentTimeMillis() + 5000; (v = find(act, id)) == null; idle(20)) {
            if (System.currentTimeMillis() > end) {
                fail("no view " + act.getResources().getResourceEntryName(id));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    private static View find(Activity act, int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = popup != null && popup.isShowing() ? shown(popup.getContentView(), id) : null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) {
            v = shown(dialog.getWindow().getDecorView(), id);
        }
        Fragment top = act instanceof FragmentActivity ? page(act) : null;
        if (v == null && top != null && top.getView() != null) {
            v = shown(top.getView(), id);
        }
        if (v == null) {
            v = shown(act.getWindow().getDecorView(), id);
        }
        return v;
    }

    private static View shown(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = shown(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this id and lets the main looper run (a second: pages drop faster taps). */
    public static void tap(Activity act, int id) {
        view(act, id).performClick();
        idle(1100);
    }

    /** Types into the shown text field with this id (or the first one inside that view, e.g. a code input). */
    public static void type(Activity act, int id, String text) {
        ((EditText) firstEdit(view(act, id))).setText(text);
        idle(100);
    }

    private static View firstEdit(View v) {
        if (v instanceof EditText) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = firstEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the shown view with this id. */
    public static String text(Activity act, int id) {
        return String.valueOf(((TextView) view(act, id)).getText());
    }

    /**
     * Scrolls the list, row by row from the top, until a shown row holds this text; the view with
     * the text, or null when no row has it within a few seconds (the list may still be loading).
     */
    public static View scrollTo(AbsListView list, String text) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; idle(50)) {
            for (int i = 0; i < list.getCount(); i++) {
                list.setSelection(i);
                idle(50);
                if (withText(list, text) != null) {
                    return withText(list, text);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The shown view with this text, or null. */
    public static View withText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web view inside a view (the app's X5 view holds one), or null. */
    public static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * HomeAct created from this intent (the splash page sends kFID 1001: home when logged in, else
     * the guide). HomeAct is singleTask, so what it starts of itself reaches its onNewIntent.
     */
    public static ActivityController<HomeAct> home(Intent intent) {
        ActivityController<HomeAct> home = Robolectric.buildActivity(HomeAct.class, intent).setup();
        controllers.put(home.get(), home);
        idle(100);
        newIntents(home);
        return home;
    }

    /** The "me" tab of the home page (HomeAct kFID 1001, notices declined), once the user's info has shown. */
    public static HomeAct meTab() {
        final HomeAct act = home(new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        closeNotices(act);
        tapText(act, "我的");
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shown(act.getWindow().getDecorView(), R.id.rl_user_name) != null;
            }
        });
        return act;
    }

    /** Hands the intents the app started for this singleTask activity to its onNewIntent. */
    public static void newIntents(ActivityController<? extends Activity> c) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.peekNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(c.get().getClass().getName())) {
            app.getNextStartedActivity();
            c.newIntent(next);
            idle(100);
        }
    }

    /** The shown row of this list that holds the text, scrolling the list to it as a person would. */
    public static View row(Activity act, int listId, String text) {
        AdapterView<?> list = (AdapterView<?>) view(act, listId);
        for (int i = 0; i <= list.getCount(); i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                if (withText(list.getChildAt(c), text) != null) {
                    return list.getChildAt(c);
                }
            }
            list.setSelection(i);
            idle(50);
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of this list that holds the text, once it has shown. */
    public static void tapRow(final Activity act, final int listId, final String text) {
        final View[] row = new View[1];
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (row[0] = row(act, listId, text)) != null;
            }
        });
        AdapterView<?> list = (AdapterView<?>) row[0].getParent();
        int pos = list.getPositionForView(row[0]);
        list.performItemClick(row[0], pos, list.getItemIdAtPosition(pos));
        idle(1100);
    }

    /**
     * What the user with this mobile has done elsewhere (on another device): posts the request to
     * the backend stand-in with a token of his, and answers its reply.
     */
    public static String post(String mobile, String path, String... params) {
        Accounts accounts = LoopbackApplication.backend.accounts;
        StringBuilder body = new StringBuilder("token=" + accounts.login(accounts.byMobile(mobile)));
        try {
            for (int i = 0; i < params.length; i += 2) {
                body.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(LoopbackApplication.backend.base() + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The backend stand-in's handler of a path (as route names it), for a test that puts its own in
     * its place and this one back.
     */
    @SuppressWarnings("unchecked")
    public static Backend.Api route(String path) throws ReflectiveOperationException {
        java.lang.reflect.Field routes = Backend.class.getDeclaredField("routes");
        routes.setAccessible(true);
        java.lang.reflect.Method key = Backend.class.getDeclaredMethod("key", String.class);
        key.setAccessible(true);
        return ((Map<String, Backend.Api>) routes.get(LoopbackApplication.backend)).get(key.invoke(null, path));
    }

    /** Makes the backend stand-in answer path with its busy error; returns the handler it had, for the test to put back. */
    public static Backend.Api failing(String path) throws ReflectiveOperationException {
        Backend.Api was = route(path);
        LoopbackApplication.backend.route(path, new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                throw new Backend.ApiError(Backend.GENERAL_ERROR, "服务器繁忙");
            }
        });
        return was;
    }

    /**
     * Forgets the storage folders the support library's FileProvider saw first (it keeps them for
     * the whole run, while each test has folders of its own); a test that hands files on calls it first.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Closes the permission notices laid over the page, as a person who declines them. */
    public static void closeNotices(Activity act) {
        while (page(act) instanceof PermissionDialogFragment) {
            page(act).getView().findViewById(R.id.mBtnPermissionConfirmCancel).performClick();
            idle(1100);
        }
    }

    /**
     * Taps the shown view with this text (or the clickable view holding it, or the list row), as
     * AppStart's click.
     */
    public static void tapText(Activity act, String text) {
        View v = withText(act.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle(100);
                return;
            }
            v = (View) v.getParent();
        }
        if (v == null) {
            fail("no view " + text);
        }
        v.performClick();
        idle(100);
    }

    /** Taps the row of a list that shows this text, as a finger on the row does (the list's item click). */
    public static void tapRow(Activity act, String text) {
        View v = withText(act.getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            fail("no row " + text);
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle(1100);
    }

    /**
     * From now on the microphone hears a child read words words in each take, as the speech
     * scoring stand-in hears them (a loud stretch a word, a quiet one after it), then quiet; in
     * real time, so that a take ends as on a device.
     */
    public static void speak(final int words) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> takes = new IdentityHashMap<>();

            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                if (!takes.containsKey(record)) {
                    takes.put(record, new ShadowAudioRecord.AudioRecordSource() {
                        private long pos;

                        @Override
                        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                            for (int i = 0; i < size; i++, pos++) {
                                boolean loud = pos < words * 8192L && (pos / 1024) % 8 < 4;
                                buf[off + i] = (short) (loud ? (pos % 2 == 0 ? 3000 : -3000) : 0);
                            }
                            try {
                                Thread.sleep(size / 16); // 16 samples a millisecond
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            return size;
                        }
                    });
                }
                return takes.get(record);
            }
        });
    }

    /**
     * The push server sends this message (payload, push task): the push stand-in hands it to the app's receiver,
     * and the services it starts run.
     */
    public static void push(String payload, String task) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushService.class).setAction(PushService.ACTION_MESSAGE)
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8))
                .putExtra("taskid", task).putExtra("messageid", "m-" + task);
        Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
        serve();
    }

    /**
     * The file an app's uri names: a file uri's, or where the app's file provider points a content uri (its root
     * "files" or "external"), as the camera or the cropper writes there.
     */
    public static File fileOf(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String root = uri.getPathSegments().get(0);
        File dir = "files".equals(root) ? context.getFilesDir() : Environment.getExternalStorageDirectory();
        return new File(dir, uri.getPath().substring(root.length() + 1));
    }

    /**
     * The device has a back camera, and its recordings (the recorder stand-in writes no frames)
     * play for this long and, as a phone's do, show a picture at each second of it (the same plain one).
     */
    public static void aCameraThatRecords(int ms) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        String video = new File(StoragePaths.getTempImageDir(), "video.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        Bitmap frame = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        for (long s = 0; s * 1000 <= ms; s++) {
            ShadowMediaMetadataRetriever.addFrame(video, s * 1000000L, frame);
        }
    }
}
