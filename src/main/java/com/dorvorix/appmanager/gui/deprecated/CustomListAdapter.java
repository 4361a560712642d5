package com.dorvorix.appmanager.gui.deprecated;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.felixheller.sharedprefseditor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter that mixes group rows and child rows. items holds the full list, while the inherited
 * ArrayAdapter list holds only the rows currently shown, rebuilt on every filter pass.
 */
public class CustomListAdapter extends ArrayAdapter implements Filterable {
    private List<ListItem> items;
    private Filter filter;
    private CharSequence constraint;

    protected CustomListAdapter(Context context, List<ListItem> items){
        super(context,0);
        this.items = items;
    }

    @Override
    public void add(Object object) {
        addItem((ListItem) object);
    }

    /**
     * Removes the item from both the shown list and the full list. Removing a group also removes
     * every child in it from both, followed by a single notifyDataSetChanged.
     */
    public void remove(ListItem item) {
        super.remove(item);

        items.remove(item);
        if(item instanceof GroupItem) {
            GroupItem g = (GroupItem) item;
            for(ChildItem c : g.children) {
                super.remove(c);
                items.remove(c);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        remove((ListItem) object);
    }

    /**
     * Always throws, and add() routes here, so rows cannot be added through the adapter itself.
     */
    public void addItem(ListItem item) {
        throw new NoSuchMethodError("Method (at least currently) unsupported. Please manage the list items by directly modifying the list you passed via the constructor.");
    }

    /**
     * An item in the list that binds its own view.
     */
    public interface ListItem {
        View getView(View convertView, ViewGroup parent);
    }

    /**
     * An item representing a group.
     */
    public static class GroupItem implements ListItem {
        /**
         * children items in this group
         */
        public List<ChildItem> children;
        /**
         * Toggled by expandGroup/collapseGroup; selects the icon of the group.
         */
        public boolean expanded;
        /**
         * The title
         */
        public CharSequence title;
        /**
         * The description
         */
        public CharSequence description;

        /**
         * Number of child items that match the current filter.
         */
        private int matchCount;

        /**
         * Shows the match count after the title, e.g. "Apps (3)" when three children match.
         * matchCount only changes in publishResults, so it reads 0 until the first filter pass.
         */
        @Override
        public View getView(View view, ViewGroup parent) {

            //set title and description
            //title has to contain the match count.
            TextView title = view.findViewById(R.id.title);
            title.setText(this.title+" ("+matchCount+")");
            TextView description = view.findViewById(R.id.description);
            description.setText(this.description);

            //set appropriate icon for group
            ImageView expand = view.findViewById(R.id.btnExpand);
            expand.setImageResource(expanded? R.drawable.ic_action_expand:R.drawable.ic_action_collapse);
            return view;
        }

        /**
         * Updates the match count for this group, based on the current filter.
         * @param filter the filter string.
         */
        public void updateMatchCount(CharSequence filter){
            // A null filter counts every child. Otherwise only children whose label or subtitle
            // contains the filter are counted.
            if(filter == null)
                matchCount = children.size();
            else{
                matchCount = 0;
                for(ChildItem item : children)
                    if(item.matches(filter))
                        ++matchCount;
            }
        }
    }

    /**
     * An item representing a normal item in the list. Can be grouped.
     */
    public static class ChildItem<T> implements ListItem {
        /**
         * String used for the name or label or title of this item.
         */
        public String label;
        /**
         * String used for the subtitle or description of this item.
         */
        public CharSequence subtitle;
        /**
         * Set by expandGroup/collapseGroup; grouped items are shown only with this flag set.
         */
        public boolean expanded;
        /**
         * Whether this item is grouped.
         */
        public boolean grouped;
        /**
         * Icon for this item.
         */
        public Drawable icon;
        /**
         * Text to be drawn over the icon.
         */
        public String iconText;
        /**
         * Advanced ViewBinder.
         */
        public ViewBinder binder;
        /**
         * A Map of menu actions from action title to listener.
         */
        protected Map<String,ActionListener> menuActions;

        /**
         * Convenience Interface for receiving action events from the popup menu.
         */
        public interface ActionListener {
            /**
             * Called when an action is done by the user.
             * @param view the view that was affected.
             * @param item the ChildItem that was affected.
             */
            public void onAction(View view, ChildItem item);
        }

        /**
         * An additional way to customize all elements of an item.
         */
        public interface ViewBinder {
            /**
             * Called before the default view-binding is applied.
             * @param view the inflated view.
             * @param parent the parent view.
             */
            public void bind(View view, ViewGroup parent);
        }

        /**
         * The binder runs first, so the default binding below overwrites any of these views it has
         * set.
         */
        @Override
        public View getView(View view, ViewGroup parent) {
            if(binder != null)
                binder.bind(view,parent);
            //set title, label and subtitle
            ImageView imageView = view.findViewById(R.id.icon);
            imageView.setImageDrawable(icon);
            TextView title = view.findViewById(R.id.textIcon);
            title.setText(iconText);
            title = view.findViewById(R.id.title);
            title.setText(label);
            TextView description = view.findViewById(R.id.description);
            description.setText(subtitle);

            ImageView btnActions = view.findViewById(R.id.btnActions);
            // menuActions must not be null, or this throws. The popup is rebuilt on every bind,
            // and its item ids 0, 1, 2… follow the map's iteration order.
            if(!menuActions.isEmpty()) {
                final PopupMenu popupMenu = new PopupMenu(view.getContext(), btnActions);

                //create dynamic popup menu
                int i = 0;
                for (Map.Entry<String,ActionListener> entry : menuActions.entrySet()){
                    final Map.Entry<String, ActionListener> finalEntry = entry;
                    popupMenu.getMenu().add(0, i++, 0, entry.getKey()).setOnMenuItemClickListener(item -> {
                        finalEntry.getValue().onAction(view, this);
                        return true;
                    });
                }

                btnActions.setVisibility(View.VISIBLE);
                btnActions.setOnClickListener(v -> popupMenu.show());
            }else
                btnActions.setVisibility(View.GONE);

            return view;
        }

        /**
         * Checks whether this view matches to the given filter.
         * @param filter the filter in lowercase.
         * @return true when matched, false otherwise.
         */
        public boolean matches(CharSequence filter){
            // Only label and subtitle are lowercased, so the filter must already be lowercase:
            // "App" never matches "my app". A null filter matches everything, and a null label or
            // subtitle throws.
            return filter == null || label.toLowerCase().contains(filter) || subtitle.toString().toLowerCase().contains(filter);
        }
    }

    /**
     * The filter is created once and reused. Group rows are always kept, even with no matching
     * children. A child row is dropped when it fails the pattern, or when it is grouped and its
     * expanded flag is unset.
     */
    @Override
    public Filter getFilter() {
        if(filter == null)
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // The raw constraint is kept so applyFilter can repeat the last search and
                    // publishResults can refresh the group counts.
                    constraint = charSequence;
                    FilterResults result = new FilterResults();
                    //only if pattern isn't null, we should actually filter
                    String pattern = charSequence == null? null : charSequence.toString().toLowerCase();

                    ArrayList<ListItem> values = new ArrayList<>();
                    for (ListItem item : items) {
                        if (item instanceof GroupItem)
                            values.add(item);
                        else{
                            //child item: shown when it matches the filter and is not hidden by its group
                            boolean match = pattern == null || ((ChildItem)item).matches(pattern);
                            boolean isShown = !((ChildItem)item).grouped || ((ChildItem)item).expanded;
                            if(match && isShown)
                                values.add(item);
                        }
                    }

                    result.values = values;
                    result.count = values.size();
                    return result;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The results are appended through CustomListAdapter.super.add, because this
                    // class's add() always throws.
                    clear(); //clear inherited list, because they are filtered already.

                    if(filterResults != null && filterResults.values != null) {
                        for (int i = 0; i < ((List) filterResults.values).size(); i++) {
                            ListItem item = (ListItem) ((List) filterResults.values).get(i);
                            CustomListAdapter.super.add(item);

                            // The count uses the same lowercased pattern as the filtering.
                            if (item instanceof GroupItem) {//update the match count to fit to current filter
                                ((GroupItem) item).updateMatchCount(constraint == null ? null : constraint.toString().toLowerCase());
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            };
        return filter;
    }

    /**
     * Must stay in step with getItemViewType: 0 for groups, 1 for children, so a recycled view
     * always comes from the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof GroupItem? 0:1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled; recycled views already have the right
        // layout for their type.
        if(convertView == null) {
            switch (getItemViewType(position)) {
                case 0:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_group, parent, false);
                    break;
                case 1:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.icon_list_item, parent, false);
                    break;
            }
        }
        return ((ListItem) getItem(position)).getView(convertView, parent);
    }

    /**
     * Re-runs the last constraint, e.g. after a group toggles. Filter.filter works asynchronously,
     * so the shown rows update later.
     */
    public void applyFilter(){
        getFilter().filter(constraint);
    }

    /**
     * Expands a group
     * @param item the group to expand
     */
    public void expandGroup(GroupItem item){
        // On the group, the flag only picks the icon. On its children it is what the filter uses
        // to show grouped rows.
        item.expanded = true;
        //the filter function shows grouped children that have this flag set.
        for(ChildItem c : item.children)
                c.expanded = true;

        //apply the filter again to update the shown items.
        applyFilter();
    }

    /**
     * Collapses a group.
     * @param item the group to collapse
     */
    public void collapseGroup(GroupItem item){
        // Clearing the flag hides the grouped children again.
        item.expanded = false;
        for(ChildItem c : item.children)
                c.expanded = false;
        //apply the filter again to update the shown items.
        applyFilter();
    }

}
