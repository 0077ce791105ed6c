package in.quasafen.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, selection and projection of one provider query, update or delete. Each
 * where() is ANDed to the ones before it. Placeholders in the table (a join's ON clause) are bound
 * before those of the selection, the order in which they stand in the SQL.
 */
public class SelectionBuilder {
    private static final String TAG = LogUtils.makeLogTag(SelectionBuilder.class);

    private String mTable = null;
    private final List<String> mTableArgs = new ArrayList<String>();
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();
    private String mGroupBy = null;
    private String mHaving = null;

    /**
     * Appends a clause, ANDed to any before it. An empty clause adds nothing, and then it must
     * come without arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException(
                        "Valid selection required when including arguments");
            }
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }

        return this;
    }

    /** The table, or a join whose placeholders are bound to tableArgs. */
    public SelectionBuilder table(String table, String... tableArgs) {
        mTable = table;
        mTableArgs.clear();
        if (tableArgs != null) {
            Collections.addAll(mTableArgs, tableArgs);
        }
        return this;
    }

    /** Selects toClause under the name fromColumn ("toClause AS fromColumn"). */
    public SelectionBuilder map(String fromColumn, String toClause) {
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    /** Qualifies column with table, for columns that more than one joined table has. */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public SelectionBuilder groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public SelectionBuilder having(String having) {
        mHaving = having;
        return this;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    /** The table's arguments followed by the selection's. */
    private String[] getSelectionArgs() {
        List<String> args = new ArrayList<String>(mTableArgs);
        args.addAll(mSelectionArgs);
        return args.toArray(new String[args.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            final String target = mProjectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", tableArgs=" + mTableArgs
                + ", selection=" + getSelection() + ", selectionArgs=" + mSelectionArgs
                + ", groupBy=" + mGroupBy + ", having=" + mHaving + "]";
    }

    /**
     * Runs the query. The projection's names are replaced by their mapped expressions; limit may
     * be null for no limit.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy,
            String limit) {
        assertTable();
        if (columns != null) {
            columns = Arrays.copyOf(columns, columns.length);
            mapColumns(columns);
        }
        LogUtils.LOGV(TAG, "query(columns=" + Arrays.toString(columns)
                + ", distinct=" + distinct + ") " + this);
        return db.query(distinct, mTable, columns, getSelection(), getSelectionArgs(), mGroupBy,
                mHaving, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        LogUtils.LOGV(TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        LogUtils.LOGV(TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
