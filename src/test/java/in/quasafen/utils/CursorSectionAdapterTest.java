/*
 * Checks that the section adapter slips one header row in front of the first name of each letter,
 * and that list positions and cursor positions map both ways across those headers. LetterAdapter
 * builds the sections map from the cursor and makes text views for rows and headers. The helper
 * names builds the cursor, and text renders one list position through getView. The second test
 * starts with no cursor and then swaps cursors in and out, so the map must be rebuilt or dropped
 * each time.
 */
package in.quasafen.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Separator rows among the cursor's rows, as the sectioned lists build them: a header before the
 * first row of each letter, keyed by its list position.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorSectionAdapterTest {

    /** Sections by first letter, built the way FriendsFragment's adapter builds them. */
    private static class LetterAdapter extends CursorSectionAdapter {
        LetterAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        protected boolean isSection(int position) {
            // With no cursor the map is null, so no position is a header.
            return getSectionsMap() != null && getSectionsMap().containsKey(position);
        }

        @Override
        protected SortedMap<Integer, ?> initializeSections(Cursor c) {
            TreeMap<Integer, String> sections = new TreeMap<Integer, String>();
            // The cursor may sit on any row when it arrives, so it is rewound to before the first
            // row, and the first moveToNext lands on row 0.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                // Column 1 is the name column that names fills; its first character picks the
                // section.
                String letter = c.getString(1).substring(0, 1);
                if (!sections.containsValue(letter)) {
                    // Adding the count of headers already placed turns a cursor position into a
                    // list position. For Amy, Ann, Bob, Cid: A goes at 0+0, Bob at 2+1=3, Cid at
                    // 3+2=5. Only the first name of each letter adds a key, so the names must come
                    // grouped by letter.
                    sections.put(c.getPosition() + sections.size(), letter);
                }
            }
            return sections;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        protected View newView(Context context, Cursor cursor, ViewGroup parent, int position) {
            return new TextView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(1));
        }

        @Override
        protected View newSeparatorView(Context context, Object item, ViewGroup parent) {
            return new TextView(context);
        }

        /**
         * The brackets set header text apart from row text in assertions, so section C shows as
         * "[C]".
         */
        @Override
        protected void bindSeparatorView(View v, Context context, Object item) {
            ((TextView) v).setText("[" + item + "]");
        }
    }

    /**
     * Ids run from 1, and the names keep the order given, so the caller must pass them sorted.
     */
    private static MatrixCursor names(String... names) {
        MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
        for (int i = 0; i < names.length; i++) {
            c.addRow(new Object[] { i + 1, names[i] });
        }
        return c;
    }

    private static String text(LetterAdapter adapter, int position) {
        Context context = RuntimeEnvironment.getApplication();
        // A null convertView makes getView build a fresh view for each call.
        return ((TextView) adapter.getView(position, null, new FrameLayout(context))).getText().toString();
    }

    @Test
    public void separatorsShiftRowsAndMapBothWays() {
        // list: [A] Amy Ann [B] Bob [C] Cid
        LetterAdapter adapter = new LetterAdapter(RuntimeEnvironment.getApplication(),
                names("Amy", "Ann", "Bob", "Cid"));

        // Four rows plus three headers give seven.
        assertEquals(7, adapter.getCount());
        assertEquals("{0=A, 3=B, 5=C}", adapter.getSectionsMap().toString());
        // A header position yields its section value, while a row position yields the cursor, as
        // the next line shows.
        assertEquals("B", adapter.getItem(3));
        assertEquals("Bob", ((Cursor) adapter.getItem(4)).getString(1));
        assertEquals("[C]", text(adapter, 5));
        assertEquals("Cid", text(adapter, 6));

        // List position 4 is Bob; the two headers at 0 and 3 come before it, so cursor row 2.
        // Going back, Cid's cursor row 3 plus three headers gives 6.
        assertEquals(2, adapter.getRealItemPosition(4));
        assertEquals(4, adapter.getFakeItemPosition(2));
        assertEquals(6, adapter.getFakeItemPosition(3));
        // a separator stands for the first row of its section
        assertEquals(2, adapter.getRealItemPositionForIndexer(3));
        // The test created this cursor, so the test closes it.
        adapter.getCursor().close();
    }

    @Test
    public void swapCursorRebuildsSections() {
        LetterAdapter adapter = new LetterAdapter(RuntimeEnvironment.getApplication(), null);
        assertNull(adapter.getSectionsMap());
        assertEquals(0, adapter.getCount());

        // Bob and Ben share B, so there is one header at 0 and a count of 3; Ben, cursor row 1,
        // lands at list position 2.
        adapter.swapCursor(names("Bob", "Ben"));
        assertEquals("{0=B}", adapter.getSectionsMap().toString());
        assertEquals(3, adapter.getCount());
        assertEquals("Ben", text(adapter, 2));

        // The test closes the cursor that swapCursor hands back.
        adapter.swapCursor(null).close();
        assertNull(adapter.getSectionsMap());
        assertTrue(adapter.getCount() == 0);
    }
}
