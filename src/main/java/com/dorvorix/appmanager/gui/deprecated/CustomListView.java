/*
 * A ListView that accepts only a CustomListAdapter. Tapping a group row toggles that group through
 * the adapter, which reruns its filter so the group's grouped children appear or vanish. Tapping a
 * child row goes to the caller's listener. A long press clicks the row's actions button.
 */
package com.dorvorix.appmanager.gui.deprecated;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.gui.deprecated.CustomListAdapter.ChildItem;
import com.dorvorix.appmanager.gui.deprecated.CustomListAdapter.GroupItem;
import com.dorvorix.appmanager.gui.deprecated.CustomListAdapter.ListItem;

public class CustomListView extends ListView{

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initLongClickListener();
    }

    private void initLongClickListener(){
        // Long-pressing a row with a btnActions view clicks it, which opens that row's popup menu.
        // Rows without that view return false, leaving the long press unhandled.
        super.setOnItemLongClickListener((parent, view, position, id) -> {
            View btnActions = view.findViewById(R.id.btnActions);
            if(btnActions != null) {
                btnActions.performClick();
                return true;
            }
            return false;
        });
    }

    public void setOnCustomListItemClickListener(final OnCustomItemClickListener listener){
        super.setOnItemClickListener((parent, view, position, id) -> {
            // Positions index the adapter's filtered list, not the list passed to the adapter.
            ListItem item = (ListItem) getAdapter().getItem(position);
            if(item instanceof GroupItem){
                GroupItem grp = (GroupItem) item;
                if(grp.expanded)
                    getAdapter().collapseGroup(grp);
                else
                    getAdapter().expandGroup(grp);
            }else if(item instanceof ChildItem){
                // The listener is used only for child rows, so it may be null if no child is ever
                // tapped.
                listener.onItemClick(parent,view, (ChildItem) item);
            }
        });
    }

    public interface OnCustomItemClickListener{
        void onItemClick(AdapterView<?> parent, View view, ChildItem child);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter also fails this check. The check lets getAdapter cast without testing.
        if(!(adapter instanceof CustomListAdapter))
            throw new IllegalArgumentException("Adapter has to be an instance of CustomListAdapter");
        super.setAdapter(adapter);
    }

    @Override
    public CustomListAdapter getAdapter() {
        return (CustomListAdapter) super.getAdapter();
    }
}
