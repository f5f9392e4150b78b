/*
 * Checks that PublicMsgAdapter turns notices into rows. setMessages takes a list of NodeInfo;
 * getView shows a plain notice in mTvCom and splits one with picture markers into alternating text
 * and image children of mLlImgLst. The notice helper puts each notice's text in iconPath and the
 * teacher flag in selected.
 */
package com.telnevia.b2s.adapter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnevia.b2s.R;
import com.telnevia.talkcore.common.NodeInfo;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The open class notices: plain text shows as text; text with picture markers is split into
 * text and pictures, and an unclosed marker drops the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicMsgAdapterTest {

    @Test
    public void pictureMarkersSplitANoticeIntoTextAndPictures() {
        Context app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        LinkedList<NodeInfo> msgs = new LinkedList<>();
        msgs.add(notice("Hello class", true));
        msgs.add(notice("Look[Image:{abc.jpg}]and this[Image:{xy9.png}]", false));
        msgs.add(notice("A[Image:{abc.jpg", false));
        PublicMsgAdapter adapter = new PublicMsgAdapter();
        adapter.setMessages(msgs);
        // getLastMessage returns the list's own last element, not an equal copy.
        assertSame(msgs.getLast(), adapter.getLastMessage());
        ViewGroup parent = new FrameLayout(app);

        View plain = adapter.getView(0, null, parent);
        assertEquals("Hello class", ((TextView) plain.findViewById(R.id.mTvCom)).getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.mLlImgLst).getVisibility());
        // selected set to true shows the teacher mark.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.mTvTeaMark).getVisibility());

        // Passing row 0 back as convertView checks that the row is reused, and that the text view
        // and teacher mark set for the plain notice are hidden again.
        View pictures = adapter.getView(1, plain, parent);
        assertSame(plain, pictures);
        assertEquals(View.GONE, pictures.findViewById(R.id.mTvCom).getVisibility());
        assertEquals(View.GONE, pictures.findViewById(R.id.mTvTeaMark).getVisibility());
        LinearLayout box = (LinearLayout) pictures.findViewById(R.id.mLlImgLst);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(4, box.getChildCount());
        assertEquals("Look", ((TextView) box.getChildAt(0)).getText().toString());
        assertTrue(box.getChildAt(1) instanceof RecycleImageView);
        assertEquals("and this", ((TextView) box.getChildAt(2)).getText().toString());
        assertTrue(box.getChildAt(3) instanceof RecycleImageView);
        // The adapter writes the parts into the notice's children in display order, with text at 0
        // and 2 and pictures at 1 and 3, and puts each picture's URL in name.
        NodeInfo picture = msgs.get(1).children.get(1);
        // The path is built from the file name: for abc.jpg, a directory named by its first letter
        // (a), then one named by the next two letters (bc), then the name itself. Likewise xy9.png
        // gives x, then y9.
        assertEquals("http://www.school.example/upload/pic/a/bc/abc.jpg", picture.name);
        assertEquals("http://www.school.example/upload/pic/x/y9/xy9.png", msgs.get(1).children.get(3).name);

        // The marker opened after A is never closed, so everything from it on is dropped and only
        // the text A is left.
        box = (LinearLayout) adapter.getView(2, null, parent).findViewById(R.id.mLlImgLst);
        assertEquals(1, box.getChildCount());
        assertEquals("A", ((TextView) box.getChildAt(0)).getText().toString());
    }

    /**
     * title and parentId are the same for all three notices; only the text and the teacher flag
     * vary.
     */
    private static NodeInfo notice(String text, boolean fromTeacher) {
        NodeInfo n = new NodeInfo();
        n.title = "Ms Lee";
        n.iconPath = text;
        n.selected = fromTeacher;
        n.parentId = 1560000000L;
        return n;
    }
}
