/*
 * Checks CompositeAdapter, which shows several item groups in one list. Each row is a long id made
 * by makeItemId from a group's index and an item's place in that group, and the adapter's
 * getItemIds list fixes the row order. The tests map positions to group items, view types and
 * views, and check that new ids continue from a group's current size. They also drive a real
 * ListView through layout, clicks, clearing and notify, and fan scroll events out to several
 * listeners. setUp adds the header, text and divider groups in that order, so they take view types
 * 0, 1 and 2.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompositeAdapterTest {

    private Context context;
    private CompositeAdapter adapter;
    private View header;
    private SingleViewGroup headerGroup;
    private TextGroup textGroup;
    private DrawableGroup dividerGroup;
    private Drawable line;
    private Drawable space;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        header = new View(context);
        headerGroup = new SingleViewGroup(header);
        textGroup = new TextGroup(new ArrayList<String>());
        line = new ColorDrawable(0xFF000000);
        space = new ColorDrawable(0xFFFFFFFF);
        // The divider group holds two drawables: item 0 is the black line and item 1 is the white
        // space.
        dividerGroup = new DrawableGroup().addDrawable(line).addDrawable(space);
        adapter = new CompositeAdapter().addGroup(headerGroup).addGroup(textGroup).addGroup(dividerGroup);
    }

    /** header, then a, b, c each followed by the line divider except the last. */
    private void fill() {
        ArrayList<Long> ids = adapter.getItemIds();
        // The header row is added by hand as item 0 of its group; addItems then appends the text
        // rows after it.
        ids.add(CompositeAdapter.makeItemId(headerGroup.groupIndex, 0));
        // With the last flag true no divider follows the last item, giving header, a, line, b,
        // line, c: six rows.
        textGroup.addItems(ids, new ArrayList<>(Arrays.asList("a", "b", "c")), dividerGroup.getItemId(0), true);
    }

    @Test
    public void positionsMapToGroupItemsViewTypesAndViews() {
        fill();
        assertEquals(6, adapter.getCount());
        assertEquals(3, adapter.getViewTypeCount());
        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        assertEquals("[0, 1, 2, 1, 2, 1]", Arrays.toString(types));
        // The header group has no item object, so its row reads as null.
        assertNull(adapter.getItem(0));
        assertEquals("a", adapter.getItem(1));
        assertSame(line, adapter.getItem(2));
        assertEquals("b", adapter.getItem(3));
        assertEquals("c", adapter.getItem(5));

        ViewGroup parent = new FrameLayout(context);
        assertSame(header, adapter.getView(0, null, parent));
        TextView b = (TextView) adapter.getView(3, null, parent);
        assertEquals("b", b.getText().toString());
        // Passing b back as convertView reuses it: the same TextView comes back, its text now c.
        assertSame(b, adapter.getView(5, b, parent));
        assertEquals("c", b.getText().toString());
        assertSame(line, adapter.getView(2, null, parent).getBackground());
        // a divider id past the drawables falls back to the first one
        assertSame(line, dividerGroup.getView(5, null, parent).getBackground());
    }

    @Test
    public void idsContinueFromTheGroupsCurrentSize() {
        fill();
        ArrayList<Long> ids = new ArrayList<>();
        // the forum's hot replies: 5 of 8, each followed by a divider, plus the load-more row
        ArrayList<String> hot = new ArrayList<>(Arrays.asList("h0", "h1", "h2", "h3", "h4", "h5", "h6", "h7"));
        Long divider = dividerGroup.getItemId(1);
        // Copies only h0 to h4 (start 0, count 5). With the flag false, the space divider follows
        // each of them, the last included: 10 ids.
        textGroup.addItemRange(ids, hot, divider, false, 0, 5);
        assertEquals(10, ids.size());
        for (int i = 0; i < 5; i++) {
            // The text group already held a, b and c, so the new items take indexes 3 to 7.
            assertEquals(CompositeAdapter.makeItemId(textGroup.groupIndex, 3 + i), (long) ids.get(2 * i));
            assertEquals(divider, ids.get(2 * i + 1));
        }
        // addItem returns the id for the index the item takes: 3 + 5 = 8 after h4.
        assertEquals(CompositeAdapter.makeItemId(textGroup.groupIndex, 8), textGroup.addItem("d"));
        assertEquals(Arrays.asList("a", "b", "c", "h0", "h1", "h2", "h3", "h4", "d"), textGroup.items);

        ArrayList<Long> counted = new ArrayList<>();
        // Three consecutive ids from item 2 of group 2: items 2, 3 and 4.
        CompositeAdapter.appendItemIds(counted, 2, 2, 3);
        assertEquals(Arrays.asList(CompositeAdapter.makeItemId(2, 2), CompositeAdapter.makeItemId(2, 3),
                CompositeAdapter.makeItemId(2, 4)), counted);
    }

    @Test
    public void listViewShowsRowsRoutesClicksAndFollowsNotify() {
        final List<String> clicks = new ArrayList<>();
        // onItemClick gets the item's place within this group, not the list position, so items.get
        // reads the clicked row.
        AdapterGroup<String> rows = new AdapterGroup<String>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position) {
                clicks.add(items.get(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
                tv.setText(items.get(position));
                return tv;
            }
        };
        rows.items = new ArrayList<>();
        adapter.addGroup(rows);
        fill();
        // The three-argument addItems adds no divider, so x and y follow c at positions 6 and 7,
        // for eight rows.
        rows.addItems(adapter.getItemIds(), new ArrayList<>(Arrays.asList("x", "y")), null);

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // The adapter is also the click listener and passes each click on to the row's group.
        list.setOnItemClickListener(adapter);
        // ListView makes child views only on measure and layout; the 4000-tall box fits every row,
        // so the child count equals the row count.
        layout(list);
        assertEquals(8, list.getChildCount());
        assertSame(header, list.getChildAt(0));
        assertEquals("y", ((TextView) list.getChildAt(7)).getText().toString());

        list.performItemClick(list.getChildAt(7), 7, list.getItemIdAtPosition(7));
        list.performItemClick(list.getChildAt(6), 6, list.getItemIdAtPosition(6));
        list.performItemClick(null, 0, 0L); // an id of no group is ignored
        assertEquals(Arrays.asList("y", "x"), clicks);

        // clearing keeps the drawables but drops the rows; notify shows the new ids
        adapter.clearItems();
        assertEquals(0, textGroup.items.size());
        assertEquals(2, dividerGroup.items.size());
        // z is followed by the space divider; with the flag false, it stays after the last row.
        rows.addItems(adapter.getItemIds(), new ArrayList<>(Arrays.asList("z")), dividerGroup.getItemId(1), false);
        // The ListView picks up the new ids only after notify.
        adapter.notifyDataSetChanged();
        layout(list);
        assertEquals(2, list.getChildCount());
        assertEquals("z", ((TextView) list.getChildAt(0)).getText().toString());
        assertSame(space, list.getChildAt(1).getBackground());

        // replaceItemId swaps a row in place
        assertEquals(true, adapter.replaceItemId(rows.getItemId(0), headerGroup.getItemId(0)));
        // The old id is gone after the first swap, so a second replace finds nothing and returns
        // false.
        assertEquals(false, adapter.replaceItemId(rows.getItemId(0), headerGroup.getItemId(0)));
        adapter.notifyDataSetChanged();
        layout(list);
        assertSame(header, list.getChildAt(0));
    }

    @Test
    public void scrollEventsReachEveryListenerSkippingNull() {
        final List<String> log = new ArrayList<>();
        // Makes the scrollListeners fan-out list before listeners are added to it.
        adapter.initScrollListeners();
        for (final String name : new String[] {"a", null, "b"}) {
            adapter.scrollListeners.add(name == null ? null : new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    log.add(name + " state " + scrollState);
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    log.add(name + " scroll " + first);
                }
            });
        }
        adapter.scrollListeners.onScrollStateChanged(null, 1);
        adapter.scrollListeners.onScroll(null, 4, 2, 9);
        // Each event reaches a, then b, in list order.
        assertEquals(Arrays.asList("a state 1", "b state 1", "a scroll 4", "b scroll 4"), log);
    }

    private static void layout(ListView list) {
        // Exact sizes let the list lay out without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }
}
