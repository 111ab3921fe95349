/*
 * Shows the operations that match a search, with income and expense totals above them, and lets
 * the user edit, comment on or delete the selected rows. The database is opened in onCreate and
 * closed in onDestroy. The list adapter starts with no cursor, so the list stays empty until the
 * host activity calls search. search stores its selection and arguments in fields, and each dialog
 * reruns it with them after changing data, so the list, totals and toolbar count stay current.
 * Multi-select on the list opens an action menu whose items build the dialogs from the checked row
 * ids.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.miterix.saver.adapters.ListViewOperationCursorAdapter;
import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class Fragment_SearchResults extends Fragment {

    TextView TV_income, TV_expenses,TV_search_results_emptyView;
    ListView LV_search_results;

    //for search
    String SELECTION;
    /**
     * Together with SELECTION, this holds the last query passed to search, so the dialogs can run
     * it again after changing rows; both are null until search is first called.
     */
    String [] descriptionArgs;
    //for search

    SQLiteDatabase DB;
    /**
     * Created in onCreate and closed in onDestroy; the DB handle read from it serves every query
     * in this class and is also handed to the adapter.
     */
    SaverDBHelper DBHelper;
    ListViewOperationCursorAdapter adapter;
    ActionMode CAB;
    Helper helper;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        //Open DB for working all fragment time.
        DBHelper = new SaverDBHelper (getActivity ());
        // A readable handle is enough here because every write in this class goes through helper;
        // this one handle backs search, the adapter and the categories query.
        DB = DBHelper.getReadableDatabase ();
        helper = new Helper(getActivity ());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.fragment_search_results, container, false);

        TV_income = (TextView) view.findViewById (R.id.fragment_search_results_TextView_income);
        TV_expenses = (TextView) view.findViewById (R.id.fragment_search_results_TextView_expenses);

        LV_search_results = (ListView) view.findViewById (R.id.fragment_search_results_ListView_operations);
        TV_search_results_emptyView = (TextView) view.findViewById (R.id.fragment_search_results_ListView_operations_emptyView);
        // The list shows this view whenever the adapter has no rows, which includes the time
        // before the first search.
        LV_search_results.setEmptyView (TV_search_results_emptyView);

        // The adapter starts with a null cursor; search supplies each result cursor through
        // changeCursor, which also closes the cursor it replaces.
        adapter = new ListViewOperationCursorAdapter (getActivity (), null, ListViewOperationCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, ListViewOperationCursorAdapter.FOR_SEARCHING, DB);
        LV_search_results.setAdapter (adapter);

        // In modal multi-choice mode a long press checks a row and starts the action mode below,
        // and the mode ends on its own once no row is checked; the edit dialog relies on this by
        // unchecking every row.
        LV_search_results.setChoiceMode (AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_search_results.setMultiChoiceModeListener (new AbsListView.MultiChoiceModeListener () {
            @Override
            public void onItemCheckedStateChanged (ActionMode mode, int position, long id, boolean checked) {
                // The title counts the checked row ids, so with three rows checked it reads the
                // selection label followed by 3.
                int SELECTION = LV_search_results.getCheckedItemIds ().length;
                mode.setTitle (getString (R.string.action_mode_title_selection) + " " + Integer.toString (SELECTION));
            }

            @Override
            public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
                // Read once per click: comment editing needs exactly one checked row, while edit
                // and delete take every checked id.
                int SELECTION = LV_search_results.getCheckedItemIds ().length;
                switch (item.getItemId ()) {
                    case R.id.context_menu_operations_edit_comment:
                        if (SELECTION == 1) {
                            editOperationsComment(LV_search_results.getCheckedItemIds()).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.toast_select_one_operation_to_edit_comments), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.context_menu_operations_edit:
                        editOperationDialog (LV_search_results.getCheckedItemIds ()).show ();
                        break;
                    case R.id.context_menu_operations_delete:
                        deleteOperationsDialog (LV_search_results.getCheckedItemIds ()).show ();
                        break;
                }
                // Returns true for every item, so the click counts as handled even for an id not
                // listed; the action mode stays open while a dialog is shown.
                return true;
            }

            @Override
            public boolean onCreateActionMode (ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater ();
                // Supplies the edit-comment, edit and delete ids that onActionItemClicked switches
                // on.
                inflater.inflate (R.menu.context_menu_operations, menu);
                CAB = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed, so it stays as inflated.
                return false;
            }

            @Override
            public void onDestroyActionMode (ActionMode mode) {
            }

        });
        LV_search_results.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row's comment line: it opens only when collapsed and the
                // comment text is non-empty, and every other case collapses it, so a row without a
                // comment never expands. The change is made on the row view itself.
                TextView comment = (TextView) view.findViewById(R.id.list_view_item_operation_comment);
                ImageView image = (ImageView) view.findViewById(R.id.list_view_item_operation_ImageView_expand);
                boolean isCollapsed = comment.getVisibility() == View.GONE;
                boolean hasComment = comment.getText().length() != 0;
                if (isCollapsed&hasComment) {
                    comment.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.ic_expand_less_black_24dp);
                } else {
                    comment.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.ic_expand_more_black_24dp);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();
        // Closes the last results cursor along with the list that shows it.
        adapter.changeCursor (null);
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Closes the database opened in onCreate; by the lifecycle order this comes after
        // onDestroyView, which has already released the last cursor.
        DBHelper.close ();
    }

    /**
     * Queries OPERATIONS with the given WHERE clause and arguments, swaps the result into the list
     * and recomputes the totals. The arguments follow SQLiteDatabase.query rules: each ? in the
     * clause takes the next argument, and a null clause returns every row.
     */
    public void search(String SELECTION, String [] descriptionArgs){

        // Stored before querying so that later reruns from the dialogs repeat exactly this search.
        this.SELECTION = SELECTION;
        this.descriptionArgs = descriptionArgs;

        String [] projection = {
                "_id",
                "name",
                "sum",
                "date",
                "adding_date",
                "from_source",
                "to_source",
                "plan_id",
                "class",
                "comment",
                "category"
        };
        // Rows come back ordered by the date column, ascending.
        Cursor cursor = DB.query (
                "OPERATIONS",
                projection,
                SELECTION,
                descriptionArgs,
                null,
                null,
                "date"
        );
        // The adapter now owns this cursor: the next changeCursor call, here or in onDestroyView,
        // closes it, so this method walks it below without closing it. The next line requires the
        // host to be a SearchActivity and puts the row count in its toolbar subtitle.
        adapter.changeCursor (cursor);
        ((SearchActivity)getActivity()).getToolbar().setSubtitle("Найдено: "+Integer.toString(cursor.getCount()));

        // Totals add the raw sum column; the edit dialog stores a sum as ET_rub times 100 plus
        // ET_kop, so these totals are in hundredths.
        long INCOME = 0;
        long EXPENSES = 0;

        // moveToFirst is false for an empty result, which leaves both totals at 0.
        if (cursor.moveToFirst()) {
            do {
                // Only categories 1 and 4 add to income and only 0 and 3 to expenses; any other
                // value, such as 2, is in neither total. For rows (category 1, sum 50000),
                // (category 0, sum 12050) and (category 2, sum 700), INCOME is 50000 and EXPENSES
                // is 12050.
                int CATEGORY = cursor.getInt(cursor.getColumnIndex("category"));
                long SUM = cursor.getLong(cursor.getColumnIndex("sum"));
                if (CATEGORY == 4 | CATEGORY == 1) {
                    INCOME += SUM;
                }
                if (CATEGORY == 3 | CATEGORY == 0) {
                    EXPENSES += SUM;
                }
            } while (cursor.moveToNext());
        }
        TV_income.setText (Helper.formatLongValue(INCOME));
        TV_expenses.setText (Helper.formatLongValue(EXPENSES));

        Log.d("PISKA", SELECTION);
    }

    /**
     * Builds a dialog that applies any mix of rename, category change or reset, and new sum to
     * every id in IDs, then clears the selection and reruns the search. A change is applied only
     * if its checkbox is ticked when apply is pressed.
     */
    private Dialog editOperationDialog (long [] IDs) {
        final Dialog dialog = new Dialog (getActivity (), R.style.dialog);
        dialog.setCancelable (true);
        dialog.setContentView (R.layout.dialog_edit_operation);

        final CheckBox CB_rename = (CheckBox) dialog.findViewById (R.id.dialog_edit_operation_CheckBox_rename);
        final CheckBox CB_change_sum = (CheckBox) dialog.findViewById (R.id.dialog_edit_operation_CheckBox_change_sum);
        final LinearLayout LL_change_sum = (LinearLayout) dialog.findViewById (R.id.dialog_edit_operation_LL_change_sum);
        final EditText ET_rub = (EditText) dialog.findViewById (R.id.dialog_edit_operation_EditText_rub);
        final EditText ET_kop = (EditText) dialog.findViewById (R.id.dialog_edit_operation_EditText_kop);
        final EditText ET_rename = (EditText) dialog.findViewById (R.id.dialog_edit_operation_EditText);
        final CheckBox CB_change_category = (CheckBox) dialog.findViewById (R.id.dialog_edit_operation_CheckBox_change_category);
        final Spinner S_category = (Spinner) dialog.findViewById (R.id.dialog_edit_operation_Spinner_category);
        final CheckBox CB_category_none = (CheckBox) dialog.findViewById (R.id.dialog_edit_operation_CheckBox_category_none);
        Button B_cancel = (Button) dialog.findViewById (R.id.dialog_edit_operation_Button_cancel);
        Button B_apply = (Button) dialog.findViewById (R.id.dialog_edit_operation_Button_apply);

        String [] projection = {
                "_id",
                "name",
                "category"};
        // Categories for the spinner, ordered by category and then name; the dialog owns this
        // cursor and closes it when dismissed.
        final Cursor categories = DB.query ("CLASSES", projection, null, null, null, null, "category, name");

        SpinnerCategoriesCursorAdapter categories_adapter = new SpinnerCategoriesCursorAdapter (getActivity (), categories, 2);
        S_category.setAdapter (categories_adapter);
        // With no categories there is nothing to pick, so both the spinner and the checkbox that
        // would reveal it are hidden, and a category change cannot be requested.
        if (categories.getCount ()==0){
            S_category.setVisibility (View.GONE);
            CB_change_category.setVisibility (View.GONE);
        }
        // However the dialog closes, its categories cursor is no longer needed.
        dialog.setOnDismissListener (new DialogInterface.OnDismissListener () {
            @Override
            public void onDismiss (DialogInterface d) {
                categories.close ();
            }
        });

        // Every optional input starts hidden; each one appears only while its checkbox is ticked.
        ET_rename.setVisibility (View.GONE);
        S_category.setVisibility (View.GONE);
        LL_change_sum.setVisibility (View.GONE);

        View.OnClickListener CB_listener = new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                switch (v.getId ()) {
                    case R.id.dialog_edit_operation_CheckBox_rename:
                        if (CB_rename.isChecked ()) {
                            ET_rename.setVisibility (View.VISIBLE);
                        } else {
                            ET_rename.setVisibility (View.GONE);
                        }
                        break;
                    // Change-category and no-category exclude each other: ticking either one
                    // unticks the other, so apply runs at most one of resetCategory and
                    // changeCategory.
                    case R.id.dialog_edit_operation_CheckBox_change_category:
                        if (CB_change_category.isChecked ()) {
                            S_category.setVisibility (View.VISIBLE);
                            CB_category_none.setChecked (false);
                        } else {
                            S_category.setVisibility (View.GONE);
                        }
                        break;
                    case R.id.dialog_edit_operation_CheckBox_category_none:
                        if (CB_category_none.isChecked ()) {
                            S_category.setVisibility (View.GONE);
                            CB_change_category.setChecked (false);
                        }
                        break;
                    case R.id.dialog_edit_operation_CheckBox_change_sum:
                        if (CB_change_sum.isChecked ()) {
                            LL_change_sum.setVisibility (View.VISIBLE);
                        } else {
                            LL_change_sum.setVisibility (View.GONE);
                        }
                }
            }
        };
        CB_rename.setOnClickListener (CB_listener);
        CB_change_category.setOnClickListener (CB_listener);
        CB_category_none.setOnClickListener (CB_listener);
        CB_change_sum.setOnClickListener (CB_listener);

        View.OnClickListener B_listener = new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                switch (v.getId ()){
                    case R.id.dialog_edit_operation_Button_apply:
                        // Steps run in this order: rename, then category reset or change, then
                        // sum; each step works on the whole IDs array.
                        if (CB_rename.isChecked ()){
                            String name = ET_rename.getText ().toString ();
                            for (long ID: IDs){
                                helper.renameOperation (ID, name);
                            }
                        }
                        if (CB_category_none.isChecked ()){
                            helper.resetCategory (IDs);
                        }
                        if (CB_change_category.isChecked ()){
                            helper.changeCategory (IDs, S_category.getSelectedItemId ());
                        }
                        if (CB_change_sum.isChecked ()){
                            // An empty field counts as 0. For ET_rub 12 and ET_kop 5 the new sum
                            // is 12*100+5 = 1205; with ET_rub empty and ET_kop 50 it is 50.
                            long rub=0, kop=0;
                            if (ET_rub.getText ().length ()!=0){
                                rub = Long.valueOf (ET_rub.getText ().toString ())*100;
                            }
                            if (ET_kop.getText ().length ()!=0){
                                kop = Long.valueOf (ET_kop.getText ().toString ());
                            }
                            long newSum = rub + kop;
                            helper.changeOperationsSums (IDs, newSum);
                        }
                        // Unchecking every row brings the checked count to zero, which ends the
                        // action mode.
                        int size = LV_search_results.getCount ();
                        for (int i=0; i<size; i++){
                            LV_search_results.setItemChecked (i, false);
                        }
                        // cancel also dismisses the dialog, so the categories cursor is closed at
                        // this point.
                        dialog.cancel ();
                        helper.updateWidgets ();
                        // Reruns the stored query so the edited rows, the totals and the count
                        // reload; rows that no longer match the clause drop out of the list.
                        search(SELECTION, descriptionArgs);
                        break;
                    case R.id.dialog_edit_operation_Button_cancel:
                        dialog.cancel ();
                        break;
                }
            }
        };
        B_apply.setOnClickListener (B_listener);
        B_cancel.setOnClickListener (B_listener);
        return dialog;
    }

    /**
     * Asks for confirmation, then deletes each id in IDs through helper, refreshes the widgets and
     * reruns the stored search before closing.
     */
    private Dialog deleteOperationsDialog (final long [] IDs) {
        final Dialog dialog = new Dialog (getActivity (), R.style.dialog);
        dialog.setCancelable (true);
        dialog.setContentView (R.layout.dialog_delete_operations);

        Button B_cancel = (Button) dialog.findViewById (R.id.dialog_delete_operations_Button_cancel);
        Button B_delete = (Button) dialog.findViewById (R.id.dialog_delete_operations_Button_delete);

        View.OnClickListener listener = new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                switch (v.getId ()) {
                    case R.id.dialog_delete_operations_Button_cancel:
                        dialog.cancel ();
                        break;
                    case R.id.dialog_delete_operations_Button_delete:
                        for (long ID : IDs) {
                            helper.deleteOperation(ID);
                        }
                        helper.updateWidgets ();
                        search(SELECTION,descriptionArgs);
                        dialog.cancel ();
                        break;
                }
            }
        };
        B_cancel.setOnClickListener (listener);
        B_delete.setOnClickListener (listener);
        return dialog;
    }

    /**
     * Edits the comment of the checked row; the caller shows this dialog only when exactly one row
     * is checked. The initial text and the delete and ok actions all read the checked ids from the
     * list at the moment they run.
     */
    private Dialog editOperationsComment(long[] IDs) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_edit_operation_comment);

        final EditText ET_comment = (EditText) dialog.findViewById(R.id.dialog_edit_operation_comment_EditText);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_cancel);
        Button B_delete = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_delete);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_ok);

        String COMMENT = helper.getOperationComment (LV_search_results.getCheckedItemIds ());
        // A null comment leaves the field with its layout default.
        if (COMMENT!=null) {
            ET_comment.setText(COMMENT);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_edit_operation_comment_button_cancel:
                        dialog.cancel ();
                        break;
                    case R.id.dialog_edit_operation_comment_button_delete:
                        // Removes the comment through helper, then reruns the search so the row
                        // shows no comment.
                        helper.deleteOperationComment (LV_search_results.getCheckedItemIds ());
                        search(SELECTION,descriptionArgs);
                        dialog.cancel ();
                        break;
                    case R.id.dialog_edit_operation_comment_button_ok:
                        // Saves the field text, which may be empty, for the checked ids.
                        helper.setOperationComment (ET_comment.getText ().toString (),
                                LV_search_results.getCheckedItemIds ());
                        search(SELECTION,descriptionArgs);
                        dialog.cancel ();
                        break;
                }
            }
        };
        B_cancel.setOnClickListener (listener);
        B_delete.setOnClickListener (listener);
        B_ok.setOnClickListener (listener);
        return dialog;
    }
}
