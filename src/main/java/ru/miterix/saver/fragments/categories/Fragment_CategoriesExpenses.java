/*
 * Shows the expense categories, the rows of the CLASSES table with category 0 sorted by name, in a
 * list that supports multi-select with a contextual action bar. onCreateView opens a writable
 * database through SaverDBHelper and binds a cursor over it; onDestroyView closes both. Tapping a
 * row opens StatsActivity for that category when Helper reports the full version or a test period,
 * and otherwise shows a toast. Selecting rows starts an action mode whose delete and edit items
 * open dialogs. Their buttons call Helper, requery the list and finish the action mode held in
 * CAB.
 */
package ru.miterix.saver.fragments.categories;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.StatsActivity;
import ru.miterix.saver.database.SaverDBHelper;

public class Fragment_CategoriesExpenses extends Fragment {

    ListView LV_expenses;
    SimpleCursorAdapter adapter_expenses;

    SaverDBHelper DBHelper;
    /**
     * Kept open for the life of the view so the dialogs can requery the list after a change.
     */
    SQLiteDatabase DB;

    /**
     * Set when the action mode is created. The dialogs finish the mode through this field, and
     * they are opened only from that mode's menu.
     */
    ActionMode CAB;

    /**
     * _id must be in the projection, because the cursor adapter and the list's checked item ids
     * rely on it.
     */
    String[] columns = {"_id", "category", "name"};
    String expenses_selection = "category=0";

    Helper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        helper = new Helper(getActivity());

        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getWritableDatabase();

        LV_expenses = (ListView) view.findViewById(R.id.fragment_categories_listView);
        LV_expenses.setEmptyView((TextView) view.findViewById(R.id.fragment_categories_listView_emptyView));
        Cursor C_expenses = DB.query("CLASSES", columns, expenses_selection, null, null, null, "name");
        String[] from = {"name"};
        int[] to = {R.id.list_view_item_category_name};
        // Only the name column is shown. Each row's _id becomes its item id, which the click
        // listener and getCheckedItemIds use.
        adapter_expenses = new SimpleCursorAdapter(getActivity(), R.layout.list_view_item_category, C_expenses, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_expenses.setAdapter(adapter_expenses);
        // Modal multiple choice starts the action mode on a long press and passes check changes to
        // the listener below.
        LV_expenses.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_expenses.setMultiChoiceModeListener(new ExpensesMultiChoiceModeListener());
        LV_expenses.setOnItemClickListener(listener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor and the database opened in onCreateView are released with the view.
        adapter_expenses.getCursor().close();
        DBHelper.close();
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The single | evaluates both helper checks even when the first is true; either one
            // being true opens the statistics screen.
            if (helper.isFullVersion() | helper.isTestPeriod()){
                Intent intent = new Intent(getActivity(), StatsActivity.class);
                // id is the tapped row's _id, and type 0 matches this list's category=0 filter.
                intent.putExtra("CATEGORY_ID", id);
                intent.putExtra("CATEGORY_TYPE", 0);
                startActivity(intent);
            }else {
                Toast.makeText(getActivity(), "Просмотр статистики недоступен в базовой версии.",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Builds, but does not show, a dialog that deletes every category whose id is in IDs once the
     * user confirms.
     */
    private Dialog deleteCategoriesDialog(final long[] IDs){

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_delete_categories);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_delete_categories_Button_cancel);
        Button B_delete = (Button) dialog.findViewById(R.id.dialog_delete_categories_Button_delete);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_delete_categories_Button_cancel:
                        dialog.cancel();
                        CAB.finish();
                        break;
                    case R.id.dialog_delete_categories_Button_delete:
                        // Each id is removed through Helper one at a time.
                        for(long ID:IDs){
                            helper.deleteCategory(ID);
                        }
                        // A fresh query replaces the list cursor so deleted rows disappear;
                        // changeCursor also closes the old cursor.
                        adapter_expenses.changeCursor(DB.query("CLASSES", columns, expenses_selection, null, null, null, "name"));
                        dialog.cancel();
                        // Finishing the action mode clears the selection. Closing the dialog by
                        // back or an outside touch skips this and leaves the mode open.
                        CAB.finish();
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_delete.setOnClickListener(listener);

        return dialog;
    }

    /**
     * Builds a dialog that applies one new name, typed into ET_rename, to all the selected
     * categories at once.
     */
    private Dialog editCategoriesDialog(final long[] IDs){

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_edit_categories);

        final EditText ET_rename = (EditText) dialog.findViewById(R.id.dialog_edit_categories_EditText_rename);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_categories_Button_cancel);
        Button B_apply = (Button) dialog.findViewById(R.id.dialog_edit_categories_Button_apply);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_edit_categories_Button_apply:
                        // The text goes to Helper as typed; nothing here trims it or checks that
                        // it is empty.
                        helper.renameCategories(IDs, ET_rename.getText().toString());
                        adapter_expenses.changeCursor(DB.query("CLASSES", columns, expenses_selection, null, null, null, "name"));
                        dialog.cancel();
                        CAB.finish();
                        break;
                    case R.id.dialog_edit_categories_Button_cancel:
                        dialog.cancel();
                        CAB.finish();
                        break;
                }
            }
        };

        B_apply.setOnClickListener(onClickListener);
        B_cancel.setOnClickListener(onClickListener);

        return dialog;
    }

    class ExpensesMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Show the number of selected items in the title
            int SELECTION = LV_expenses.getCheckedItemIds().length;
            // Counts the checked rows after the change, so checking a third row shows the
            // selection title followed by 3.
            mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            //Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_categories, menu);
            CAB = mode;
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as it was inflated.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.context_menu_categories_delete:
                    deleteCategoriesDialog(LV_expenses.getCheckedItemIds()).show();
                    break;
                case R.id.context_menu_categories_edit:
                    editCategoriesDialog(LV_expenses.getCheckedItemIds()).show();
                    break;
            }
            // Returning true marks the click as handled; the mode stays open until a dialog button
            // finishes it.
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

    }
}
