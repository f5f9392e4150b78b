package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {

    /** The connection goes or comes back, as the system tells the app. */
    @SuppressWarnings("deprecation")
    private static void connection(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(200);
    }

    /**
     * A recording's book package stops coming part way and the connection goes: the page offers
     * to try again; once the connection is back the tap fetches only the rest of the package
     * (Range from where the partial file stopped) and the book opens.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void aPackageCutOffResumesWhereItStopped() {
        final Activity act = UserPicBookDetailFragmentTest.bookPage();
        LoopbackApplication.backend.stallNextFile("book/pkg/101_", 1000);
        Screen.tapRow(act, "Tom");
        Screen.await(() -> PicBookListFragmentTest.shown(act, "继续下载"));
        Screen.tapText(act, "继续下载");
        Screen.await(() -> Screen.text(act, R.id.tv_down_value).matches("[1-9][0-9]?%"));

        NetworkInfo was = ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connection(null);
        Screen.await(() -> PicBookListFragmentTest.shown(act, "下载失败，点击尝试"));
        connection(was);
        int asked = LoopbackApplication.backend.filesAsked().size();
        Screen.tap(act, R.id.mLlDownHint);
        Screen.await(() -> PicBookListFragmentTest.shown(act, "我也要录绘本"));
        List<String> files = LoopbackApplication.backend.filesAsked();
        List<String> again = new ArrayList<>();
        for (String file : files.subList(asked, files.size())) {
            if (file.startsWith("book/pkg/101_")) {
                again.add(file);
            }
        }
        assertTrue(again.toString(), again.size() == 1 && again.get(0).matches(".* bytes=[1-9][0-9]*-"));
    }
}
