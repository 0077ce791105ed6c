/*
 * Runs SelectionBuilder queries, updates and deletes against an in-memory SQLite database, then
 * checks the rows that come back or remain. setUp gives each test fresh contacts and messages
 * tables, and tearDown closes the database.
 */
package in.quasafen.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The provider's queries against a real database: the join's placeholders bind before the
 * selection's, projections map, and chained where clauses AND together.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A null path makes an in-memory database that is gone once tearDown closes it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, jid TEXT, name TEXT)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, jid TEXT, owner TEXT, ts INTEGER)");
        db.execSQL("INSERT INTO contacts VALUES (1, 'a@x', 'Ann'), (2, 'b@x', 'Bob'), (3, 'c@x', 'Cid')");
        // Message 1's jid has a "/r" suffix, so only the LIKE prefix match in the join links it to
        // Ann.
        db.execSQL("INSERT INTO messages VALUES (1, 'a@x/r', 'me', 10), (2, 'a@x', 'me', 30), "
                + "(3, 'b@x', 'other', 20), (4, 'c@x', 'me', 5)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void joinArgumentsBindBeforeSelectionArguments() {
        // The "me" has to bind to the join's placeholder ahead of "Cid" in the where. The join
        // then keeps Ann's messages with ts 10 and 30, so MAX gives 30. Bob's only message has
        // another owner, so his max_ts is null and the HAVING drops him. mapToTable qualifies _id
        // and jid, which both tables have. The null where is expected to leave the selection as it
        // was.
        Cursor c = new SelectionBuilder()
                .table("contacts LEFT OUTER JOIN messages ON messages.jid LIKE contacts.jid || '%' AND owner =? ", "me")
                .map("max_ts", "MAX(ts)")
                .mapToTable("_id", "contacts")
                .mapToTable("jid", "contacts")
                .having("max_ts IS NOT NULL")
                .groupBy("contacts.jid")
                .where("name != ?", "Cid")
                .where(null, (String[]) null)
                .query(db, true, new String[] { "_id", "jid", "max_ts" }, "max_ts DESC", "5");
        // Bob's only message is another owner's, Cid is filtered out: only Ann, with her latest
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals("a@x", c.getString(1));
        assertEquals(30, c.getInt(2));
        c.close();
    }

    @Test
    public void updateAndDeleteUseChainedWhere() {
        ContentValues values = new ContentValues();
        values.put("owner", "read");
        // All three clauses must hold: only message 2 has owner me, a jid starting a@x and ts
        // above 20, so one row changes.
        assertEquals(1, new SelectionBuilder().table("messages")
                .where("owner=?", "me").where("jid LIKE ? || '%'", "a@x").where("ts > 20")
                .update(db, values));
        // After the update, only messages 1 and 4 still have owner me. Deleting them leaves 2 and
        // 3, so the first remaining _id is 2.
        assertEquals(2, new SelectionBuilder().table("messages").where("owner=?", "me").delete(db));
        Cursor c = db.rawQuery("SELECT _id FROM messages ORDER BY _id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }
}
