/*
 * Creates a planned income or expense. The PLAN_TYPE intent extra selects the toolbar title, the
 * name suggestions (list 1 for income, 0 for expenses) and the category written to the PLANS
 * table. The user enters a name with autocomplete, an amount in rubles and kopecks, and an
 * optional planning date from a dialog. The floating button runs add_new_plan, which validates the
 * input, inserts the row, refreshes widgets and closes the screen. A writable database is opened
 * in onCreate and closed in onDestroy. A planning_date of 0 means no date has been chosen.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.SuggestionsAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class NewPlanActivity extends AppCompatActivity {

    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    AutoCompleteTextView Name;
    EditText Sum_rub, Sum_kop;
    Button B_date;
    /**
     * Epoch milliseconds of the chosen planning date, or 0 for none. Only the date dialog's select
     * and reset buttons change it.
     */
    long planning_date;
    Helper helper;

    /**
     * Intent extra key whose value should be TYPE_INCOME or TYPE_EXPENSES. Any other value leaves
     * the title unset, the suggestion adapter null and the category column unwritten.
     */
    public static final String PLAN_TYPE = "PLAN_TYPE";
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_EXPENSES = 2;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_plan_coordinator);
        helper = new Helper(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_plan_toolbar);
        setSupportActionBar(toolbar);
        // A missing extra reads as 0, which matches neither type, so neither title is applied.
        if (getIntent().getIntExtra(NewPlanActivity.PLAN_TYPE, 0) == NewPlanActivity.TYPE_INCOME)
            getSupportActionBar().setTitle(R.string.activity_new_plan_income_actionBar_subtitle);
        if (getIntent().getIntExtra(NewPlanActivity.PLAN_TYPE, 0) == NewPlanActivity.TYPE_EXPENSES)
            getSupportActionBar().setTitle(R.string.activity_new_plan_expenses_actionBar_subtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_plan_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_new_plan();
            }
        });
        Name = (AutoCompleteTextView) findViewById(R.id.activity_new_plan_EditText_name);
        Sum_rub = (EditText) findViewById(R.id.activity_new_plan_EditText_sum_rub);
        Sum_kop = (EditText) findViewById(R.id.activity_new_plan_EditText_sum_kop);
        B_date = (Button) findViewById(R.id.activity_new_plan_Button_date);
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getWritableDatabase();
        SuggestionsAdapter suggestions_adapter = null;
        if (getIntent().getIntExtra(NewPlanActivity.PLAN_TYPE, 0) == NewPlanActivity.TYPE_INCOME)
            suggestions_adapter = new SuggestionsAdapter(this, R.layout.suggestion_item, helper.getListWithSuggestions(1));
        else if (getIntent().getIntExtra(NewPlanActivity.PLAN_TYPE, 0) == NewPlanActivity.TYPE_EXPENSES)
            suggestions_adapter = new SuggestionsAdapter(this, R.layout.suggestion_item, helper.getListWithSuggestions(0));
        Name.setAdapter(suggestions_adapter);
        B_date.setOnClickListener(listener);
        // The form starts with no date, and the button shows its placeholder text until a date is
        // picked.
        planning_date = 0;
        B_date.setText(getString(R.string.activity_new_plan_Button_planning_date));
    };

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Closes the helper opened in onCreate, which the insert in add_new_plan relies on while
        // the screen is alive.
        DBHelper.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The toolbar's Up arrow just closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Validation runs in order: empty name, both amount fields empty, then a zero total, each
     * reported with a Toast. The method returns true only on the path that performs the insert.
     */
    public boolean add_new_plan()
    {
        boolean success = false;
        if (Name.getText().length() == 0)
        {
            Toast MSG = Toast.makeText(this, R.string.activity_new_operation_expenses_Toast_noName, Toast.LENGTH_SHORT);
            MSG.show();
        } else if ((Sum_rub.getText().length() == 0) && (Sum_kop.getText().length() == 0))
        {
            Toast MSG = Toast.makeText(this, R.string.activity_new_operation_expenses_Toast_noSum, Toast.LENGTH_SHORT);
            MSG.show();
        } else
        {
            long sum = 0;
            // Amounts are stored in kopecks, so "3" rubles and "50" kopecks give 350. Non-numeric
            // text makes Long.valueOf throw.
            sum += Sum_rub.getText().length() == 0 ? 0 : (Long.valueOf(Sum_rub.getText().toString())) * 100;
            sum += Sum_kop.getText().length() == 0 ? 0 : (Long.valueOf(Sum_kop.getText().toString()));
            if (sum == 0)
            {
                Toast MSG = Toast.makeText(this, R.string.activity_new_operation_expenses_Toast_zeroSum, Toast.LENGTH_SHORT);
                MSG.show();
            } else
            {
                ContentValues new_plan = new ContentValues();
                new_plan.put("name", Name.getText().toString());
                new_plan.put("sum", sum);
                new_plan.put("operation_id", 0); // сама неисполненная
                // The default of -1 matches neither case, so an unknown type inserts the plan
                // without a category value.
                switch (getIntent().getIntExtra(NewPlanActivity.PLAN_TYPE, -1))
                {
                    case NewPlanActivity.TYPE_INCOME:
                        new_plan.put("category", 1);
                        break;
                    case NewPlanActivity.TYPE_EXPENSES:
                        new_plan.put("category", 0);
                        break;
                }
                new_plan.put("state", 0);
                new_plan.put("planning_date", planning_date);
                DB.insert("PLANS", null, new_plan);
                success = true;
                // finish() only schedules the close, so the widget update on the next line still
                // runs.
                finish();
                helper.updateWidgets();
            }
        }
        return success;
    }

    /**
     * Each click builds a fresh dialog, so it always opens on the current planning_date.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override public void onClick(View v)
        {
            pickDateDialog().show();
        }
    };

    /**
     * Builds a full-width date dialog that starts at the stored planning date, or at today when
     * none is set. It writes planning_date and the button's text and colour only when select or
     * reset is pressed.
     */
    private Dialog pickDateDialog()
    {
        final Dialog pickDateDialog = new Dialog(this, R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_material_plans);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // When no date is set this holds the current moment, so a newly chosen date keeps the time
        // of day at which the dialog was opened.
        final Calendar selected_date = Calendar.getInstance();
        if (planning_date != 0)
        {
            selected_date.setTimeInMillis(planning_date);
        }

        final int SDK_INT = Build.VERSION.SDK_INT;
        final DatePicker DP_datePicker = (DatePicker) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_datePicker);
        final Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_select);
        final Button B_reset = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_reset);
        pickDateDialog.setCancelable(true);

        // Below Lollipop the spinners are hidden, leaving the calendar view. Where the calendar
        // view can be reached, its first weekday is set to the one used by the default Calendar.
        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DP_datePicker.setSpinnersShown(false);
            if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                DP_datePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        }

        // Copies each change in the picker into selected_date, which the buttons read later.
        DatePicker.OnDateChangedListener DP_listener = new DatePicker.OnDateChangedListener() {
            @Override public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selected_date.set(Calendar.YEAR, year);
                selected_date.set(Calendar.MONTH, monthOfYear);
                selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };

        View.OnClickListener B_listener = new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // On API levels 21 and 22 the date is read straight from the picker at click time,
                // instead of relying on the change listener.
                if (SDK_INT == Build.VERSION_CODES.LOLLIPOP | SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) // для совместимости с версией Android 5,0–5.1
                {
                    selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
                    selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
                    selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
                }
                if (v.getId() == R.id.dialog_date_picker_material_plans_Button_select)
                {
                    // Select stores the date and shows it formatted in the primary text colour.
                    // Reset sets the value back to 0 and restores the placeholder in the hint
                    // colour. Both buttons close the dialog.
                    planning_date = selected_date.getTimeInMillis();
                    B_date.setText(Helper.DateF_Long.format(new Date(planning_date)));
                    B_date.setTextColor(getResources().getColor(R.color.TextPrimaryBlack));
                    pickDateDialog.cancel();
                }
                if (v.getId() == R.id.dialog_date_picker_material_plans_Button_reset)
                {
                    planning_date = 0;
                    B_date.setText(getString(R.string.activity_new_plan_Button_planning_date));
                    B_date.setTextColor(getResources().getColor(R.color.TextHintsBlack));
                    pickDateDialog.cancel();
                }
            }
        };
        // Shows the starting date in the picker and attaches the change listener in one call.
        DP_datePicker.init(selected_date.get(Calendar.YEAR), selected_date.get(Calendar.MONTH), selected_date.get(Calendar.DAY_OF_MONTH), DP_listener);
        B_select.setOnClickListener(B_listener);
        B_reset.setOnClickListener(B_listener);
        return pickDateDialog;
    }
}
