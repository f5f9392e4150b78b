package com.telnevia.b2s.fragment;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
public class ScratchDump {
    public static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + name + t);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + " ");
        }
    }
    public static void show(Activity act) {
        System.out.println("=== PAGE " + com.telnevia.b2s.Screen.page(act) + " toast " + com.telnevia.b2s.Screen.toast());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { System.out.println("DIALOG"); dump(d.getWindow().getDecorView(), ""); }
        dump(act.getWindow().getDecorView(), "");
    }
}
