package android.support.v4.app;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's FragmentTabHost as the home page's layout names it (frg_home). A tab host
 * inside a page keeps its tabs' fragments in that page's child fragment manager: fix(manager)
 * hands back the manager to pass to setup.
 */
public class FragmentTabHostFixs extends FragmentTabHost {

    public FragmentTabHostFixs(Context context) {
        super(context);
    }

    public FragmentTabHostFixs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentManager fix(FragmentManager manager) {
        return manager;
    }
}
