// Stand-in for SlideExpandableListView's list: wraps its adapter for sliding rows and reports clicks on chosen views of a row.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * This stub extends ListView and wraps the adapter itself, whereas the library's
 * ActionSlideExpandableListView extends its SlideExpandableListView.
 */
public class ActionSlideExpandableListView extends ListView {

    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    private OnActionClickListener listener;
    private int[] buttonIds;

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.listener = listener;
        this.buttonIds = buttonIds;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SlideExpandableListAdapter(adapter) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View itemView = super.getView(position, convertView, parent);
                if (buttonIds != null) {
                    for (int id : buttonIds) {
                        View button = itemView.findViewById(id);
                        if (button != null) {
                            button.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onClick(itemView, v, position);
                                    }
                                }
                            });
                        }
                    }
                }
                return itemView;
            }
        });
    }
}
