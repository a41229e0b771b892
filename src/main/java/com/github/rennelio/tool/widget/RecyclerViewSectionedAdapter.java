/*
 * Flattens sectioned data into one RecyclerView position list, where each section contributes an
 * optional header, its items, and an optional footer. init precomputes two parallel arrays indexed
 * by adapter position, holding the section and the index within that section (negative markers for
 * header and footer). Lookups, binding and view-type dispatch all read these arrays. Subclasses
 * supply the counts through the abstract methods. The arrays are rebuilt only when the observer
 * registered on attach sees a notification, so data changes must be followed by a notify call.
 * Headers and footers span the full width in grid and staggered-grid layouts.
 */
package com.github.rennelio.tool.widget;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * This adapter provides full featured support for section headers and footers independent of the
 * layout manager.
 */
public abstract class RecyclerViewSectionedAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    // ==========
    // Final constants
    // ==========
    protected static final int VIEW_TYPE_HEADER = -1;
    /**
     * Negative so they can never collide with item indices, which are always ≥ 0. The header and
     * footer values double as the default view types.
     */
    protected static final int VIEW_TYPE_FOOTER = -2;
    protected static final int VIEW_TYPE_ITEM = -3;

    // ==========
    // Fields
    // ==========
    private int[] mSectionForPosition; // Key is: position. Value is: section.
    /**
     * Same length as mSectionForPosition; holds VIEW_TYPE_HEADER or VIEW_TYPE_FOOTER for those
     * rows.
     */
    private int[] mIndexWithinSection; // Key is: position. Value is: index within section, or header/footer marker.
    private int mCount = 0;
    private boolean mInit = false;

    private SectionedAdapterDataObserver mDataObserver;


    // ==========
    // Methods
    // ==========
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // init must run before the span lookup is installed, because the lookup reads
        // mIndexWithinSection.
        super.onAttachedToRecyclerView(recyclerView);
        init();
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Negative marker means header or footer, which takes every span. With a span
                    // count of 3, headers get 3 and items get 1.
                    return mIndexWithinSection[position] < 0 ? gridManager.getSpanCount() : 1;
                }
            });
        }
        if (mDataObserver == null) {
            mDataObserver = new SectionedAdapterDataObserver(this);
        }
        // Registered on each attach and unregistered on detach; the single observer instance is
        // reused.
        registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Staggered-grid counterpart of the span lookup: header and footer views are laid out
        // across all columns.
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(
                    mIndexWithinSection[holder.getLayoutPosition()] < 0);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mDataObserver != null) {
            unregisterAdapterDataObserver(mDataObserver);
        }
    }

    /**
     * Two passes over the sections: first count positions so the arrays can be sized, then fill
     * them in order. Example: section 0 with 2 items, a header and a footer, and section 1 with 0
     * items, a header and no footer. This gives mCount = 5, sections [0,0,0,0,1] and indices
     * [-1,0,1,-2,-1].
     */
    private void init() {
        if (mInit) {
            return;
        }

        mCount = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            mCount += (hasHeaderInSection(i) ? 1 : 0) +
                    getItemCountInSection(i) +
                    (hasFooterInSection(i) ? 1 : 0);
        }

        mSectionForPosition = new int[mCount];
        mIndexWithinSection = new int[mCount];

        int counter = 0;
        sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            if (hasHeaderInSection(i)) {
                setPrecomputedItem(counter++, i, VIEW_TYPE_HEADER);
            }
            int itemCount = getItemCountInSection(i);
            for (int j = 0; j < itemCount; j++) {
                setPrecomputedItem(counter++, i, j);
            }
            if (hasFooterInSection(i)) {
                setPrecomputedItem(counter++, i, VIEW_TYPE_FOOTER);
            }
        }

        // Set last, so a failure part-way leaves the adapter marked for rebuilding.
        mInit = true;
    }

    private void setPrecomputedItem(int counter, int sectionIndex, int itemIndex) {
        mSectionForPosition[counter] = sectionIndex;
        mIndexWithinSection[counter] = itemIndex;
    }

    /**
     * Calling init here ensures the arrays exist before RecyclerView reads any position; it
     * returns at once when already built.
     */
    @Override
    public final int getItemCount() {
        init();
        return mCount;
    }

    // ==========
    // Custom Methods
    // ==========
    public boolean isSectionHeader(int position) {
        // Bounds-checked, so out-of-range positions give false. positionToSection and
        // positionToSectionIndex below are not checked and throw on such positions.
        return position >= 0 && position < mCount && mIndexWithinSection[position] == VIEW_TYPE_HEADER;
    }

    public boolean isSectionFooter(int position) {
        return position >= 0 && position < mCount && mIndexWithinSection[position] == VIEW_TYPE_FOOTER;
    }

    public int positionToSection(int position) {
        return mSectionForPosition[position];
    }

    public int positionToSectionIndex(int position) {
        return mIndexWithinSection[position];
    }

    // ==========
    // Final bind methods
    // ==========
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Dispatches on the stored marker: header, footer, or an item with its index inside the
        // section.
        int sectionIndex = mSectionForPosition[position];
        int sectionItemIndex = mIndexWithinSection[position];
        if (sectionItemIndex == VIEW_TYPE_HEADER) {
            onBindHeaderViewHolder(holder, position, sectionIndex);
            return;
        } else if (sectionItemIndex == VIEW_TYPE_FOOTER) {
            onBindFooterViewHolder(holder, position, sectionIndex);
            return;
        }
        onBindItemViewHolder(holder, position, sectionIndex, sectionItemIndex);
    }

    // ==========
    // Final view type methods
    // ==========
    @Override
    public final int getItemViewType(int index) {
        // Final, so subclasses choose view types through the header, footer and item hooks, which
        // receive the precomputed section data.
        int sectionIndex = mSectionForPosition[index];
        int sectionItemIndex = mIndexWithinSection[index];
        if (sectionItemIndex == VIEW_TYPE_HEADER) {
            return getHeaderViewType(index, sectionIndex);
        } else if (sectionItemIndex == VIEW_TYPE_FOOTER) {
            return getFooterViewType(index, sectionIndex);
        }
        return getItemViewType(index, sectionIndex, sectionItemIndex);
    }

    // ==========
    // Bind methods
    // ==========
    protected abstract void onBindHeaderViewHolder(VH holder, int position, int sectionIndex);

    /**
     * Optional to override; sections without footers never reach it.
     */
    protected void onBindFooterViewHolder(VH holder, int position, int sectionIndex) {
    }

    protected abstract void onBindItemViewHolder(VH holder, int position, int sectionIndex, int sectionItemIndex);

    // ==========
    // View type methods
    // ==========
    protected int getFooterViewType(int position, int sectionIndex) {
        // Defaults return the negative markers, so they cannot clash with any non-negative view
        // types a subclass returns for items.
        return VIEW_TYPE_FOOTER;
    }

    protected int getHeaderViewType(int position, int sectionIndex) {
        return VIEW_TYPE_HEADER;
    }

    /**
     * Default gives every item the same type; override to vary items by section or index.
     */
    public int getItemViewType(int position, int sectionIndex, int sectionItemIndex) {
        return VIEW_TYPE_ITEM;
    }

    // ==========
    // Additional methods
    // ==========
    protected abstract int getSectionCount();

    protected abstract int getItemCountInSection(int sectionIndex);

    protected abstract boolean hasFooterInSection(int sectionIndex);

    /**
     * Headers are on by default for every section; override to omit them.
     */
    protected boolean hasHeaderInSection(int sectionIndex) {
        return true;
    }

    /**
     * Ignores the affected range and rebuilds the whole position mapping on every kind of
     * notification.
     */
    private static class SectionedAdapterDataObserver extends RecyclerView.AdapterDataObserver {

        private final RecyclerViewSectionedAdapter<?> adapter;

        private SectionedAdapterDataObserver(RecyclerViewSectionedAdapter<?> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            // The flag must be cleared first, because init returns immediately while it is set.
            adapter.mInit = false;
            adapter.init();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            adapter.mInit = false;
            adapter.init();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            adapter.mInit = false;
            adapter.init();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            adapter.mInit = false;
            adapter.init();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            adapter.mInit = false;
            adapter.init();
        }
    }
}
