/*
 * Shows a savings plan for a period the user picks and explains how its daily figure is reached.
 * onResume rebuilds all state each time it runs: it reopens the database, reads the period bounds
 * and the saved amount from the planning_preferences store, asks Helper for the balance at the
 * period start, the planned income and expenses and the daily figure, and then writes a text
 * breakdown and an error line. The two dialogs write the period bounds or the saved amount back to
 * those preferences, refresh widgets through Helper and call onResume directly. The screen is
 * therefore recomputed from storage, not patched in place.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.database.SaverDBHelper;

public class PlanningActivity extends AppCompatActivity {

    /**
     * Keys in the planning_preferences store. The two dates hold epoch milliseconds, and onResume
     * treats 0 as no data. The saved amount is in hundredths, built in changeSaved as the whole
     * part times 100 plus the fraction.
     */
    public final static String PREFERENCES_START_DATE = "PREFERENCES_START_DATE";
    public final static String PREFERENCES_END_DATE = "PREFERENCES_END_DATE";
    public final static String PREFERENCES_SAVED = "PREFERENCES_SAVED";

    /**
     * Recreated on every onResume; onDestroy closes whichever helper is current.
     */
    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    SharedPreferences PlanningPreferences;
    Helper helper;

    /**
     * Filled in onResume and read by checkForErrors. LENGTH is the period in whole days, START the
     * source balance at the period start, SAVED the reserved amount in hundredths and SSR the
     * daily figure from Helper.
     */
    int LENGTH;
    long SAVED, EXPENSES, INCOME, START;
    double SSR;
    Date start, end;

    TextView TV_hint_1, TV_hint_4, TV_hint_5, TV_hint_6, TV_error;
    LinearLayout LL_saved;
    TextView TV_saved_title;

    Button Button_sources, Button_start, Button_end;
    TextView TV_planned_income, TV_planned_expenses, TV_saved, TextView_SSR, TV_check;
    Button Button_planned_income, Button_planned_expenses, Button_saved;

    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy\nHH.mm.ss.SSSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planning);

        Button_start = (Button) findViewById(R.id.activity_planning_Button_start);
        Button_end = (Button) findViewById(R.id.activity_planning_Button_end);

        TV_planned_income = (TextView) findViewById(R.id.activity_planning_TextView_planned_income);
        Button_planned_income = (Button) findViewById(R.id.activity_planning_Button_planned_income);

        TV_planned_expenses = (TextView) findViewById(R.id.activity_planning_TextView_planned_expenses);
        Button_planned_expenses = (Button) findViewById(R.id.activity_planning_Button_planned_expenses);

        TV_saved = (TextView) findViewById(R.id.activity_planning_TextView_saved);
        Button_saved = (Button) findViewById(R.id.activity_planning_Button_saved);

        TextView_SSR = (TextView) findViewById(R.id.activity_planning_TextView_SSR);
        TV_check = (TextView) findViewById(R.id.activity_planning_TextView_CHECK);
        LL_saved = (LinearLayout) findViewById(R.id.activity_planning_LinearLayout_saved);
        TV_saved_title = (TextView) findViewById(R.id.activity_planning_TextView_saved_title);

        TV_hint_1 = (TextView) findViewById(R.id.activity_planning_hint_1);
        TV_hint_4 = (TextView) findViewById(R.id.activity_planning_hint_4);
        TV_hint_5 = (TextView) findViewById(R.id.activity_planning_hint_5);
        TV_hint_6 = (TextView) findViewById(R.id.activity_planning_hint_6);
        TV_error = (TextView) findViewById(R.id.activity_planning_TextView_error);

        // Kept apart from the default preferences: the planning dates and the saved amount live
        // here, while the display switches SHOW_HINTS and ADVANCED_USER are read from the default
        // store.
        PlanningPreferences = getSharedPreferences("planning_preferences", MODE_PRIVATE);
        helper = new Helper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_planning_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_planning));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LENGTH = 0;
        SAVED = EXPENSES = INCOME = START = 0;
        SSR = 0;

        // The connection of the previous call is closed before a new one is opened.
        if (DBHelper != null) DBHelper.close();
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();

        // A missing key gives epoch 0, which the branches below show as no data. With both bounds
        // unset LENGTH becomes 0, and checkForErrors reports a zero-length period.
        start = new Date(PlanningPreferences.getLong(PREFERENCES_START_DATE, 0));
        end = new Date(PlanningPreferences.getLong(PREFERENCES_END_DATE, 0));

        if (start.getTime() == 0) {
            Button_start.setText(R.string.activity_planning_no_data);
        } else {
            Button_start.setText(Helper.DateF_Short.format(start));
        }

        if (end.getTime() == 0) {
            Button_end.setText(R.string.activity_planning_no_data);
        } else {
            Button_end.setText(Helper.DateF_Short.format(end));
        }

        // Balance at the period start: the first getAllSourcesSum call minus the second, which
        // differ only in the middle argument. create_check_text computes the same pair again as
        // AVAILABLE.
        START = helper.getAllSourcesSum(start, 0, 1) - helper.getAllSourcesSum(start, 1, 1);
        INCOME = helper.getPLANS(1); // cat = 1
        TV_planned_income.setText(Helper.formatLongValue(INCOME));

        EXPENSES = helper.getPLANS(0); // cat = 0
        TV_planned_expenses.setText(Helper.formatLongValue(EXPENSES));

        SAVED = PlanningPreferences.getLong(PREFERENCES_SAVED, 0);
        TV_saved.setText(Helper.formatLongValue(SAVED));

        SSR = helper.getSSR();
        // Whole days between the bounds, with integer division truncating toward zero. 1 March
        // 00:00 to 31 March 00:00 gives 2592000000 / 86400000 = 30, and a 36-hour span gives 1. An
        // end before the start gives a negative count, but an end less than a day before the start
        // truncates to 0.
        LENGTH = (int) ((end.getTime() - start.getTime()) / 86400000L);

        // The daily figure is cast to long before formatting, which drops any fraction.
        TextView_SSR.setText(Helper.formatLongValue((long) SSR));

        TV_check.setText(create_check_text());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean show_hints = sharedPref.getBoolean("SHOW_HINTS", true);

        // SHOW_HINTS comes from the default preferences and defaults to on.
        if (!show_hints) {
            TV_hint_1.setVisibility(View.GONE);
            TV_hint_4.setVisibility(View.GONE);
            TV_hint_5.setVisibility(View.GONE);
            TV_hint_6.setVisibility(View.GONE);
        }

        boolean show_saved = sharedPref.getBoolean("ADVANCED_USER", false);

        // Without ADVANCED_USER the saved-amount block and hint 6 are hidden, so hint 6 appears
        // only when both switches allow it.
        if (!show_saved) {
            TV_saved_title.setVisibility(View.GONE);
            LL_saved.setVisibility(View.GONE);
            TV_hint_6.setVisibility(View.GONE);
        }

        // Runs last because it reads LENGTH, START and SSR, all set above.
        checkForErrors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Opened in onResume, which may not have run.
        if (DBHelper != null) DBHelper.close();
    }

    /**
     * Shows at most one error, checked in this order: zero length, negative length, a negative
     * start balance, a negative daily figure. For example, a reversed period with a negative
     * balance reports only the negative length. Any error turns the daily figure red; otherwise it
     * is green and the error line is hidden.
     */
    private void checkForErrors () {
        if (LENGTH == 0) {
            TV_error.setVisibility(View.VISIBLE);
            TV_error.setText(getString(R.string.activity_planning_error_zero_length));
            TextView_SSR.setTextColor(getResources().getColor(R.color.RED_800));
        } else if (LENGTH < 0) {
            TV_error.setVisibility(View.VISIBLE);
            TV_error.setText(getString(R.string.activity_planning_error_negative_length));
            TextView_SSR.setTextColor(getResources().getColor(R.color.RED_800));
        } else if (START < 0) {
            TV_error.setVisibility(View.VISIBLE);
            TV_error.setText(getString(R.string.activity_planning_error_negative_start));
            TextView_SSR.setTextColor(getResources().getColor(R.color.RED_800));
        } else if (SSR < 0) {
            TV_error.setVisibility(View.VISIBLE);
            TV_error.setText(getString(R.string.activity_planning_error_negative_SSR));
            TextView_SSR.setTextColor(getResources().getColor(R.color.RED_800));
        } else {
            TextView_SSR.setTextColor(getResources().getColor(R.color.GREEN_800));
            TV_error.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the explanatory paragraph from localized fragments: the balance at the start date,
     * planned income and expenses with their qualifying plans, the saved amount and the per-day
     * formula. It reads the start and end fields, so onResume must set them first, and it queries
     * DB directly as well as through Helper.
     */
    public String create_check_text() {
        helper.getPeriodStartDate();
        helper.getPeriodEndDate();

        long PLANNED_INCOME = helper.getPLANS(1); // cat = 1
        long PLANNED_EXPENSES = helper.getPLANS(0); // cat = 0

        // Same value as START in onResume, computed again here.
        long AVAILABLE = helper.getAllSourcesSum(start, 0, 1) - helper.getAllSourcesSum(start, 1, 1);

        StringBuilder builder = new StringBuilder();

        String string_1 = getString(R.string.activity_planning_check_text_1);
        String string_2 = getString(R.string.activity_planning_check_text_2);
        String string_3 = getString(R.string.activity_planning_check_text_3);
        String string_4 = getString(R.string.activity_planning_check_text_4);
        String string_4_1 = getString(R.string.activity_planning_check_text_4_1);
        String string_5 = getString(R.string.activity_planning_check_text_5);
        String string_6 = getString(R.string.activity_planning_check_text_6);
        String string_7 = getString(R.string.activity_planning_check_text_7);
        String string_8 = getString(R.string.activity_planning_check_text_8);
        String string_8_1 = getString(R.string.activity_planning_check_text_8_1);
        String string_9 = getString(R.string.activity_planning_check_text_9);
        String string_10 = getString(R.string.activity_planning_check_text_10);
        String string_11 = getString(R.string.activity_planning_check_text_11);

        builder
                .append(string_1)
                .append(Helper.DateF_Long.format(start) + " ")
                .append(string_2)
                .append(Helper.formatLongValue(helper.getAllSourcesSum(start, 0, 1)) + ". ");
        builder.append(string_3 + Helper.formatLongValue(helper.getAllSourcesSum(start, 1, 1)) + ". ");
        builder
                .append(string_4)
                .append(Helper.formatLongValue(AVAILABLE))
                .append(". ");

        Cursor cursor;

        // The whole income section, header and plan list alike, appears only when the planned
        // income total is nonzero.
        if (!(PLANNED_INCOME == 0)) {
            builder
                    .append(string_5)
                    .append(Helper.DateF_Long.format(end) + " ")
                    .append(string_6)
                    .append(Helper.formatLongValue(PLANNED_INCOME))
                    .append(". ");
            String[] columns = {"name", "sum", "operation_id", "_id"};
            // Plans with planning_date 0 count for every period. Dated plans count only within the
            // half-open range [start, end), so a plan dated exactly at end is left out.
            String whereClause = "(category=1) AND (" + "(planning_date=0) OR (" + "planning_date>=" + start.getTime()
                    + " AND " + "planning_date<" + end.getTime() + "))";
            String groupBy = null;
            String having = null;
            // Largest sums are listed first.
            String sortOrder = "sum DESC";

            cursor = DB.query("PLANS", columns, whereClause, null, groupBy, having, sortOrder);
            if (cursor.moveToFirst()) {
                builder.append(string_4_1);
                do {
                    // A row is listed when it has no linked operation (operation_id 0) or when
                    // isPlanDoneInsideThePeriod returns true for its _id. Other rows are read but
                    // add nothing.
                    if ((cursor.getInt(cursor.getColumnIndex("operation_id")) == 0)
                            || (helper.isPlanDoneInsideThePeriod(cursor.getLong(cursor.getColumnIndex("_id"))))) {
                        // Each entry is a tab, a dash, the name and the formatted sum in
                        // parentheses, followed by ';' and a newline. The two deletions after the
                        // loop rely on that ending.
                        StringBuilder plan = new StringBuilder("\t- ");
                        plan.append(cursor.getString(cursor.getColumnIndex("name")));
                        plan.append(" ");
                        plan.append("(" + Helper.formatLongValue( cursor.getLong(cursor.getColumnIndex("sum"))) + ");");
                        plan.append("\n");
                        builder.append(plan.toString());
                    }

                } while (cursor.moveToNext());
                // replace the trailing ";\n" with "."
                builder.deleteCharAt(builder.length() - 1);
                builder.deleteCharAt(builder.length() - 1);
                builder.append(".");
            }
            // Closed inside the branch because the cursor is only opened there.
            cursor.close();
        }

        // Mirrors the income section with category 0. The column order differs, but every column
        // is looked up by name.
        if (!(PLANNED_EXPENSES == 0)) {

            builder
                    .append(string_7)
                    .append(Helper.formatLongValue(PLANNED_EXPENSES))
                    .append(". ");

            String[] columns = {"name", "sum", "_id", "operation_id"};
            String whereClause = "(category=0) AND (" + "(planning_date=0) OR (" + "planning_date>=" + start.getTime()
                    + " AND " + "planning_date<" + end.getTime() + "))";
            String groupBy = null;
            String having = null;
            String sortOrder = "sum DESC";

            cursor = DB.query("PLANS", columns, whereClause, null, groupBy, having, sortOrder);
            if (cursor.moveToFirst()) {
                builder.append(string_4_1);
                do {
                    if ((cursor.getInt(cursor.getColumnIndex("operation_id")) == 0)
                            || (helper.isPlanDoneInsideThePeriod(cursor.getLong(cursor.getColumnIndex("_id"))))) {
                        StringBuilder plan = new StringBuilder("\t- ");
                        plan.append(cursor.getString(cursor.getColumnIndex("name")));
                        plan.append(" ");
                        plan.append("(" + Helper.formatLongValue( cursor.getLong(cursor.getColumnIndex("sum"))) + ");");
                        plan.append("\n");
                        builder.append(plan.toString());
                    }
                } while (cursor.moveToNext());
                // replace the trailing ";\n" with "."
                builder.deleteCharAt(builder.length() - 1);
                builder.deleteCharAt(builder.length() - 1);
                builder.append(".");
            }
            cursor.close();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The same key ADVANCED_USER that onResume uses to show the saved block.
        boolean show_saved = sharedPref.getBoolean("ADVANCED_USER", false);
        // A local that shadows the field and holds the same stored value.
        long SAVED = PlanningPreferences.getLong(PREFERENCES_SAVED, 0);

        // A non-short-circuit OR of booleans: the line appears when an amount is stored or when
        // ADVANCED_USER is on, so an advanced user also sees a 0.
        if (!(SAVED == 0) | show_saved) {
            builder
                    .append(string_8)
                    .append(Helper.formatLongValue(PlanningPreferences.getLong(PREFERENCES_SAVED, 0)))
                    .append(". ");
        }

        // Computed the same way as LENGTH. When it is 0, the formula and the day count are left
        // out entirely.
        Integer N = (int) ((end.getTime() - start.getTime()) / 86400000L);

        if (!(N == 0)) {
            builder.append(string_8_1);
            builder.append("(");
            // Zero terms are omitted. With available 50000, income 0, expenses 20000, saved 0 and
            // N 10, only the available and expense terms are printed, followed by ")/10".
            if (!(AVAILABLE == 0)) {
                builder.append(Helper.formatLongValue(AVAILABLE));
            }
            if (!(PLANNED_INCOME == 0)) {
                builder.append(" + " + Helper.formatLongValue(PLANNED_INCOME));
            }
            if (!(PLANNED_EXPENSES == 0)) {
                builder.append(" - " + Helper.formatLongValue(PLANNED_EXPENSES));
            }
            if (!(SAVED == 0)) {
                builder.append(" - " + Helper.formatLongValue(SAVED));
            }
            builder.append(")/" + Integer.toString(N));
            // The value after '=' comes from Helper.getSSR(), not from the terms printed here, and
            // is cast to long before formatting.
            builder.append(" = " + Helper.formatLongValue((long) helper.getSSR()));
            builder.append(string_9);

            // Chooses the word form for the day count. Counts ending in 1 other than 11 use
            // length_1, so 1, 21 and 101 do, while 11, 12 and 25 use length_3. N % 10 keeps the
            // sign, so a negative count such as -1 falls to length_3.
            boolean isPlural1 = ((N % 10 == 1) & (!(N == 11)));

            if (isPlural1) {
                builder.append(Integer.toString(N) + " " + getString(R.string.activity_planning_TextView_length_1));
            } else {
                builder.append(Integer.toString(N) + " " + getString(R.string.activity_planning_TextView_length_3));
            }

            builder.append(string_10)
            .append(Helper.formatLongValue((long) helper.getSSR()))
            .append(string_11);
        }

        return builder.toString();
    }

    private Dialog pickDateDialog(final int buttonID) {

        // The dialog is returned unshown for the caller to show. buttonID decides which preference
        // key the confirm button writes.
        final Dialog pickDateDialog = new Dialog(PlanningActivity.this, R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_material_planning);

        // Copies the window's current attributes so that only width and height change, stretching
        // the dialog to full width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Starts at the current time, and the switch replaces it with the stored bound for the
        // button. Any other buttonID keeps the current time.
        final Calendar selected_date = Calendar.getInstance();
        switch (buttonID) {
            case R.id.activity_planning_Button_start: {
                // Falls back to today only when the key is absent. A stored 0 opens the picker at
                // the epoch.
                selected_date.setTimeInMillis(PlanningPreferences.getLong(PREFERENCES_START_DATE, new Date().getTime()));
                break;
            }
            case R.id.activity_planning_Button_end: {
                selected_date.setTimeInMillis(PlanningPreferences.getLong(PREFERENCES_END_DATE, new Date().getTime()));
                break;
            }
        }
        // At local midnight, so confirming without touching the picker stores a whole day too.
        selected_date.set(Calendar.HOUR_OF_DAY, 0);
        selected_date.set(Calendar.MINUTE, 0);
        selected_date.set(Calendar.SECOND, 0);
        selected_date.set(Calendar.MILLISECOND, 0);


        final DatePicker DP_datePicker = (DatePicker) pickDateDialog.findViewById(R.id.dialog_date_picker_material_planning_datePicker);
        final Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_planning_Button_select);

        pickDateDialog.setCancelable(true);

        final int SDK_INT = Build.VERSION.SDK_INT;

        // Before API 21 the picker shows only its calendar view, and from API 12 that calendar
        // starts the week on the locale's first day.
        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DP_datePicker.setSpinnersShown(false);
            if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                DP_datePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
            }
        }

        // Keeps selected_date in step with the picker, always at local midnight.
        DatePicker.OnDateChangedListener DP_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selected_date.set(Calendar.YEAR, year);
                selected_date.set(Calendar.MONTH, monthOfYear);
                selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                selected_date.set(Calendar.HOUR_OF_DAY, 0);
                selected_date.set(Calendar.MINUTE, 0);
                selected_date.set(Calendar.SECOND, 0);
                selected_date.set(Calendar.MILLISECOND, 0);
            }
        };

        View.OnClickListener B_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.dialog_date_picker_material_planning_Button_select: {

                        SharedPreferences.Editor editor = PlanningPreferences.edit();

                        switch (buttonID) {
                            case R.id.activity_planning_Button_start: {

                                // On API 21 and 22 the picker's current fields are copied in at
                                // confirm time, instead of relying on what the change listener
                                // stored.
                                if ((SDK_INT == Build.VERSION_CODES.LOLLIPOP) | (SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
                                    selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
                                    selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
                                    selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
                                    selected_date.set(Calendar.HOUR_OF_DAY, 0);
                                    selected_date.set(Calendar.MINUTE, 0);
                                    selected_date.set(Calendar.SECOND, 0);
                                    selected_date.set(Calendar.MILLISECOND, 0);
                                }

                                editor.putLong(PREFERENCES_START_DATE, selected_date.getTimeInMillis());
                                break;
                            }
                            case R.id.activity_planning_Button_end: {
                                if ((SDK_INT == Build.VERSION_CODES.LOLLIPOP) | (SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
                                    selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
                                    selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
                                    selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
                                    selected_date.set(Calendar.HOUR_OF_DAY, 0);
                                    selected_date.set(Calendar.MINUTE, 0);
                                    selected_date.set(Calendar.SECOND, 0);
                                    selected_date.set(Calendar.MILLISECOND, 0);
                                }

                                editor.putLong(PREFERENCES_END_DATE, selected_date.getTimeInMillis());
                                break;
                            }
                        }
                        // commit writes synchronously, so the onResume call below reads the new
                        // value.
                        editor.commit();

                        helper.updateWidgets();
                        break;
                    }

                }
                // Reached on every click the listener gets: it closes the dialog and recomputes
                // the whole screen through onResume.
                pickDateDialog.cancel();
                onResume();
            }
        };

        // init shows the chosen date and registers DP_listener in one call.
        DP_datePicker.init(selected_date.get(Calendar.YEAR),
                            selected_date.get(Calendar.MONTH),
                            selected_date.get(Calendar.DAY_OF_MONTH), DP_listener);

        B_select.setOnClickListener(B_listener);
        return pickDateDialog;
    }

    /**
     * Dispatches by view id. The two date buttons share pickDateDialog, which uses the id to pick
     * the bound to edit, and any other id shows a short toast.
     */
    public void onButtonClick(View button) {
        Intent intent;

        switch (button.getId()) {
            case R.id.activity_planning_Button_end: {
                pickDateDialog(button.getId()).show();
                break;
            }
            case R.id.activity_planning_Button_planned_expenses: {
                intent = new Intent(this, PlannedExpensesActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.activity_planning_Button_planned_income: {
                intent = new Intent(this, PlannedIncomeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.activity_planning_Button_saved: {
                changeSaved();
                break;
            }
            case R.id.activity_planning_Button_start: {
                pickDateDialog(button.getId()).show();
                break;
            }
            default: {
                Toast MSG = Toast.makeText(PlanningActivity.this, "В разработке", Toast.LENGTH_SHORT);
                MSG.show();
            }
        }
    }

    /**
     * Edits the saved amount as a whole part and a hundredths part. The current value appears only
     * as hints, so both fields start empty.
     */
    public void changeSaved() {

        final Dialog dialog = new Dialog(PlanningActivity.this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_change_saved);

        final EditText EditText_rub = (EditText) dialog.findViewById(R.id.dialog_change_saved_EditText_rub);
        final EditText EditText_kop = (EditText) dialog.findViewById(R.id.dialog_change_saved_EditText_kop);
        Button Button_save = (Button) dialog.findViewById(R.id.dialog_change_saved_button_save);

        long SAVED = PlanningPreferences.getLong(PREFERENCES_SAVED, 0);

        // Splits hundredths: 12345 gives 123 and 45.
        long rub = SAVED / 100;
        long kop = SAVED % 100;

        EditText_rub.setHint(Helper.RUB.format(rub));
        EditText_kop.setHint(Helper.KOP.format(kop));

        Button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0, so saving with both fields empty stores 0 and does
                // not keep the old amount.
                long rub = 0, kop = 0;

                if (!(EditText_rub.getText().length() == 0)) {
                    rub = Long.valueOf(EditText_rub.getText().toString()) * 100;
                }

                if (!(EditText_kop.getText().length() == 0)) {
                    kop = Long.valueOf(EditText_kop.getText().toString());
                }

                // The whole part times 100 plus the fraction as typed: 12 and 5 give 1205. A
                // fraction of 150 is added unchanged, so 12 and 150 give 1350.
                long total = rub + kop;

                SharedPreferences.Editor editor = PlanningPreferences.edit();
                editor.putLong(PREFERENCES_SAVED, total);
                editor.commit();

                // Same refresh order as the date dialog: store, close, update widgets, then rerun
                // onResume.
                dialog.cancel();
                helper.updateWidgets();
                onResume();
            }
        });

        dialog.setCancelable(true);
        dialog.show();

    }

}
