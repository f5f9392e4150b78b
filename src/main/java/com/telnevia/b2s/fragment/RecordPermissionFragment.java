/*
 * Shows a recording-permission prompt page from a fixed layout with a title bar. It also holds
 * record request codes, flag constants, and a helper that treats only the value 1 as granted.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

public class RecordPermissionFragment extends BaseTitleFragment {

    /**
     * Consecutive request codes 2700–2702 for record requests; RECORD_REQUEST_OTHER is a separate
     * value, 1001.
     */
    public static final int RECORD_REQUEST_CODE = 2700;

    public static final int RECORD_REQUEST_CODE_2 = 2701;

    public static final int RECORD_REQUEST_CODE_3 = 2702;

    public static final int RECORD_REQUEST_OTHER = 1001;

    /**
     * MIN_FLAG equals Integer.MIN_VALUE (only the sign bit set), and FLAG_BIT_30 equals 1 << 30.
     */
    public static final int MIN_FLAG = -2147483648;

    public static final int FLAG_BIT_30 = 1073741824;

    /**
     * 65535 is 0xFFFF, the largest 16-bit unsigned value.
     */
    public static final int MAX_UNSIGNED_SHORT = 65535;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated, named and given its title bar only on the first call; later calls
        // return the same rootView.
        if (rootView == null) {
            setPageName("录音权限提示页面");
            rootView = inflater.inflate(R.layout.frg_record_perm, null);
            initTitleBar();
        }
        return rootView;
    }

    /**
     * Returns true only for the exact value 1. For example, isGranted(2700) and isGranted(0) both
     * return false.
     */
    public static boolean isGranted(int requestCode) {
        return requestCode == 1;
    }
}
