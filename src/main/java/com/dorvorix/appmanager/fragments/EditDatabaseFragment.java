/*
 * Lets the user browse and edit a SQLite database file through a working copy at tmpPath.
 * LoadDatabaseTask deletes any earlier copy, copies filePath there with shell commands, opens the
 * copy through DatabaseHelper and builds an overview with one row per table. Tapping an overview
 * row starts LoadTableTask, which counts the table's rows and reads one 30-row page in the
 * background, then draws it with paging controls. Tapping a cell runs UpdateCellTask and
 * long-pressing one runs DeleteRowTask; both find the record by the rowid in column 0 of the
 * shared rows table and set dbEdited, which enables the save item that copies the working copy
 * back to filePath. The fields rows, currentTable, currentPage and dbHelper are shared by every
 * task and listener, and onCreate must run before onStart, which either starts dbLoader or reopens
 * the copy and reloads the current page.
 */
package com.dorvorix.appmanager.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.common.collect.Maps;
import com.google.common.collect.TreeBasedTable;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.SaveChangesDialog;
import com.dorvorix.appmanager.gui.dialogs.TextInputDialog;
import com.dorvorix.appmanager.utils.CursorUtils;
import com.dorvorix.appmanager.utils.DialogUtils;
import com.dorvorix.appmanager.tasks.BackgroundTask;
import com.dorvorix.appmanager.tasks.RootTask;
import com.dorvorix.appmanager.tasks.SaveFileTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The screen has two modes, told apart by currentTable: null means the table overview is shown,
 * otherwise one page of currentTable is shown with editable cells.
 */
public class EditDatabaseFragment extends NavigationListFragment {
    /**
     * Holds one TableRow per displayed row, with the header as child 0; addRow derives each cell's
     * row tag from this layout's child count, so rows must be added in display order.
     */
    TableLayout tableLayout;
    /**
     * Paging controls are read by child position: 0 jumps to page 1, 1 to the previous page, 2
     * shows "page/count" and opens a jump dialog, 3 goes to the next page and 4 to the last.
     */
    LinearLayout navigationBar;

    /**
     * filePath is the database given in the fragment arguments and written only by the save
     * action; tmpPath is the working copy that every read, update and delete in this class goes
     * to.
     */
    String filePath;
    String tmpPath;

    /**
     * Built once in onCreate and reused, so its cached overview rows survive between runs.
     */
    LoadDatabaseTask dbLoader;
    LoadTableTask tableLoadTask;
    /**
     * Replaced by LoadDatabaseTask after copying, and by onStart when a table is being shown
     * again.
     */
    DatabaseHelper dbHelper;

    String currentTable;
    /**
     * The table currently on screen, keyed by display row (0 upward) and ColumnKey; showTable
     * replaces it, and the listeners and tasks look values up here using the row and column tags
     * of the touched view.
     */
    TreeBasedTable<Integer, ColumnKey, String> rows = TreeBasedTable.create();
    /**
     * 1-based once a table page is shown, reset to 0 when going back to the overview.
     */
    int currentPage = 0;
    /**
     * True while the working copy holds changes not yet copied back; it drives the save item and
     * the save prompt on back.
     */
    boolean dbEdited = false;

    /**
     * Defaults of -1 and false mean "leave the TextView as it is" in addRow; textSize is applied
     * only when above 0.
     */
    class CellStyle {
        public int backgroundColor = -1;
        public int textColor = -1;
        public int textSize = -1;
        boolean boldText = false;
        boolean underlineText = false;
        public View.OnClickListener clickListener = null;
        public View.OnLongClickListener longClickListener = null;
    }

    /**
     * Ordered by index alone, so the TreeBasedTable keeps columns in query order and two keys with
     * the same index count as the same column whatever their names; name holds the type prefix
     * plus the column name.
     */
    class ColumnKey implements Comparable {
        public int index;
        public String name;


        public ColumnKey(int index, String name) {
            this.index = index;
            this.name = name;
        }

        @Override
        public int compareTo(Object o) {
            if (!(o instanceof ColumnKey)) {
                return 0;
            }

            return Integer.compare(index, ((ColumnKey) o).index);
        }
    }

    /**
     * Wraps one read-write connection to the working copy. If opening fails, failed is set and
     * database stays null, so callers check hasError before touching it.
     */
    class DatabaseHelper {
        private SQLiteDatabase database;
        private boolean failed;

