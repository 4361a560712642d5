/*
 * Item types and view holders for the FastAdapter lists. IconItemAdapter is an ItemAdapter that
 * keeps its items in an IItemList the caller supplies, such as a sorter. ExpandableItem carries a
 * title, a description, a generic value and optional sub-items; its holder writes title and
 * description into R.id.title and R.id.description, then calls an optional ItemBindCallback.
 * IconItem adds an icon or icon text and named ItemMenuActions. Its holder shows either an expand
 * arrow that rotates on click, when the item has sub-items, or an overflow popup menu built from
 * those actions, and unbindView clears what bindView set because holders are reused.
 */
package com.dorvorix.appmanager.gui;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.felixheller.sharedprefseditor.R;
import com.mikepenz.fastadapter.IItemList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IconItemAdapter extends com.mikepenz.fastadapter.adapters.ItemAdapter<IconItemAdapter.ExpandableItem> {
    public IconItemAdapter(IItemList<ExpandableItem> itemSorter) {
        super(itemSorter);
    }

    /**
     * Base item type. getLayoutRes returns -1, so subclasses such as IconItem supply the real
     * layout.
     */
    public static class ExpandableItem<T> extends com.mikepenz.fastadapter.expandable.items.AbstractExpandableItem<ExpandableItem, ExpandableItem.ExpandableItemViewHolder, ExpandableItem> {
        /**
         * Returned by getType(); stays 0 unless set.
         */
        public int layoutId;
        /**
         * Called at the end of the base bind, after title and description are set, so it can
         * override them.
         */
        public ItemBindCallback bindCallback;
        public String title;
        /**
         * A payload for the caller; neither holder displays it.
         */
        public T value;
        public CharSequence description;

        public ExpandableItem(String title, String description, T value) {
            this.title = title;
            this.description = description;
            this.value = value;
        }

        @Override
        public int getType() {
            return layoutId;
        }

        @Override
        public ExpandableItemViewHolder getViewHolder(View v) {
            return new ExpandableItemViewHolder<>(v);
        }

        @Override
        public void bindView(ExpandableItemViewHolder holder, List<Object> payloads) {
            // The superclass bind runs first, and then the holder fills the views.
            super.bindView(holder, payloads);
            holder.bindView(this, payloads);
        }

        @Override
        public void unbindView(ExpandableItemViewHolder holder) {
            super.unbindView(holder);
            holder.unbindView(this);
        }

        @Override
        public int getLayoutRes() {
            return -1;
        }

        public List<ExpandableItem> getChildren() {
            return getSubItems();
        }

        /**
         * The identifier, which the lists hand out in display order.
         */
        public long getSize() {
            return getIdentifier();
        }

        public void setExpanded(boolean expanded) {
            withIsExpanded(expanded);
        }

        public void setId(long id) {
            withIdentifier(id);
        }

        public void setChildren(List<? extends ExpandableItem> children) {
            // The list is handed to withSubItems as it is, through an unchecked cast.
            withSubItems((List<ExpandableItem>) children);
        }

        public interface ItemBindCallback {
            void onBind(ExpandableItemViewHolder holder, ExpandableItem item);
        }

        /**
         * The item's root view must be a FrameLayout, because bindView sets its foreground.
         */
        public static class ExpandableItemViewHolder<T extends ExpandableItem> extends com.mikepenz.fastadapter.FastAdapter.ViewHolder<T> {
            public TextView titleView;
            public TextView descriptionView;

            public ExpandableItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                descriptionView = (TextView) itemView.findViewById(R.id.description);
            }

            @Override
            public void bindView(T item, List<Object> payloads) {
                // The pressed and selected foreground is the primary text color with alpha 60, and
                // it is rebuilt on every bind.
                int color = com.mikepenz.fastadapter.commons.utils.FastAdapterUIUtils.adjustAlpha(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.textColorPrimary), 60);
                ((FrameLayout) itemView).setForeground(com.mikepenz.fastadapter.commons.utils.FastAdapterUIUtils.getSelectablePressedBackground(itemView.getContext(), color, 30, true));

                titleView.setText(item.title);
                descriptionView.setText(item.description);

                if (item.bindCallback != null) item.bindCallback.onBind(this, item);
            }

            @Override
            public void unbindView(T item) {
                // Clearing the text keeps a reused holder from showing the previous item.
                titleView.setText(null);
                descriptionView.setText(null);
            }
        }
    }

    public static class IconItem<T> extends ExpandableItem<T> {
        public Drawable icon;
        public String text;
        /**
         * A LinkedHashMap, so the popup lists actions in the order they were first added; adding a
         * title again replaces its action but keeps its place.
         */
        public Map<String, ItemMenuAction> menuActions;

        public IconItem(String title, String description, Drawable icon, T value) {
            this(title, description, icon, null, value);
        }

        public IconItem(String title, String description, String iconText, T value) {
            this(title, description, null, iconText, value);
        }

        /**
         * Either icon or iconText may be null; when both are null, the bound row hides its icon
         * area.
         */
        public IconItem(String title, String description, Drawable icon, String iconText, T value) {
            super(title, description, value);
            this.icon = icon;
            this.text = iconText;
            this.menuActions = new LinkedHashMap<>();
        }

        public IconItem(String title, String description) {
            this(title, description, null, null, null);
        }

        /**
         * Returns this so that calls can be chained.
         */
        public IconItem addMenuAction(String title, ItemMenuAction action) {
            menuActions.put(title, action);
            return this;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.icon_list_item;
        }

        @Override
        public IconItemViewHolder getViewHolder(View v) {
            return new IconItemViewHolder(v);
        }

        public static class IconItemViewHolder extends ExpandableItemViewHolder<IconItem> {
            public TextView textView;
            public ImageView iconView;
            public ImageView actionsView;

            public IconItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textIcon);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                actionsView = (ImageView) itemView.findViewById(R.id.btnActions);
            }

            @Override
            public void bindView(IconItem item, List<Object> payloads) {
                // The base bind runs first, so bindCallback runs before the icon and actions are
                // set.
                super.bindView(item, payloads);

                iconView.setImageDrawable(item.icon);
                textView.setText(item.text);

                // The icon container is hidden only when both icon and text are null. unbindView() makes it
                // visible again, because holders are reused.
                if (item.icon == null && item.text == null) {
                    ((RelativeLayout) iconView.getParent()).setVisibility(View.GONE);
                }

                // Sub-items take precedence, so an item with children shows the expand arrow and
                // never its menu actions. With neither, bindView does not touch the visibility of
                // actionsView.
                if (item.getSubItems() != null && item.getSubItems().size() > 0) {
                    actionsView.setVisibility(View.VISIBLE);
                    actionsView.setImageResource(R.drawable.ic_action_expand);
                    // Rotation is 180 when isExpanded() is true, otherwise 0.
                    actionsView.setRotation(item.isExpanded() ? 180 : 0);
                    // The listener is set again on every bind and returns false, so the click is
                    // not consumed and other click handling still runs.
                    item.withOnItemClickListener((v, adapter, clickedItem, position) -> {
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(actionsView);
                        // The click comes before the toggle, so an expanded item turns back to 0.
                        animator.rotation(item.isExpanded() ? 0 : 180);
                        animator.start();
                        return false;
                    });
                } else if (!item.menuActions.isEmpty()) {
                    // A new PopupMenu anchored to actionsView is built on every bind.
                    PopupMenu popupMenu = new PopupMenu(itemView.getContext(), actionsView);
                    int i = 0;
                    for (Map.Entry<String, ItemMenuAction> action : ((Map<String, ItemMenuAction>)item.menuActions).entrySet()) {
                        // Menu ids count up from 0 in map order; the click handler uses the
                        // captured entry, not the id.
                        MenuItem menuItem = popupMenu.getMenu().add(0, i++, 0, action.getKey());
                        menuItem.setOnMenuItemClickListener(clicked -> {
                            action.getValue().onAction(itemView, item);
                            // Returning true marks the menu click as handled.
                            return true;
                        });
                    }
                    actionsView.setVisibility(View.VISIBLE);
                    actionsView.setOnClickListener(v -> popupMenu.show());
                    actionsView.setImageResource(R.drawable.ic_menu_overflow);
                }
            }

            @Override
            public void unbindView(IconItem item) {
                super.unbindView(item);
                textView.setText(null);
                iconView.setImageDrawable(null);
                // Dropping the popup listener and hiding the button means a reused holder starts
                // with no actions.
                actionsView.setOnClickListener(null);
                actionsView.setVisibility(View.GONE);
                ((RelativeLayout) iconView.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the row view and the item when a popup entry is chosen.
     */
    public interface ItemMenuAction {
        void onAction(View v, ExpandableItem item);
    }
}
