// Stand-in for SlideExpandableListView (not served): wraps a list adapter so that a row's toggle opens or closes its expandable view, one row at a time.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class AbstractSlideExpandableListAdapter extends BaseAdapter {

    public interface OnItemExpandCollapseListener {
        void onExpand(View itemView, int position);

        void onCollapse(View itemView, int position);
    }

    private final ListAdapter wrapped;
    private OnItemExpandCollapseListener listener;
    private int openPosition = -1;
    private View openItemView;

    protected AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    protected abstract View getExpandToggleButton(View parent);

    protected abstract View getExpandableView(View parent);

    public void setItemExpandCollapseListener(OnItemExpandCollapseListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView = wrapped.getView(position, convertView, parent);
        final View expandable = getExpandableView(itemView);
        expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        if (position == openPosition) {
            openItemView = itemView;
        }
        // The library animates the expandable view sliding open or shut; this stub only switches
        // its visibility between VISIBLE and GONE at once, with no animation.
        getExpandToggleButton(itemView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wasOpen = openPosition == position;
                if (openPosition != -1 && openItemView != null) {
                    getExpandableView(openItemView).setVisibility(View.GONE);
                    int closed = openPosition;
                    openPosition = -1;
                    if (listener != null) {
                        listener.onCollapse(openItemView, closed);
                    }
                }
                if (!wasOpen) {
                    expandable.setVisibility(View.VISIBLE);
                    openPosition = position;
                    openItemView = itemView;
                    if (listener != null) {
                        listener.onExpand(itemView, position);
                    }
                }
            }
        });
        return itemView;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }
}