        public DatabaseHelper(String pathName) {
            try {
                // OPEN_READWRITE without the create flag needs the file to exist already, which
                // the copy step of LoadDatabaseTask provides.
                database = SQLiteDatabase.openDatabase(pathName, null,
                        SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                LogBuilder b = new LogBuilder("error opening db with dbFilePath = " + pathName);
                b.setLevel(LogBuilder.LogLevel.ERROR);
                b.setException(e);
                b.print();

                failed = true;
            }
        }

        public boolean hasError() {
            return failed;
        }

        // quotes a table name so it can be used safely inside an SQL statement
        private String quoteIdentifier(String name) {
            // Example: the name my"tab becomes "my""tab", with the inner quote doubled so it
            // cannot end the identifier.
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        /**
         * COUNT(*) always yields exactly one row, so moving to the first row and reading column 0
         * gives the count; the cursor is closed before returning.
         */
        public long countRows(String tableName) {
            Cursor cursor = runQuery("SELECT COUNT(*) FROM " + quoteIdentifier(tableName));
            cursor.moveToFirst();
            long rows = cursor.getLong(0);
            cursor.close();
            return rows;
        }

        public ArrayList<String> getTableNames() {
            ArrayList<String> tableNames = new ArrayList<String>();
            // Only entries of type 'table' are listed, so views and indexes do not show up in the
            // overview; names come back sorted.
            Cursor tCursor = runQuery("SELECT name FROM sqlite_master WHERE type='table' "
                    + "ORDER BY name");

            tCursor.moveToFirst();
            // An empty result leaves the list empty; otherwise names are collected until
            // moveToNext reports no further row.
            if (!tCursor.isAfterLast()) {
                while(true) {
                    tableNames.add(tCursor.getString(0));
                    if (!tCursor.moveToNext()) {
                        break;
                    }
                }
            }

            tCursor.close();
            return tableNames;
        }

        public String[] getColumnNames(String tableName) {
            // LIMIT 0 returns no rows, but the cursor still reports the column names of the table.
            Cursor tCursor = runQuery("SELECT * FROM " + quoteIdentifier(tableName) + " LIMIT 0");
            String[] columnNames = tCursor.getColumnNames();
            tCursor.close();
            return columnNames;
        }

        /**
         * pageNumber is 1-based and row keys restart at 0 for each page, matching the display row
         * tags. Example: page 3 with size 30 builds "LIMIT 60,30", which returns the 61st to the
         * 90th row, keyed 0 to 29.
         */
        public TreeBasedTable<Integer, ColumnKey, String> queryRows(String tableName, int pageNumber,
                                                       int pageSize) {
            TreeBasedTable<Integer, ColumnKey, String> result = TreeBasedTable.create();
            // Selecting rowid first makes it column 0 of every page, which UpdateCellTask,
            // DeleteRowTask and RowLongClickListener use as the key of a record.
            String sql = "SELECT rowid,* FROM " + quoteIdentifier(tableName) + " LIMIT " + (pageNumber - 1)
                    * pageSize + "," + pageSize;

            Cursor tCursor = runQuery(sql);
            String[] columnNames = tCursor.getColumnNames();

            int row = 0;
            tCursor.moveToFirst();
            if (!tCursor.isAfterLast()) {
                do {
                    Map<ColumnKey, String> values = new LinkedHashMap<ColumnKey, String>();
                    int columnIndex = 0;

                    // columnIndex restarts at 0 for each row so the same column gets the same
                    // index in every row.
                    for (String column : columnNames) {
                        // column keys carry the value type as prefix, e.g. "int:name"
                        String columnPrefix = ":";
                        String value = null;
                        // The type is read per cell, so one column can carry different prefixes in
                        // different rows; because ColumnKey compares by index only, such cells
                        // still land in the same column.
                        int dataType = CursorUtils.getColumnType(tCursor,
                                tCursor.getColumnIndex(column));

                        switch (dataType) {
                            case Cursor.FIELD_TYPE_STRING: {
                                value = tCursor.getString(tCursor.getColumnIndex(column));
                                columnPrefix = "string:";
                                break;
                            }
                            case Cursor.FIELD_TYPE_INTEGER: {
                                value = tCursor.getLong(tCursor.getColumnIndex(column)) + "";
                                columnPrefix = "int:";
                                break;
                            }
                            case Cursor.FIELD_TYPE_FLOAT: {
                                value = tCursor.getDouble(tCursor.getColumnIndex(column)) + "";
                                columnPrefix = "float:";
                                break;
                            }
                            case Cursor.FIELD_TYPE_BLOB: {
                                columnPrefix = "byte:";
                                try {
                                    byte[] data = tCursor.getBlob(tCursor
                                            .getColumnIndex(column));
                                    // ISO-8859-1 maps each byte to exactly one char and back, so
                                    // UpdateCellTask can turn the edited text into the same bytes
                                    // with the same charset.
                                    value = new String(data, "ISO-8859-1");
                                } catch (UnsupportedEncodingException e) {
                                    // ignore
                                }
                                break;
                            }
                            case Cursor.FIELD_TYPE_NULL: {
                                value = null;
                                columnPrefix = ":";
                                break;
                            }
                        }

                        // NULL and an empty string both display as ""; only the ":" prefix tells a
                        // NULL cell apart.
                        if (value == null) {
                            value = "";
                        }

                        // Example: an integer cell in column "age" gets the key name "int:age", a
                        // NULL cell in it would get ":age".
                        ColumnKey key = new ColumnKey(columnIndex, columnPrefix + column);
                        result.put(row, key, value);

                        columnIndex++;
                    }

                    row++;
                } while (tCursor.moveToNext());
            }

            tCursor.close();
            return result;
        }

        public SQLiteDatabase getDatabase() {
            return database;
        }

        /**
         * Every statement is logged and run without bound arguments, so table names must already
         * be quoted; the caller owns and must close the returned cursor.
         */
        public Cursor runQuery(String sql) {
            new LogBuilder("performing rawQuery: " + sql).print();
            return database.rawQuery(sql, null);
        }
    }

    // wraps a path in single quotes for the shell, escaping embedded single quotes
    private static String shellQuote(String path) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
        // reopens it.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Builds the overview once and caches it in its own rows field; later runs skip the work and
     * redraw the cached overview.
     */
    private class LoadDatabaseTask extends RootTask {
        private String sourcePath;
        private String dbPath;

        private boolean displayOnly = false;
        TreeBasedTable<Integer, ColumnKey, String> rows = null;

        public LoadDatabaseTask(androidx.fragment.app.Fragment activity,
                                String sourcePath,
                                String dbPath) {
            super(activity, sourcePath.hashCode());
            this.sourcePath = sourcePath;
            this.dbPath = dbPath;

            updateMessage(EditDatabaseFragment.this.getString(R.string.editDb_tasks_loadingDatabase));
        }

        /**
         * Adds one row per table with four columns: row number, table name, row count and the
         * column names joined by ", ". Example: a table users with columns id and name and 5 rows
         * becomes row 0 with the values "0", "users", "5" and "id, name".
         */
        private void fillOverviewRows() {
            int rowId = 0;

            for (String table : dbHelper.getTableNames()) {
                rows.put(rowId, new ColumnKey(0, getContext().getString(
                        R.string.editDb_rowNumber)), rowId + "");
                rows.put(rowId, new ColumnKey(1, getContext().getString(
                                R.string.editDb_tableName)), table);
                rows.put(rowId, new ColumnKey(2, getContext().getString(
                                R.string.editDb_tableRowCount)),
                        dbHelper.countRows(table) + "");
                rows.put(rowId, new ColumnKey(3,
                                getContext().getString(R.string.editDb_tableColumns)), TextUtils.join(", ",
                                dbHelper.getColumnNames(table)));

                // Row keys run 0, 1, 2 … in step with the display row tags, so PageClickListener
                // can find a table by the tapped row.
                rowId++;
            }
        }

        public LoadDatabaseTask setDisplayOnly(boolean displayOnly) {
            this.displayOnly = displayOnly;
            return this;
        }

        @Override
        protected List<String> runCommands(LoggingCommand... commands) {
            // A non-null rows means the overview was built on an earlier run, so neither the copy
            // nor the counting is repeated.
            if (rows != null) {
                return null;
            }

            // Created before the branches, so onFinished always has a table to show even if
            // opening the copy fails.
            rows = TreeBasedTable.create();

            // Display-only mode builds the overview from the already open dbHelper without
            // deleting or copying the working file.
            if (displayOnly) {
                fillOverviewRows();
                return null;
            } else {
                return super.runCommands(
                        new LoggingCommand(new String[]{"rm -f " + shellQuote(dbPath)}) {
                            @Override
                            public void onExit(int id, int exitCode) {
                                SQLiteDatabase.openOrCreateDatabase(dbPath, null).close();
                                super.onExit(id, exitCode);
                            }
                        },
                        new LoggingCommand(new String[]{"cat " + shellQuote(sourcePath) + " > " + shellQuote(dbPath)}) {
                            @Override
                            public void onExit(int id, int exitCode) {
                                // The helper is opened on the copy at dbPath, never on sourcePath,
                                // so all edits in this class land in the copy. If opening fails,
                                // fillOverviewRows is skipped and onFinished leaves the screen.
                                dbHelper = new DatabaseHelper(dbPath);

                                if (!dbHelper.hasError()) {
                                    fillOverviewRows();
                                }
                                super.onExit(id, exitCode);
                            }
                        });
            }
        }

        @SuppressWarnings("RestrictedApi")
        @Override
        protected void onFinished(List<String> strings) {
            // A failed open leaves the screen with a toast and marks the task for destruction when
            // it completes.
            if (dbHelper.hasError()) {
                Toast.makeText(getContext(), com.felixheller.sharedprefseditor.R.string.editDb_tasks_loadingDatabase_error,
                        Toast.LENGTH_SHORT).show();
                setDestroyAfterComplete(true);
                getHostActivity().onBackPressed();
            } else {
                // The overview is drawn only while no table is selected, so a load finishing after
                // the user opened a table does not replace that table.
                if (currentTable == null) {
                    hideNavigation();

                    // Overview cells get PageClickListener and no long-click listener, so overview
                    // rows can be opened but not deleted.
                    showTable(rows, new PageClickListener(), null);

                    tableLayout.invalidate();
                    getSupportActionBar().setTitle(getToolbarTitle());
                }
            }

            super.onFinished(strings);
        }
    }

    /**
     * Counts the table's rows and reads one page on the background thread, then draws the page and
     * its paging controls on the main thread.
     */
    private class LoadTableTask extends BackgroundTask<Void, LoadTableTask.TableState> {
        private TableState state = new TableState();

        protected class TableState {
            private String tableName;
            private int pageNumber;
            private int pageSize;

            private long rowCount;
            TreeBasedTable<Integer, ColumnKey, String> rows = TreeBasedTable.create();
        }

        public LoadTableTask(androidx.fragment.app.Fragment activity, String tableName, int pageNumber,
                             int pageSize) {
            super(activity);
            state.tableName = tableName;
            // A page number of 0 or less becomes 1, which PageClickListener relies on when it asks
            // for page 0.
            state.pageNumber = pageNumber > 0 ? pageNumber : 1;
            state.pageSize = pageSize;

            updateMessage(EditDatabaseFragment.this.getString(R.string.editDb_tasks_loadingTable));
        }

        @SuppressWarnings("RestrictedApi")
        @Override
        protected void onFinished(TableState result) {
            // The returned state replaces the one built in the constructor before the posted
            // drawing code reads it.
            state = result;

            new Handler(getContext().getMainLooper()).post(() -> {
                    showTable(state.rows, new CellClickListener(), new RowLongClickListener());
                    currentTable = state.tableName;
                    currentPage = state.pageNumber;

                    // Paging controls show only when rows exceed one page. Example: 61 rows at
                    // size 30 give (61 + 29) / 30 = 3 pages; exactly 30 rows are not more than 30,
                    // so the bar is hidden.
                    if (state.rowCount > state.pageSize) {
                        int pageCount = (int) ((state.rowCount + state.pageSize - 1) / state.pageSize);
                        showNavigation(state.tableName, pageCount, state.pageNumber);
                    } else {
                        hideNavigation();
                    }

                    getSupportActionBar().setTitle(getToolbarTitle() + " > " + currentTable);
                    // The base onFinished is posted to the table layout so it runs after the new
                    // page has been added to the screen.
                    tableLayout.post(() -> LoadTableTask.super.onFinished(result));
                });
        }

        @Override
        protected TableState doInBackground(Void... voids) {
            // Both calls use dbHelper on the worker thread; countRows gives the total used for the
            // page count and queryRows only the requested page.
            state.rowCount = dbHelper.countRows(state.tableName);
            state.rows = dbHelper.queryRows(state.tableName, state.pageNumber, state.pageSize);

            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                // ignore
            }
            return state;
        }
    }

