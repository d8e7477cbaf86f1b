package com.tallevex.carmen.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that uses a {@link Cursor} as its data source. Rows are bound through
 * {@link #onBindViewHolder(VH, Cursor)}.
 * <p/>
 * Note: This {@link RecyclerView.Adapter} uses a trick to get an additional view at the end:
 * <code>
 * public int getItemCount() {
 * return cursor.getCount() + 1;
 * }
 * <p/>
 * and in your binding fill onCreateViewHolder like this:
 * <p/>
 * public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
 * // create a new view
 * View v;
 * if (viewType == VIEW_TYPE_TRANSACTION) {
 * v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message, parent, false);
 * } else {
 * v = LayoutInflater.from(parent.getContext()).inflate(R.layout.last_message, parent, false);
 * }
 * return new MessagesSimpleCursorAdapter.MyViewHolder(v);
 * }
 * </code>
 * The footer row gets view type 1 (see {@link #getItemViewType(int)}).
 */
public abstract class BaseAbstractRecycleCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.CursorFilterClient {
    /**
     * The cursor, must contain a row-field named the same as the constant {@code _id} from {@link android.provider.BaseColumns}
     */
    protected Cursor mCursor;
    /**
     * False when there is no cursor or the cursor was invalidated. getItemCount is then 0, so no
     * footer is shown either.
     */
    protected boolean mDataValid;
    /**
     * index of the {@code _id} column, -1 without a cursor
     */
    protected int mRowIDColumn;
    /**
     * observes content changes of the cursor
     */
    protected ChangeObserver mChangeObserver;
    /**
     * observes data set changes and invalidation of the cursor
     */
    protected DataSetObserver mDataSetObserver;
    protected CursorFilter mCursorFilter;
    protected FilterQueryProvider mFilterQueryProvider;

    /**
     * Constructor that registers observers on the cursor.
     *
     * @param context The context in which to inflate views created by this adapter
     * @param c       The query cursor.
     */
    public BaseAbstractRecycleCursorAdapter(Context context, Cursor c) {
        // Flag 2 is passed so the change and data-set observers are registered.
        this(context, c, 2);
    }

    /**
     * Constructor.
     *
     * @param context        The context in which to inflate views created by this adapter
     * @param c              The query cursor
     * @param autoRequeryNot Flags; when bit 2 is set, observers are registered on the cursor
     */
    public BaseAbstractRecycleCursorAdapter(Context context, Cursor c, int autoRequeryNot) {
        init(context, c, autoRequeryNot);
    }

    /**
     * The cursor must have an _id column; getColumnIndexOrThrow throws otherwise. Observers are
     * created only when bit 2 of flags is set.
     */
    void init(Context context, Cursor c, int flags) {
        final boolean cursorPresent = c != null;
        mCursor = c;
        mDataValid = cursorPresent;
        mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        if ((flags & 2) == 2) {
            mChangeObserver = new BaseAbstractRecycleCursorAdapter.ChangeObserver();
            mDataSetObserver = new BaseAbstractRecycleCursorAdapter.MyDataSetObserver();
        } else {
            mChangeObserver = null;
            mDataSetObserver = null;
        }

        if (cursorPresent) {
            if (mChangeObserver != null) c.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null) c.registerDataSetObserver(mDataSetObserver);
        }
        // Stable ids rely on getItemId returning the _id column; the footer and invalid positions
        // all report 0.
        this.setHasStableIds(true);
    }

    /**
     * Returns the cursor.
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * @return amount of data elements rows, + 1 for the footer
     */
    @Override
    public int getItemCount() {
        // For example, a cursor with 5 rows gives 6 items, and position 5 is the footer.
        if (mDataValid && mCursor != null) {
            return mCursor.getCount() + 1;
        } else {
            return 0;
        }
    }

    /**
     * @return the cursor moved to the position, or null for the footer or without valid data
     */
    public Object getItem(int position) {
        // The returned object is the shared cursor itself. Read it before anything else moves it.
        if (mDataValid && mCursor != null) {
            if (position >= mCursor.getCount()) {
                return null;
            }
            mCursor.moveToPosition(position);
            return mCursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.getCount() > position && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Footer rows go to onBindFooterViewHolder and never touch the cursor, whose positions end
        // one before the footer.
        if (isFooterViewHolder(holder)) {
            onBindFooterViewHolder(holder, position);
        } else {
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            onBindViewHolder(holder, mCursor);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the cursor count get type 1. Every data row keeps the default type.
        if (mDataValid && mCursor != null && mCursor.getCount() <= position) {
            return 1; //VIEW_TYPE_FOOTER;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Called from {@link ChangeObserver#onChange}; override to react to content changes of the cursor.
     */
    protected void onContentChanged() {
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor The new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        // Nothing is closed when the same cursor is passed again, because swapCursor returns null
        // for it.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor changes nothing: there is no re-registration and no notify.
        if (newCursor == mCursor) return null;
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mChangeObserver != null) oldCursor.unregisterContentObserver(mChangeObserver);
            if (mDataSetObserver != null) oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mChangeObserver != null) newCursor.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null) newCursor.registerDataSetObserver(mDataSetObserver);
            // The replacement cursor must also have an _id column.
            mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mRowIDColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * Converts the cursor into a CharSequence. Subclasses should override this
     * method to convert their results. The default implementation returns an
     * empty String for null values or the default String representation of
     * the value.
     *
     * @param cursor the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Runs a query with the specified constraint. This query is requested
     * by the filter attached to this adapter.
     * <p/>
     * The query is provided by a
     * {@link FilterQueryProvider}.
     * If no provider is specified, the current cursor is not filtered and returned.
     *
     * @param constraint the constraint with which the query must be filtered
     * @return a Cursor representing the results of the new query
     * @see #getFilter()
     * @see FilterQueryProvider#runQuery(CharSequence)
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Without a provider, filtering returns the current cursor unfiltered.
        if (mFilterQueryProvider != null) {
            return mFilterQueryProvider.runQuery(constraint);
        }
        return mCursor;
    }

    @Override
    public Filter getFilter() {
        // A single filter is created lazily and reused.
        if (mCursorFilter == null) {
            mCursorFilter = new CursorFilter(this);
        }
        return mCursorFilter;
    }
    /**
     * Check if this is a footer view. If you return true for a position, you MUST make sure that the {@link #onBindViewHolder(RecyclerView.ViewHolder, Cursor)}
     * does not try to access the cursor for this position.
     *
     * @param holder The ViewHolder at position
     * @return true if this ViewHolder is the footer ViewHolder
     */
    public abstract boolean isFooterViewHolder(VH holder);

    /**
     * Receives the footer's adapter position; the cursor is not moved for it.
     */
    public abstract void onBindFooterViewHolder(VH holder, int position);

    /**
     * @param holder Holder to populate with data of one line
     * @param cursor Cursor, guaranteed to be not null and pointing at the right position
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    /**
     * Forwards content changes of the cursor to {@link #onContentChanged()}.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // The Handler binds to the looper of the constructing thread, so the adapter must be
            // built on a thread with a Looper. Change callbacks are delivered there.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made through this same observer are reported too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * Sets {@link #mDataValid} to true when the cursor's data has changed and to false when it gets invalidated.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The cursor has new data again, so the rows become bindable.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // After invalidation the list reports no items until the data changes or another
            // cursor is swapped in.
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

}
