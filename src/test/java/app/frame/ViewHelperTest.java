/*
 * Checks three static ViewHelper helpers under Robolectric: attachView moving a view between
 * parents, applying given layout params, inserting at an index and detaching on a null parent;
 * setText showing an Integer as a string resource and a CharSequence as it is; and
 * DensityUtil.dpToPx scaling by the screen density once init has the context.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {
    /**
     * Robolectric's application context, used to build every view in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void attachViewMovesTheViewBetweenParentsAndNullParentDetaches() {
        FrameLayout first = new FrameLayout(context);
        FrameLayout second = new FrameLayout(context);
        View view = new View(context);
        View other = new View(context);

        ViewHelper.ViewUtil.attachView(view, first, null);
        assertSame(first, view.getParent());

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(10, 20);
        ViewHelper.ViewUtil.attachView(view, second, params);
        assertSame(second, view.getParent());
        // The old parent is left with no children, so attachView takes the view out of first
        // before adding it to second; Android's addView throws for a child that still has a
        // parent.
        assertEquals(0, first.getChildCount());
        assertSame(params, view.getLayoutParams());

        // The four-argument form inserts at an index: 0 puts other before view, so other becomes
        // child 0 of second.
        ViewHelper.ViewUtil.attachView(other, second, null, 0);
        assertSame(other, second.getChildAt(0));

        // Only view leaves second, so other stays and the count drops from 2 to 1.
        ViewHelper.ViewUtil.attachView(view, null, null);
        assertNull(view.getParent());
        assertEquals(1, second.getChildCount());
    }

    @Test
    public void setTextTakesAnIntegerAsAStringResource() {
        FrameLayout root = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setId(7);
        root.addView(text);

        // The id goes in boxed, and the text shown is the resource's string, not the number's
        // digits.
        ViewHelper.ViewUtil.setText(root, 7, Integer.valueOf(android.R.string.ok));
        assertEquals(context.getString(android.R.string.ok), text.getText().toString());
        ViewHelper.ViewUtil.setText(root, 7, "abc");
        assertEquals("abc", text.getText().toString());
        // an id that is not under the root is passed over
        assertNull(ViewHelper.ViewUtil.setText(root, 8, "abc"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPxKeepsTheSign() {
        // xxhdpi is density 3.0, so 10 dp gives 30 px, -40 dp gives -120 px, and 0 stays 0.
        ViewHelper.DensityUtil.init(context);
        assertEquals(30, ViewHelper.DensityUtil.dpToPx(10));
        assertEquals(-120, ViewHelper.DensityUtil.dpToPx(-40));
        assertEquals(0, ViewHelper.DensityUtil.dpToPx(0));
    }
}