    /**
     * Writes one edited cell into currentTable, finding the record by the rowid shown in column 0
     * of the current page.
     */
    private class UpdateCellTask extends BackgroundTask<Void, Void> {
        private TextView valueView;
        private String newValue;
        private ColumnKey cell;
        private int rowIndex;
        /**
         * Set to 1 when the new text does not parse as the cell's number type; onFinished reads
         * it.
         */
        private int invalidNumber;

        public UpdateCellTask(androidx.fragment.app.FragmentActivity activity, TextView valueView,
                              ColumnKey cell, int rowIndex, String newValue) {
            super(activity);
            this.valueView = valueView;
            this.newValue = newValue;
            this.cell = cell;
            this.rowIndex = rowIndex;

            updateMessage(EditDatabaseFragment.this.getString(R.string.editDb_tasks_updatingTable));
            setDestroyAfterComplete(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Column 0 is the rowid column from queryRows; splitting at the first ":" drops the
            // type prefix, so "int:rowid" gives "rowid", and keyValue is that row's rowid text,
            // for example "17".
            ColumnKey key = getColumnKey(0);
            String columnName = key.name.split(":", 2)[1];
            String keyValue = rows.get(rowIndex, key);

            // The prefix set in queryRows picks the type; a NULL cell has the prefix ":", so
            // parts[0] is "" and the new value is written as text, which the column's affinity
            // converts.
            String[] parts = cell.name.split(":", 2);
            ContentValues content = new ContentValues();

            int dataType = -1;
            switch (parts[0]) {
                case "int":
                    dataType = Cursor.FIELD_TYPE_INTEGER;
                    break;

                case "float":
                    dataType = Cursor.FIELD_TYPE_FLOAT;
                    break;

                case "string":
                case "":
                    dataType = Cursor.FIELD_TYPE_STRING;
                    break;

                case "byte":
                    dataType = Cursor.FIELD_TYPE_BLOB;
                    break;
            }

            switch (dataType) {
                case Cursor.FIELD_TYPE_INTEGER: {
                    try {
                        long value = Long.parseLong(newValue);
                        // parts[1] is the bare column name, so the value goes into the column the
                        // cell belongs to.
                        content.put(parts[1], value);
                    } catch (NumberFormatException e) {
                        // On a parse failure nothing is put into content, so no update runs and
                        // onFinished shows the error toast instead of the new text.
                        invalidNumber = 1;
                    }
                    break;
                }
                case Cursor.FIELD_TYPE_FLOAT: {
                    try {
                        double value = Double.parseDouble(newValue);
                        content.put(parts[1], value);
                    } catch (NumberFormatException e) {
                        invalidNumber = 1;
                    }
                    break;
                }
                case Cursor.FIELD_TYPE_STRING: {
                    content.put(parts[1], newValue);
                    break;
                }
                case Cursor.FIELD_TYPE_BLOB: {
                    try {
                        // Encoding the text back with ISO-8859-1 turns each char into one byte,
                        // giving back the original blob when the text is unchanged.
                        content.put(parts[1], newValue.getBytes("ISO-8859-1"));
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                }
            }

            // content is empty only when parsing failed, so no update is sent in that case.
            if (content.size() > 0) {
                // The rowid is bound to the "?" placeholder, so its text is passed as an argument
                // rather than pasted into the SQL.
                dbHelper.getDatabase().update(currentTable, content, columnName + "=?",
                        new String[] {keyValue});
            }

            return null;
        }

        @SuppressWarnings("RestrictedApi")
        @Override
        protected void onFinished(Void aVoid) {
            // On success the TextView, the cached rows and the edited flag are all updated, so
            // later edits and deletes read the new value.
            if (invalidNumber != 1) {
                valueView.setText(newValue);
                rows.put(rowIndex, cell, newValue);
                setDbEdited(getActivity(), true);
            } else {
                Toast.makeText(getContext(), R.string.editDb_error_numberExpected,
                        Toast.LENGTH_SHORT).show();
            }

            super.onFinished(aVoid);
        }
    }

    /**
     * Deletes the record whose rowid matches the long-pressed row and removes that row's view
     * without reloading the page.
     */
    private class DeleteRowTask extends BackgroundTask<Void, Void> {
        private int rowIndex;
        private View tableRow;

        public DeleteRowTask(androidx.fragment.app.FragmentActivity activity, int rowIndex, View tableRow) {
            super(activity);
            this.rowIndex = rowIndex;
            this.tableRow = tableRow;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The key column and its value are found the same way as in UpdateCellTask: column 0
            // is the rowid, stripped of its type prefix.
            ColumnKey key = getColumnKey(0);
            String columnName = key.name.split(":", 2)[1];
            String keyValue = rows.get(rowIndex, key);

            dbHelper.getDatabase().delete(currentTable, columnName + "=?",
                    new String[] {keyValue});

            return null;
        }

        @SuppressWarnings("RestrictedApi")
        @Override
        protected void onFinished(Void aVoid) {
            // The long-pressed cell's own row goes, wherever earlier deletes have shifted it.
            tableLayout.removeView(tableRow);
            setDbEdited(getActivity(), true);
            super.onFinished(aVoid);
        }
    }

    /**
     * Asks for confirmation before deleting the record of the long-pressed cell; the title shows
     * the key, for example "rowid=17".
     */
    private class RowLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            final int rowIndex = (Integer) view.getTag(R.id.editDb_entryRow);
            ColumnKey key = getColumnKey(0);
            String columnName = key.name.split(":", 2)[1];
            final String keyValue = rows.get(rowIndex, key);

            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setActivity(getActivity())
                    .setTitle(EditDatabaseFragment.this.getString(R.string.editDb_dialog_deleteEntry_title,
                            new Object[]{columnName + "=" + keyValue}))
                    .setMessageRes(R.string.editDb_dialog_deleteEntry_message)
                    .setPositiveButtonRes(R.string.action_delete, (d, w) -> {
                        // view.getParent() is the TableRow holding the pressed cell, handed over
                        // so exactly that row is removed after the delete.
                        new DeleteRowTask(getActivity(), rowIndex, (View) view.getParent()).startLoader();
                    })
                    .setNegativeButtonRes(R.string.action_cancel, null)
                    .show();

            // Returning true consumes the long press, so the cell's click listener does not also
            // open the edit dialog.
            return true;
        }
    }

