package com.telnevia.b2s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnevia.b2s.core.LoopbackApplication;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): the app as a device starts it under Robolectric, its host here
 * — the Application (LoopbackApplication: the backend and classroom stand-ins on loopback ports,
 * b2s.cfg pointing at them), then the manifest's launcher activity — and then the steps of the
 * file -Dsteps names (standard input when it is "-"), one a line:
 * click ID-NAME-OR-TEXT, type ID-NAME TEXT, sms ID-NAME MOBILE (types the code the backend
 * stand-in last sent to that phone), scroll ID-NAME (half its height down, a sideways list half its width right),
 * allow (the system's permission dialog answered "allow"), speak N (from then on the microphone hears N words
 * read in each take), back, wait MS. After each step it prints the texts on the screen and saves a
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
                click(line.substring(6).trim());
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
        boolean singleTask = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        for (int i = stack.size() - 1; singleTask && i >= 0; i--) {
            if (stack.get(i).get().getClass() == cls) {
                for (int j = i + 1; j < stack.size(); j++) {
                    stack.get(j).get().finish();
                }
                stack.get(i).newIntent(intent);
                return;
            }
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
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
                    stack.remove(i).pause().stop().destroy();
                    if (!stack.isEmpty() && i == stack.size()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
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

    private void click(String what) {
        View root = screen();
        int id = root.getResources().getIdentifier(what, "id", root.getContext().getPackageName());
        View v = id != 0 ? find(root, id, null) : null;
        if (v == null) {
            v = find(root, 0, what);
        }
        while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
        if (v == null) {
            System.out.println("no view " + what);
        } else if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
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
        View root = screen();
        View v = find(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()), null);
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
        View root = screen();
        View v = find(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()), null);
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

    /** The shown view with this id (id != 0) or this text. */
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
                View found = find(g.getChildAt(i), id, text);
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
            // e.g. BitmapFactory.decodeFile (the growth page's animation) needs java.io opened to
            // Robolectric (--add-opens java.base/java.io=ALL-UNNAMED): the shot stays blank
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
