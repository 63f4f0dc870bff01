// Stand-in for SlideExpandableListView's adapter: the toggle and the expandable view are the row's expandable_toggle_button and expandable.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {

    public SlideExpandableListAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    @Override
    protected View getExpandToggleButton(View parent) {
        return parent.findViewById(idOf(parent, "expandable_toggle_button"));
    }

    @Override
    protected View getExpandableView(View parent) {
        return parent.findViewById(idOf(parent, "expandable"));
    }

    private static int idOf(View parent, String name) {
        return parent.getResources().getIdentifier(name, "id", parent.getContext().getPackageName());
    }
}
