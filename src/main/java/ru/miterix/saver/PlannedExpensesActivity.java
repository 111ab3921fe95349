/*
 * Lists planned-expense rows from the PLANS table whose category is 0, and lets the user act on
 * several rows at once. onCreate opens the database, binds a cursor adapter to the list and turns
 * on multi-choice modal mode. Selecting rows starts a contextual action bar whose menu opens
 * dialogs to delete rows, remove connections, edit sums and names, or set a planning date for the
 * checked ids. Each dialog passes the ids to Helper, ends the action mode, refreshes widgets and
 * calls onResume, which re-queries the table and swaps the new cursor into the adapter.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.ListViewPlanCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class PlannedExpensesActivity extends AppCompatActivity {
    SaverDBHelper DBHelper;
    SQLiteDatabase DB;
    ListViewPlanCursorAdapter adapter;
    ListView LV_Plans;
    TextView TV_EmptyView;
    /**
     * Holds the current action mode, set when the contextual bar is created. Every dialog button
     * calls finish on it, and the dialogs are opened only from its menu while it is active.
     */
    ActionMode CAB;
    Helper helper;
    /**
     * Column list shared by both queries. "_id" must be present because the cursor adapter and
     * getCheckedItemIds rely on it for row ids.
     */
    String[] columns = {"_id", "category", "name", "sum", "operation_id", "state", "planning_date"};
    /**
     * Builds the WHERE clause "category=0" by concatenation, so both queries pass no selection
     * arguments.
     */
    String selection = "category=" + 0;

    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Counts checked rows from the list itself rather than using position and checked, so
            // the title is correct after any toggle. For example, three checked rows give the
            // title text followed by " 3".
            int SELECTION = LV_Plans.getCheckedItemIds().length;
            mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu_plans, menu);
            CAB = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports the menu as unchanged; the menu is fixed once it is inflated
            // in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.context_menu_plans_delete:
                    // Each action captures the ids checked at click time, and the dialog works on
                    // that array.
                    deletePlansDialog(LV_Plans.getCheckedItemIds()).show();
                    break;
                case R.id.context_menu_plans_edit:
                    editPlansDialog(LV_Plans.getCheckedItemIds()).show();
                    break;
                case R.id.context_menu_plans_date:
                    editPlanningDateDialog(LV_Plans.getCheckedItemIds()).show();
                    break;
            }
            // The action mode stays open here; the dialog buttons finish it instead.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planned_expenses_coordinator);

        // Bounds of the planning period, read as epoch milliseconds. A missing key gives 0, which
        // formats as the epoch start date in the subtitle.
        SharedPreferences planning_pref = getSharedPreferences("planning_preferences", MODE_PRIVATE);
        Date start = new Date(planning_pref.getLong("PREFERENCES_START_DATE", 0));
        Date end = new Date(planning_pref.getLong("PREFERENCES_END_DATE", 0));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_planned_expenses_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_activity_planned_expenses);
        // The subtitle shows the period as " c <start> до <end>" using Helper's short date format.
        getSupportActionBar().setSubtitle(" c " + Helper.DateF_Short.format(start) + " до " + Helper.DateF_Short.format(end));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();
        helper = new Helper(this);

        LV_Plans = (ListView) findViewById(R.id.activity_planned_expenses_ListView);
        TV_EmptyView = (TextView) findViewById(R.id.activity_planned_expenses_ListView_emptyView);

        // This first cursor is ordered by operation_id. onResume always runs after onCreate and
        // replaces it with a cursor ordered by state and then sum, and that is the order the list
        // shows.
        Cursor cursor = DB.query("PLANS", columns, selection, null, null, null, "operation_id");
        adapter = new ListViewPlanCursorAdapter(this, R.layout.list_view_item_plan, cursor, ListViewPlanCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_Plans.setAdapter(adapter);
        LV_Plans.setEmptyView(TV_EmptyView);
        LV_Plans.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_Plans.setMultiChoiceModeListener(listener);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_planned_expenses_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (getApplicationContext(), NewPlanActivity.class);
                // Opens the plan editor in expense mode. The new row appears when onResume
                // re-queries after the user comes back here.
                intent.putExtra("PLAN_TYPE", NewPlanActivity.TYPE_EXPENSES);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sorts by state ascending, then by larger sums first. For example, two rows with state 0
        // and sums 500 and 1200 show 1200 first. changeCursor closes the previous cursor.
        Cursor cursor = DB.query("PLANS", columns, selection, null, null, null, "state ASC, sum DESC");
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swapping in null closes the adapter's last cursor before the helper closes the database
        // it came from.
        adapter.changeCursor(null);
        DBHelper.close();
    }

    /**
     * Builds a three-button dialog for the given ids but does not show it; the caller shows it.
     */
    private Dialog deletePlansDialog(final long[] IDs) {
        final Dialog dialog = new Dialog(PlannedExpensesActivity.this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_delete_plans);

        Button B_cancel, B_delete, B_removeConnections;

        B_cancel = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_cancel);
        B_delete = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_delete);
        B_removeConnections = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_removeConnections);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_delete_plans_Button_cancel:
                        dialog.cancel();
                        CAB.finish();
                        break;
                    case R.id.dialog_delete_plans_Button_delete:
                        // The table changes first, then widgets are refreshed and onResume
                        // re-queries, so both reflect the deletion. CAB.finish clears the list
                        // selection.
                        helper.deletePlans(IDs);
                        dialog.cancel();
                        CAB.finish();
                        helper.updateWidgets();
                        onResume();
                        break;
                    case R.id.dialog_delete_plans_Button_removeConnections:
                        // Same flow as delete, but applies Helper.removePlansConnections to the
                        // ids instead of deletePlans.
                        helper.removePlansConnections(IDs);
                        dialog.cancel();
                        CAB.finish();
                        helper.updateWidgets();
                        onResume();
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_delete.setOnClickListener(listener);
        B_removeConnections.setOnClickListener(listener);
        return dialog;
    }

    private Dialog editPlansDialog(final long[] IDs) {
        final Dialog dialog = new Dialog(PlannedExpensesActivity.this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_edit_plans);

        final CheckBox CB_change_sum, CB_rename;
        final EditText ET_sum_rub, ET_sum_kop, ET_rename;

        CB_change_sum = (CheckBox) dialog.findViewById(R.id.dialog_edit_plans_CheckBox_change_sum);
        ET_sum_rub = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_rub);
        ET_sum_kop = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_kop);
        CB_rename = (CheckBox) dialog.findViewById(R.id.dialog_edit_plans_CheckBox_rename);
        ET_rename = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_rename);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_plans_Button_cancel);
        Button B_apply = (Button) dialog.findViewById(R.id.dialog_edit_plans_Button_apply);

        // Each input group starts hidden and is shown only while its checkbox is ticked. Apply
        // reads only the fields whose checkbox is ticked.
        ET_sum_rub.setVisibility(View.GONE);
        ET_sum_kop.setVisibility(View.GONE);
        ET_rename.setVisibility(View.GONE);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                switch (v.getId()) {
                    case R.id.dialog_edit_plans_CheckBox_change_sum:
                        if (isChecked) {
                            ET_sum_rub.setVisibility(View.VISIBLE);
                            ET_sum_kop.setVisibility(View.VISIBLE);
                        } else {
                            ET_sum_rub.setVisibility(View.GONE);
                            ET_sum_kop.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.dialog_edit_plans_CheckBox_rename:
                        if (isChecked) {
                            ET_rename.setVisibility(View.VISIBLE);
                        } else {
                            ET_rename.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        };

        CB_change_sum.setOnCheckedChangeListener(listener);
        CB_rename.setOnCheckedChangeListener(listener);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_edit_plans_Button_apply:
                        if (CB_change_sum.isChecked()) {
                            // The sum is rub text times 100 plus kop text. For example, "12" and
                            // "5" give 1205. An empty field counts as 0, so if both are empty the
                            // sum is set to 0.
                            long sum, rub = 0, kop = 0;
                            if (ET_sum_rub.getText().length() != 0) {
                                rub = Long.valueOf(ET_sum_rub.getText().toString()) * 100;
                            }
                            if (ET_sum_kop.getText().length() != 0) {
                                kop = Long.valueOf(ET_sum_kop.getText().toString());
                            }
                            sum = rub + kop;
                            helper.changePlannedSums(IDs, sum);
                        }
                        if (CB_rename.isChecked()) {
                            // The rename runs after any sum change, and each applies one value to
                            // every id in the array.
                            helper.renamePlans(IDs, ET_rename.getText().toString());
                        }
                        dialog.cancel();
                        CAB.finish();
                        helper.updateWidgets();
                        onResume();
                        break;
                    case R.id.dialog_edit_plans_Button_cancel:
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

    private Dialog editPlanningDateDialog(final long[] IDs) {
        final Dialog pickDateDialog = new Dialog(PlannedExpensesActivity.this, R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_material_plans);

        // Copies the current window attributes before changing them, so only width and height
        // change and the dialog spans the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Starts at the current date and time. Only year, month and day are ever overwritten, so
        // the stored timestamp keeps the time of day at which the dialog was built.
        final Calendar selected_date = Calendar.getInstance();

        final DatePicker DP_datePicker;
        Button B_select, B_reset;

        DP_datePicker = (DatePicker) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_datePicker);
        B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_select);
        B_reset = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_reset);

        pickDateDialog.setCancelable(true);

        final int SDK_INT;
        SDK_INT = Build.VERSION.SDK_INT;
        // Before API 21 the picker shows only its calendar view. From API 11 onward that view
        // starts weeks on the locale's first day.
        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DP_datePicker.setSpinnersShown(false);
            if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                DP_datePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
            }
        }

        DatePicker.OnDateChangedListener DP_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selected_date.set(Calendar.YEAR, year);
                selected_date.set(Calendar.MONTH, monthOfYear);
                selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };

        View.OnClickListener B_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 21-22 the date listener is not reliable, so read the picker directly
                if (SDK_INT == Build.VERSION_CODES.LOLLIPOP | SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
                    selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
                    selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
                }

                switch (v.getId()) {
                    case R.id.dialog_date_picker_material_plans_Button_select:
                        // Select stores the chosen day in epoch milliseconds, and Reset stores 0.
                        // Both paths then close the dialog, end the action mode, refresh widgets
                        // and re-query.
                        helper.setPlansPlanningDate(IDs, selected_date.getTimeInMillis());
                        break;
                    case R.id.dialog_date_picker_material_plans_Button_reset:
                        helper.setPlansPlanningDate(IDs, 0);
                        break;
                }
                pickDateDialog.cancel();
                CAB.finish();
                helper.updateWidgets();
                onResume();
            }
        };

        // init sets the picker to today and attaches the date listener, so selected_date follows
        // each change the user makes.
        DP_datePicker.init(selected_date.get(Calendar.YEAR), selected_date.get(Calendar.MONTH), selected_date.get(Calendar.DAY_OF_MONTH), DP_listener);

        B_select.setOnClickListener(B_listener);
        B_reset.setOnClickListener(B_listener);

        return pickDateDialog;
    }

}