    /**
     * Opens a text dialog prefilled with the cell's value and starts UpdateCellTask with the
     * entered text when saved.
     */
    private class CellClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final int rowIndex = (Integer) view.getTag(R.id.editDb_entryRow);
            // The column tag set in addRow is the column's position, which getColumnKey turns back
            // into the ColumnKey of the rows table.
            final ColumnKey key = getColumnKey((Integer) view.getTag(R.id.editDb_entryColumn));
            String value = rows.get(rowIndex, key);

            TextInputDialog dialog = new TextInputDialog();
            dialog.attachWithDefaults(getActivity());

            // Integer columns accept only a minus sign and digits; float columns also accept a
            // decimal point.
            if (key.name.startsWith("int:") || key.name.startsWith("float:")) {
                dialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setAcceptedKeys("-0123456789" + (key.name.startsWith("float") ? "." : ""));
            }

            dialog.setText(value);
            dialog.setTitle(key.name);

            dialog.setPositiveButtonRes(R.string.action_save, (d, w) -> {
                    TextInputDialog sender = (TextInputDialog) d;
                    // The tapped TextView is passed along so UpdateCellTask can show the saved
                    // value in place.
                    new UpdateCellTask(getActivity(), (TextView) view, key, rowIndex,
                            sender.getInputText()).startLoader();
                }).setNegativeButtonRes(R.string.action_cancel, null).show();
        }
    }

    private class PageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Index 1 is the table-name column built by fillOverviewRows.
            ColumnKey tableNameColumn = getColumnKey(1);
            String tableName = rows.get(view.getTag(R.id.editDb_entryRow), tableNameColumn);
            // Page 0 is raised to page 1 by LoadTableTask.
            loadTable(tableName, 0);
        }
    }

    /**
     * Copies the sorted column key set on every call and picks by position, so the cost grows with
     * the number of columns.
     */
    private ColumnKey getColumnKey(int index) {
        // The index counts positions in the list built from rows.columnKeySet(); it must match the index
        // given to ColumnKey and to the cell tags.
        List<ColumnKey> list = new LinkedList<>(rows.columnKeySet());
        return list.get(index);
    }

    /**
     * Clears the layout, makes the given table the shared rows and draws a header plus one row per
     * entry; the parameter shadows the field, so the assignment is what changes the shared state.
     */
    private void showTable(TreeBasedTable<Integer, ColumnKey, String> rows,
                           View.OnClickListener cellListener,
                           View.OnLongClickListener rowLongClickListener) {
        tableLayout.removeAllViews();
        this.rows = rows;

        List<Map.Entry<ColumnKey, String>> headerCells = new LinkedList<>();
        int index = 0;

        for (ColumnKey column : rows.columnKeySet()) {
            // Header entries get fresh keys with consecutive indexes and show the key names, type
            // prefix included.
            headerCells.add(Maps.immutableEntry(new ColumnKey(index, column.name), column.name));
            index++;
        }

        CellStyle headerStyle = new CellStyle();
        headerStyle.boldText = true;
        headerStyle.underlineText = true;
        headerStyle.textColor = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
        headerStyle.backgroundColor = ContextCompat.getColor(getContext(), R.color.editDatabase_table_headerBg);

        addRow(headerCells, headerStyle);

        // Rows are fetched by key 0 to size-1, which needs consecutive row keys from 0 as
        // queryRows and fillOverviewRows produce.
        for (int i = 0; i < rows.rowKeySet().size(); i++) {
            CellStyle rowStyle = new CellStyle();
            // Even and odd rows alternate between two background colors.
            rowStyle.backgroundColor = i % 2 == 0 ? ContextCompat.getColor(getContext(), R.color.editDatabase_table_rowBg1) : ContextCompat.getColor(getContext(), R.color.editDatabase_table_rowBg2);
            rowStyle.clickListener = cellListener;
            rowStyle.longClickListener = rowLongClickListener;

            addRow(rows.row(i).entrySet(), rowStyle);
        }
    }

    /**
     * Adds one TableRow whose cells carry row, column and entry tags for the click listeners.
     */
    private void addRow(Collection<Map.Entry<ColumnKey, String>> cellEntries, CellStyle style) {
        TableRow tableRow = new TableRow(getContext());
        ViewGroup.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);

        int index = 0;
        for (Map.Entry<ColumnKey, String> entry : cellEntries) {
            TextView view = new TextView(getContext());
            view.setText(entry.getValue());
            // The row tag is taken before the row is added. Example: the header is added to an
            // empty layout and gets -1; the first data row then sees one child and gets 0,
            // matching its key in rows.
            view.setTag(R.id.editDb_entryRow, tableLayout.getChildCount() - 1);
            view.setTag(R.id.editDb_entryColumn, index);
            view.setTag(entry);
            view.setPadding(DialogUtils.dpToPx(getContext(), 4),
                    DialogUtils.dpToPx(getContext(), 4),
                    DialogUtils.dpToPx(getContext(), 4),
                    DialogUtils.dpToPx(getContext(), 4));
            // Long values are cut after 4 lines and at 300 dp wide, ending in an ellipsis.
            view.setMaxLines(4);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setMaxWidth(DialogUtils.dpToPx(getContext(), 300));

            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);

            if (style.boldText) {
                view.setTypeface(null, Typeface.BOLD);
            }

            if (style.underlineText) {
                view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            if (style.textSize > 0) {
                view.setTextSize(style.textSize);
            }

            if (style.textColor != -1) {
                view.setTextColor(style.textColor);
            }

            if (style.backgroundColor != -1) {
                view.setBackgroundColor(style.backgroundColor);
            }

            // A header style has no listeners, so header cells pass null and react to no taps.
            view.setOnClickListener(style.clickListener);
            view.setOnLongClickListener(style.longClickListener);

            tableRow.addView(view);
            index++;
        }

        layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayout.addView(tableRow, layoutParams);
    }

    /**
     * Fixes the page size of every table page at 30 rows.
     */
    private void loadTable(String tableName, int pageNumber) {
        // Every table page holds 30 rows; onStart() uses the same size when it reloads.
        tableLoadTask = new LoadTableTask(this, tableName, pageNumber, 30);
        tableLoadTask.startLoader();
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again, so the save item's
     * enabled state follows the flag.
     */
    private void setDbEdited(androidx.fragment.app.FragmentActivity activity, boolean dbEdited) {
        this.dbEdited = dbEdited;
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Called only with more than one page, so page 1 and the last page cannot both apply. All
     * buttons are enabled first, then the first and previous buttons on page 1, or the next and
     * last buttons on the last page, are disabled.
     */
    private void showNavigation(final String tableName, final int pageCount, final int page) {
        navigationBar.setVisibility(View.VISIBLE);
        navigationBar.getChildAt(0).setEnabled(true);
        navigationBar.getChildAt(1).setEnabled(true);
        navigationBar.getChildAt(3).setEnabled(true);
        navigationBar.getChildAt(4).setEnabled(true);

        ((Button) navigationBar.getChildAt(2)).setText(page + "/" + pageCount);

        if (page == 1) {
            navigationBar.getChildAt(0).setEnabled(false);
            navigationBar.getChildAt(1).setEnabled(false);
        } else if (page == pageCount) {
            navigationBar.getChildAt(3).setEnabled(false);
            navigationBar.getChildAt(4).setEnabled(false);
        }

        navigationBar.getChildAt(0).setOnClickListener(v -> loadTable(tableName, 1));

        navigationBar.getChildAt(1).setOnClickListener(v -> loadTable(tableName, page - 1));

        navigationBar.getChildAt(3).setOnClickListener(v -> loadTable(tableName, page + 1));

        navigationBar.getChildAt(4).setOnClickListener(v -> loadTable(tableName, pageCount));

        // The middle button opens a numeric dialog to jump to any page.
        navigationBar.getChildAt(2).setOnClickListener(v -> {
                TextInputDialog dialog = new TextInputDialog();
                dialog.attachWithDefaults(getActivity());
                dialog.setText(page + "");
                dialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setAcceptedKeys("0123456789");
                dialog.setTitle(page + "/" + pageCount);

                dialog.setPositiveButtonRes(R.string.action_go, (d, w) -> {
                        TextInputDialog sender = (TextInputDialog) d;
                        int newPage;
                        try {
                            newPage = Integer.parseInt(sender.getInputText());
                        } catch (NumberFormatException e) {
                            // An empty field stays on this page; a number too long for an int
                            // is past the end.
                            newPage = sender.getInputText().isEmpty() ? page : pageCount;
                        }

                        // The entered page is clamped into range. Example: with 3 pages, 0 becomes
                        // 1 and 99 becomes 3.
                        if (newPage < 1) {
                            newPage = 1;
                        } else if (newPage > pageCount) {
                            newPage = pageCount;
                        }

                        loadTable(tableName, newPage);
                    }).setNegativeButtonRes(R.string.action_cancel, null).show();
        });
    }

    private void hideNavigation() {
        navigationBar.setVisibility(View.GONE);
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public void onDestroy() {
        // The connection to the working copy is closed before the fragment goes away.
        closeDatabase();

        super.onDestroy();
    }

    /**
     * A helper that was never made, or whose open failed, has no connection to close.
     */
    private void closeDatabase() {
        if (dbHelper != null && !dbHelper.hasError()) {
            dbHelper.getDatabase().close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // With a table already selected, the working copy is reopened and the same page reloaded
        // instead of copying the source again.
        if (currentTable != null) {
            // The connection of the last start is closed before the copy is opened again.
            closeDatabase();
            dbHelper = new DatabaseHelper(tmpPath);
            // Display-only mode keeps a later dbLoader run from deleting and recopying the working
            // copy, which would drop unsaved edits.
            dbLoader.setDisplayOnly(true);
            tableLoadTask = new LoadTableTask(this, currentTable, currentPage, 30);

            if (dbEdited) {
                tableLoadTask.startLoader();
            } else {
                tableLoadTask.startLoader();
            }
        } else {
            // First start: copy the database and build the overview.
            dbLoader.startLoader();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds a SaveFileTask from tmpPath and filePath; once it finishes, dbEdited is cleared,
        // which disables the save item again.
        if (item.getItemId() == com.felixheller.sharedprefseditor.R.id.action_save) {
            SaveFileTask saferTask = new SaveFileTask(this, tmpPath, filePath) {
                @Override
                protected void onFinished(List<String> syncResult) {
                    setDbEdited(getActivity(), false);
                    super.onFinished(syncResult);
                }
            };
            saferTask.setMessageResource(R.string.tasks_saveFile_success);
            saferTask.startLoader();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "filePath" argument is required; the working copy path is fixed as "tmp" in the
        // app's data directory, so each load overwrites the previous copy.
        Bundle extras = getArguments();
        filePath = extras.getString("filePath");
        tmpPath = getContext().getApplicationInfo().dataDir + File.separator + "tmp";

        dbLoader = new LoadDatabaseTask(this, filePath, tmpPath);
        new LogBuilder("dbFilePath=" + filePath + ", currentTable=" + currentTable).print();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected int getPrimaryColor() {
        return ContextCompat.getColor(getContext(), R.color.editDatabase_primary);
    }

    @Override
    protected String getToolbarTitle() {
        // The toolbar shows only the file name of filePath; table pages append " > " and the table
        // name.
        return new File(filePath).getName();
    }

    @Override
    public boolean handleBackPress() {
        new LogBuilder("currentTable=" + currentTable + ", dbWasEdited=" + dbEdited).print();

        // Back inside a table returns to the overview. currentTable must be cleared before
        // dbLoader runs, or its onFinished would not redraw the overview.
        if (currentTable != null) {
            currentTable = null;
            currentPage = 0;
            // dbLoader still holds the overview it built, so its runCommands returns early and its
            // onFinished redraws those rows.
            dbLoader.execute();
            return true;
        }

        // With unsaved edits, back opens SaveChangesDialog for the working copy and filePath and
        // consumes the press instead of leaving.
        if (dbEdited) {
            SaveChangesDialog dialog = new SaveChangesDialog();
            dialog.withFileTarget(getActivity(), new File(tmpPath), filePath);
            dialog.show();
            return true;
        }

        return super.handleBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.felixheller.sharedprefseditor.R.layout.fragment_edit_database, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.felixheller.sharedprefseditor.R.menu.menu_edit_database, menu);
        // The save item is enabled only while there are unsaved edits.
        menu.findItem(R.id.action_save).setEnabled(dbEdited);
    }
}
