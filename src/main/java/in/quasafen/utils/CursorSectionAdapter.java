package in.quasafen.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.SortedMap;

/**
 * A CursorAdapter whose list mixes separator rows between the cursor's rows. The subclass builds
 * the sections from each new cursor: a map from the separator's list position to the value the
 * separator shows. List positions count separators and rows together; cursor positions count rows
 * only.
 */
public abstract class CursorSectionAdapter extends CursorAdapter {

    private SortedMap<Integer, ?> mSections;

    public CursorSectionAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mSections = c != null ? initializeSections(c) : null;
    }

    /** Whether the list position holds a separator. */
    protected abstract boolean isSection(int position);

    /** The separators for this cursor, keyed by list position. */
    protected abstract SortedMap<Integer, ?> initializeSections(Cursor cursor);

    /** A row's view; position is its list position. */
    protected abstract View newView(Context context, Cursor cursor, ViewGroup parent, int position);

    protected abstract View newSeparatorView(Context context, Object item, ViewGroup parent);

    protected abstract void bindSeparatorView(View v, Context context, Object item);

    /** The separators by list position, or null while there is no cursor. */
    public SortedMap<Integer, ?> getSectionsMap() {
        return mSections;
    }

    /** The sections are rebuilt for the new cursor before the list is told of it. */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mSections = newCursor != null ? initializeSections(newCursor) : null;
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        if (count > 0 && mSections != null) {
            count += mSections.size();
        }
        return count;
    }

    /** The separator's value at a separator's position, else the cursor moved to the row. */
    @Override
    public Object getItem(int position) {
        if (mSections != null && mSections.containsKey(position)) {
            return mSections.get(position);
        }
        return super.getItem(getRealItemPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (mSections != null && mSections.containsKey(position)) {
            return AdapterView.INVALID_ROW_ID;
        }
        return super.getItemId(getRealItemPosition(position));
    }

    /**
     * The cursor position of the row at a list position: the position less the separators at or
     * before it. A separator has no row of its own.
     */
    public int getRealItemPosition(int position) {
        if (mSections == null) {
            return position;
        }
        return position - mSections.headMap(position + 1).size();
    }

    /**
     * Like getRealItemPosition, but a separator gives the first row of its section, which is
     * what a SectionIndexer needs.
     */
    public int getRealItemPositionForIndexer(int position) {
        if (mSections == null) {
            return position;
        }
        return position - mSections.headMap(position).size();
    }

    /** The list position of the row at a cursor position. */
    public int getFakeItemPosition(int cursorPosition) {
        int position = cursorPosition;
        if (mSections != null) {
            for (Integer sectionPosition : mSections.keySet()) {
                if (sectionPosition <= position) {
                    position++;
                } else {
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (isSection(position)) {
            Object item = mSections.get(position);
            View v = convertView != null ? convertView : newSeparatorView(mContext, item, parent);
            bindSeparatorView(v, mContext, item);
            return v;
        }

        int realPosition = getRealItemPosition(position);
        if (!mCursor.moveToPosition(realPosition)) {
            throw new IllegalStateException("couldn't move cursor to position " + realPosition);
        }
        View v = convertView != null ? convertView : newView(mContext, mCursor, parent, position);
        // newView may have asked for view types, which some adapters read from the cursor
        mCursor.moveToPosition(realPosition);
        bindView(v, mContext, mCursor);
        return v;
    }
}
