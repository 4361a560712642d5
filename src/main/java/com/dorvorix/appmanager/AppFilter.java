/*
 * Decides which rows of the app list stay visible, with one filter per menu item id held in a
 * static SparseArray filled when the class loads. Rows whose value is not an AppInfo always pass.
 * The user and system filters split AppInfo rows on includeData, and the frozen filter accepts
 * every row.
 */
package com.dorvorix.appmanager;

import android.util.SparseArray;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.gui.IconItemAdapter;

import java.io.Serializable;

public abstract class AppFilter implements Serializable{

	static SparseArray<AppFilter> filters = new SparseArray<>();

	static {
		filters.put(R.id.action_filter_userApps, new UserAppsFilter());
		filters.put(R.id.action_filter_systemApps, new SystemAppsFilter());
		filters.put(R.id.action_filter_frozenApps, new FrozenAppsFilter());
	}

	public static SparseArray<AppFilter> getFilters(){
		return filters;
	}

	/**
	 * Returns true to keep the row and false to hide it.
	 */
	public abstract boolean accepts(IconItemAdapter.ExpandableItem item);

	private static class UserAppsFilter extends AppFilter {

		@Override
		public boolean accepts(IconItemAdapter.ExpandableItem item) {
			if(!(item.value instanceof AppInfo)){
				return true;
			}else{
				return !((AppInfo) item.value).includeData;
			}
		}
	}

	private static class SystemAppsFilter extends AppFilter {

		@Override
		public boolean accepts(IconItemAdapter.ExpandableItem item) {
			if(!(item.value instanceof AppInfo)){
				return true;
			}else{
				return ((AppInfo) item.value).includeData;
			}
		}
	}

	private static class FrozenAppsFilter extends AppFilter {

		@Override
		public boolean accepts(IconItemAdapter.ExpandableItem item) {
			return true;
		}
	}
}
