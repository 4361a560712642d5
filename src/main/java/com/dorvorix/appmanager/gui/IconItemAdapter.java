package com.dorvorix.appmanager.gui;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.u;
import androidx.core.i.s;
import androidx.core.i.w;

import com.felixheller.sharedprefseditor.R;
import com.mikepenz.fastadapter.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordering comes from the sorter passed in here.
 */
public class IconItemAdapter extends com.mikepenz.fastadapter.r.a_2<IconItemAdapter.ExpandableItem> {
    public IconItemAdapter(n<ExpandableItem> itemSorter) {
        super(itemSorter);
    }

    public static class ExpandableItem<T> extends com.mikepenz.fastadapter.expandable.b.a_2<ExpandableItem, ExpandableItem.ExpandableItemViewHolder, ExpandableItem> {
        /**
         * Returned by e(); stays 0 unless set.
         */
        public int layoutId;
        public ItemBindCallback bindCallback;
        public String title;
        public T value;
        public CharSequence description;

        public ExpandableItem(String title, String description, T value) {
            this.title = title;
            this.description = description;
            this.value = value;
        }

        @Override
        public int e() {
            return layoutId;
        }

        @Override
        public ExpandableItemViewHolder a(View v) {
            return new ExpandableItemViewHolder<>(v);
        }

        @Override
        public void a(ExpandableItemViewHolder holder, List<Object> payloads) {
            // Base binding runs first; then the holder fills the views.
            super.a(holder, payloads);
            holder.a(this, payloads);
        }

        @Override
        public void d(ExpandableItemViewHolder holder) {
            super.d(holder);
            holder.d(this);
        }

        @Override
        public int b() {
            return -1;
        }

        public interface ItemBindCallback {
            void onBind(ExpandableItemViewHolder holder, ExpandableItem item);
        }

        public static class ExpandableItemViewHolder<T extends ExpandableItem> extends com.mikepenz.fastadapter.b_2.e<T> {
            public TextView titleView;
            public TextView descriptionView;

            public ExpandableItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                descriptionView = (TextView) itemView.findViewById(R.id.description);
            }

            @Override
            public void a(T item, List<Object> payloads) {
                // The item's root view is cast to FrameLayout, so item layouts need a FrameLayout
                // root. The foreground is rebuilt on every bind.
                int color = com.mikepenz.fastadapter.commons.a.a_2.a(androidx.core.a.a_2.a(a.getContext(), R.color.textColorPrimary), 60);
                ((FrameLayout) a).setForeground(com.mikepenz.fastadapter.commons.a.a_2.a(a.getContext(), color, 30, true));

                titleView.setText(item.title);
                descriptionView.setText(item.description);

                // Runs after title and description are set, so the callback can override them.
                if (item.bindCallback != null) item.bindCallback.onBind(this, item);
            }

            @Override
            public void d(T item) {
                // Cleared so a recycled holder shows no stale text.
                titleView.setText(null);
                descriptionView.setText(null);
            }
        }
    }

    public static class IconItem<T> extends ExpandableItem<T> {
        public Drawable icon;
        public String text;
        /**
         * LinkedHashMap keeps popup entries in the order they were added. Re-adding a title
         * replaces its action but keeps its original place.
         */
        public Map<String, ItemMenuAction> menuActions;

        public IconItem(String title, String description, Drawable icon, T value) {
            this(title, description, icon, null, value);
        }

        public IconItem(String title, String description, String iconText, T value) {
            this(title, description, null, iconText, value);
        }

        public IconItem(String title, String description, Drawable icon, String iconText, T value) {
            super(title, description, value);
            this.icon = icon;
            this.text = iconText;
            this.menuActions = new LinkedHashMap<>();
        }

        public IconItem(String title, String description) {
            // No icon, icon text or value.
            this(title, description, null, null, null);
        }

        /**
         * Returns this so calls can be chained.
         */
        public IconItem addMenuAction(String title, ItemMenuAction action) {
            menuActions.put(title, action);
            return this;
        }

        @Override
        public int b() {
            return R.layout.icon_list_item;
        }

        @Override
        public IconItemViewHolder a(View v) {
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
            public void a(IconItem item, List<Object> payloads) {
                super.a(item, payloads);

                iconView.setImageDrawable(item.icon);
                textView.setText(item.text);

                // The icon container is hidden only when both icon and text are null. d() makes it
                // visible again, because holders are reused.
                if (item.icon == null && item.text == null) {
                    ((RelativeLayout) iconView.getParent()).setVisibility(View.GONE);
                }

                // Sub-items take precedence: an item with children never shows its menu actions.
                if (item.i() != null && item.i().size() > 0) {
                    actionsView.setVisibility(View.VISIBLE);
                    actionsView.setImageResource(R.drawable.ic_action_expand);
                    // Rotation is 180 when a() is true, otherwise 0.
                    actionsView.setRotation(item.a() ? 180 : 0);
                    item.a((v, adapter, item2, position) -> {
                        w propertyVector = s.a(actionsView);
                        propertyVector.b(180);
                        propertyVector.c();
                        return false;
                    });
                } else if (!item.menuActions.isEmpty()) {
                    // The popup is rebuilt on every bind. Item ids run 0, 1, 2… in map order.
                    u popupMenu = new u(a.getContext(), actionsView);
                    int i = 0;
                    for (Map.Entry<String, ItemMenuAction> action : ((Map<String, ItemMenuAction>)item.menuActions).entrySet()) {
                        MenuItem menuItem = popupMenu.a().add(0, i++, 0, action.getKey());
                        menuItem.setOnMenuItemClickListener(menuItem1 -> {
                            // The action receives the row's root view and the bound item.
                            action.getValue().onAction(a, item);
                            return true;
                        });
                    }
                    actionsView.setVisibility(View.VISIBLE);
                    actionsView.setOnClickListener((View.OnClickListener) v -> popupMenu.b());
                    actionsView.setImageResource(R.drawable.ic_menu_overflow);
                }
            }

            @Override
            public void d(IconItem item) {
                super.d(item);
                textView.setText(null);
                iconView.setImageDrawable(null);
                // Cleared and hidden so a recycled holder whose new item has no actions shows no
                // button.
                actionsView.setOnClickListener(null);
                actionsView.setVisibility(View.GONE);
                ((RelativeLayout) iconView.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    public interface ItemMenuAction {
        void onAction(View v, ExpandableItem item);
    }
}
