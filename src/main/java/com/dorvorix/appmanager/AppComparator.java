/*
 * Sorts the rows of an expandable app list, where a row is either a group with children or a leaf
 * under a parent. Six comparators sit in a static SparseArray keyed by menu item id, so a chosen
 * sort action can look up its comparator; the two parent-based comparators are not in that map.
 * Several comparators give leaves of one group their own order and otherwise compare by the
 * parent, so that groups stay together.
 */
package com.dorvorix.appmanager;

import android.util.SparseArray;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo.AppBackup;
import com.dorvorix.appmanager.AppInfo.SizeInfo;
import com.dorvorix.appmanager.gui.IconItemAdapter.ExpandableItem;

import java.io.Serializable;
import java.util.Comparator;

public abstract class AppComparator implements Comparator<ExpandableItem>, Serializable {

	/**
	 * Filled once when the class loads; getSorters returns this same instance, so every caller
	 * shares it.
	 */
	static SparseArray<AppComparator> sorters = new SparseArray<>();

	static {
		sorters.put(R.id.action_sort_byName, new NameComparator());
		sorters.put(R.id.action_sort_bySize, new SizeComparator());
		sorters.put(R.id.action_sort_byInstallTime, new InstallTimeComparator());
		sorters.put(R.id.action_sort_byLastUpdateTime, new LastUpdateTimeComparator());
		sorters.put(R.id.action_sort_byBackupTime, new BackupTimeComparator());
		sorters.put(R.id.action_sort_byBackupCount, new BackupCountComparator());
	}

	public static SparseArray<AppComparator> getSorters(){
		return sorters;
	}

	public static class BackupCountComparator extends AppComparator {

		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {

			// Two leaves of the same group are ordered by backup time, oldest first, when both
			// hold an AppBackup; otherwise they are ordered by their titles, ignoring case.
			if (item1.getParent() != null && item1.getParent() == item2.getParent()) {
				if (item1.value instanceof AppBackup && item2.value instanceof AppBackup) {
					long time1 = ((AppBackup) item1.value).backupTime;
					long time2 = ((AppBackup) item2.value).backupTime;
					// Example: times 100 and 200 give -1, so the older backup comes first.
					return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;
				}
				return item1.title.toLowerCase().compareTo(item2.title.toLowerCase());
			} else {
				// Otherwise leaves are replaced by their parents, and groups are ordered by child
				// count, largest first. For example, a group of 5 sorts before a group of 2. A flat
				// row, with neither children nor parent, stands for one app.
				if (item1.getChildren() == null && item1.getParent() != null) {
					item1 = (ExpandableItem) item1.getParent();
				}
				if (item2.getChildren() == null && item2.getParent() != null) {
					item2 = (ExpandableItem) item2.getParent();
				}
				return Integer.compare(item2.getChildren() == null ? 1 : item2.getChildren().size(),
						item1.getChildren() == null ? 1 : item1.getChildren().size());
			}

		}

	}

	public static class BackupTimeComparator extends AppComparator {

		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			// Both values must be AppBackup or the cast throws ClassCastException; a parent's
			// value must also be an AppBackup when it is used below.
			long sortValue1 = ((AppBackup) item1.value).backupTime;
			long sortValue2 = ((AppBackup) item2.value).backupTime;
			// A leaf whose parent differs from the other item's parent takes its parent's
			// backupTime, so it sorts with its whole group.
			if (item1.getParent() != null && item1.getParent() != item2.getParent()) {
				AppBackup info = ((AppBackup) ((ExpandableItem) item1.getParent()).value);
				sortValue1 = info.backupTime;
			}
			if (item2.getParent() != null && item2.getParent() != item1.getParent()) {
				AppBackup info = ((AppBackup) ((ExpandableItem) item2.getParent()).value);
				sortValue2 = info.backupTime;
			}

			// Descending: with sortValue1 300 and sortValue2 200 the result is -1, so the newer
			// backup sorts first.
			return sortValue2 < sortValue1 ? -1 : sortValue2 == sortValue1 ? 0 : 1;
		}

	}

	public static class LastUpdateTimeComparator extends AppComparator {

		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			// When item1 holds no SizeInfo it is placed first without looking at item2; item2 must
			// then hold a SizeInfo, or the cast below throws.
			if (!(item1.value instanceof SizeInfo)) {
				return -1;
			}
			// Orders by lastUpdateTime, newest first.
			long sortValue1 = ((SizeInfo) item1.value).lastUpdateTime;
			long sortValue2 = ((SizeInfo) item2.value).lastUpdateTime;
			return sortValue2 < sortValue1 ? -1 : sortValue2 == sortValue1 ? 0 : 1;
		}

	}

	public static class InstallTimeComparator extends AppComparator {

		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			if (!(item1.value instanceof SizeInfo)) {
				return -1;
			}
			// Orders by firstInstallTime, newest first.
			long sortValue1 = ((SizeInfo) item1.value).firstInstallTime;
			long sortValue2 = ((SizeInfo) item2.value).firstInstallTime;
			return sortValue2 < sortValue1 ? -1 : sortValue2 == sortValue1 ? 0 : 1;
		}

	}

	public static class NameComparator extends AppComparator {
		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			if (!(item1.value instanceof AppInfo)) {
				return -1;
			}
			String sortValue1 = ((AppInfo) item1.value).label;
			String sortValue2 = ((AppInfo) item2.value).label;
			// Both labels are lower-cased with the default locale and then compared in natural
			// String order.
			return sortValue1.toLowerCase().compareTo(sortValue2.toLowerCase());
		}
	}

	public static class ParentNameComparator extends AppComparator {
		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			// A leaf uses its parent's title and a top-level row uses its own, so every leaf of a
			// group ties with its group row.
			ExpandableItem parent1 = item1.getParent() != null ? (ExpandableItem) item1.getParent() : item1;
			ExpandableItem parent2 = item2.getParent() != null ? (ExpandableItem) item2.getParent() : item2;

			return parent1.title.toLowerCase().compareTo(parent2.title.toLowerCase());
		}
	}

	public static class ParentSizeComparator extends AppComparator {
		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			// Ascending by the size of the parent, or of the row itself at top level: the smallest
			// come first, the reverse of SizeComparator.
			long a = item1.getParent() != null ? ((ExpandableItem) item1.getParent()).getSize() : (item1).getSize();
			long b = item2.getParent() != null ? ((ExpandableItem) item2.getParent()).getSize() : (item2).getSize();
			return a < b ? -1 : a == b ? 0 : 1;
		}
	}

	public static class SizeComparator extends AppComparator {

		@Override
		public int compare(ExpandableItem item1, ExpandableItem item2) {
			if (!(item1.value instanceof SizeInfo)) {
				return -1;
			}
			// Orders by apkSize, largest first.
			long sortValue1 = ((SizeInfo) item1.value).apkSize;
			long sortValue2 = ((SizeInfo) item2.value).apkSize;
			return sortValue2 < sortValue1 ? -1 : sortValue2 == sortValue1 ? 0 : 1;
		}

	}

}
