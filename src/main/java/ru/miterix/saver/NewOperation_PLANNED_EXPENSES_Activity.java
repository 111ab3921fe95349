/*
 * Records a spending against a planned expense and marks that plan in the database. onCreate wires
 * the views and reads the operation date from the launching intent. onResume opens the database
 * and fills the spinners with sources, plans of the current period and top-level categories. The
 * button click checks the lists, inserts one OPERATIONS row, finds its id by plan_id, writes that
 * id with state 1 into PLANS, refreshes widgets and finishes. onStop starts the recount service
 * and closes what onResume opened, so the database fields are usable only between onResume and
 * onStop.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerPlanArrayAdapter;
import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Plan;
import ru.miterix.saver.elements.Source;
import ru.miterix.saver.services.RecountSourcesUsage;

public class NewOperation_PLANNED_EXPENSES_Activity extends AppCompatActivity
{
    /**
     * Plans dated inside the helper's current period, rebuilt on each onResume; while it is empty
     * the save button only shows a message.
     */
    ArrayList<Plan> Plans;
    /**
     * Sources built for the operation date on each onResume; saving needs at least one.
     */
    ArrayList<Source> Sources;
    /**
     * Operation date, taken from the extra_date extra in milliseconds or the current time; it
     * feeds the toolbar subtitle, the source list and the saved row.
     */
    Date date;
    Helper helper;
    SaverDBHelper DBHelper;
    /**
     * Opened in onResume and closed in onStop; besides the category query it takes the OPERATIONS
     * insert and the PLANS update.
     */
    SQLiteDatabase DB;

    Calendar calendar;

    // EditText

    EditText EditText_sum_rub;
    /**
     * Holds the kopek part, which is added unscaled to the ruble value times 100 when saving.
     */
    EditText EditText_sum_kop;
    EditText EditText_comment;

    //  Spinner
    Spinner Spinner_plans;
    Spinner Spinner_source;
    Spinner S_categories;

    // Adapter
    SpinnerPlanArrayAdapter     plans_adapter;
    SpinnerSourceArrayAdapter   sources_adapter;
    SpinnerCategoriesCursorAdapter categories_adapter;

    // CheckBox
    CheckBox CB_category;
    /**
     * Only when this box is checked is the typed comment stored; otherwise an empty comment is
     * saved.
     */
    CheckBox CB_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_operation_planned_expenses_coordinator);

        EditText_comment        = (EditText) findViewById(R.id.activity_new_operation_EditText_comment);

        CB_comment              = (CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);

        // The box is cleared before the listener is attached, so the listener doesn't fire here
        // and the comment field keeps its layout visibility until the user toggles the box.
        CB_comment.setChecked(false);
        CB_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) { EditText_comment.setVisibility(View.VISIBLE);  } else { EditText_comment.setVisibility(View.GONE); }
            }
        });

        EditText_sum_rub        = (EditText)findViewById(R.id.activity_new_operation_planned_expenses_EditText_sum_rub);
        EditText_sum_kop        = (EditText)findViewById(R.id.activity_new_operation_planned_expenses_EditText_sum_kop);

        Spinner_plans           = (Spinner) findViewById(R.id.activity_new_operation_planned_expenses_Spinner_plans);
        // The empty view is shown in place of the spinner while its adapter has no items.
        Spinner_plans.setEmptyView(findViewById(R.id.activity_new_operation_planned_expenses_Spinner_plans_emptyView));
        Spinner_source          = (Spinner) findViewById(R.id.activity_new_operation_planned_expenses_Spinner_source);
        Spinner_source.setEmptyView(findViewById(R.id.activity_new_operation_planned_expenses_Spinner_source_emptyView));

        // Without the extra the operation is dated at the moment the screen opens.
        date = new Date(getIntent().getLongExtra("extra_date", new Date().getTime()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_planned_expenses_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle                  (getString(R.string.activity_new_operation_title_planned_expense));
        // The subtitle shows the same date that is later written to the row.
        getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_planned_expenses_fab);
        fab.setOnClickListener(onFABclick);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Helper, database and lists are created anew on every resume because onStop closes the
        // database, and this also picks up changes made in other screens.
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();

        helper = new Helper(this);
        Sources = new ArrayList<>();

        Sources = helper.fillSourcesArray(date, 0);

        // Запоняем массив планов, в пределах периода

        Plans = new ArrayList<>();

        // Only plans between the helper's period start and end dates are offered.
        Plans = Helper.fillPlansArray(this, 0, helper.getPeriodStartDate().getTime(), helper.getPeriodEndDate().getTime());

        // Адаптеры

        sources_adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);
        // Plans reuse the source spinner item layouts.
        plans_adapter   = new SpinnerPlanArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Plans);


        Spinner_source.setAdapter(sources_adapter);
        Spinner_plans.setAdapter(plans_adapter);

        // Покупка родительской категории
        CB_category = (CheckBox) findViewById(R.id.activity_new_operation_planned_expenses_CheckBox_category);
        // Reset on every resume, so the category spinner is the default choice.
        CB_category.setChecked(false);

        S_categories = (Spinner)findViewById(R.id.activity_new_operation_planned_expenses_Spinner_category);
        // Создаём курсор
        String[] columns = new String[] {"_id", "name", "category"};
        // Only CLASSES rows whose category column is 0 are listed, sorted by name.
        String where = "category=0";
        Cursor categories_cursor = DB.query("CLASSES", columns, where, null, null, null, "name");
        // The adapter keeps this cursor; saving reads the chosen id from it and onStop closes it.
        categories_adapter = new SpinnerCategoriesCursorAdapter(this, categories_cursor, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        S_categories.setAdapter(categories_adapter);

        // With no top-level categories, the category controls are hidden, and saving falls back to
        // class 0. Otherwise the unchecked box, the spinner and the title are shown.
        if (categories_cursor.getCount() == 0) {
            CB_category.setVisibility(View.GONE);
            S_categories.setVisibility(View.GONE);
            findViewById(R.id.activity_new_operation_planned_expenses_category_title).setVisibility(View.GONE);
        } else {
            CB_category.setVisibility(View.VISIBLE);
            S_categories.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_new_operation_planned_expenses_category_title).setVisibility(View.VISIBLE);
        }

        // By the time onClick runs the box has already toggled, so checking it hides the spinner
        // and its title and unchecking shows them again.
        CB_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox)findViewById(R.id.activity_new_operation_planned_expenses_CheckBox_category);
                if (!checkBox.isChecked()) {
                    findViewById(R.id.activity_new_operation_planned_expenses_Spinner_category).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_new_operation_planned_expenses_category_title).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.activity_new_operation_planned_expenses_Spinner_category).setVisibility(View.GONE);
                    findViewById(R.id.activity_new_operation_planned_expenses_category_title).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Saves the operation; the plan check comes before the source check, so with both lists empty
     * only the plans message appears.
     */
    public View.OnClickListener onFABclick = new View.OnClickListener()
    {
        @Override
        @SuppressWarnings("deprecation")
        public void onClick(View view)
        {
            if (Plans.size() == 0)
            {
                Snackbar.make(view, R.string.activity_new_operation_planned_expenses_Toast_noPlans, Snackbar.LENGTH_SHORT).show();
            }
            else if (Sources.size() == 0)
            {
                Snackbar.make(view, R.string.activity_new_operation_expenses_Toast_noSources, Snackbar.LENGTH_SHORT).show();
            }
            else
            {
                ContentValues Operation = new ContentValues();

                // Every operation saved here gets category 3 and to_source 0; the name is copied
                // from the chosen plan.
                Operation.put("category", 3);
                Operation.put("name", plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getName());

                Operation.put("date", date.getTime());
                // Sum is kept in kopeks: rubles "12" and kopeks "5" give 1205, both empty give 0,
                // and kopeks "150" with rubles "45" give 4650 since the kopek value is added as
                // typed.
                long sum = 0;
                if (EditText_sum_rub.getText().length() != 0)
                {
                    sum = Long.valueOf(EditText_sum_rub.getText().toString()) * 100;
                }
                if (EditText_sum_kop.getText().length() != 0)
                {
                    sum += Long.valueOf(EditText_sum_kop.getText().toString());
                }
                Operation.put("sum", sum);
                Operation.put("from_source", sources_adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());
                Operation.put("to_source", 0);
                Operation.put("plan_id", plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID());
                // The adding time is stored negated.
                Operation.put("adding_date", -(new Date().getTime()));

                // Покупка родительской категории
                Cursor categories_cursor = categories_adapter.getCursor();
                // Class 0 is written when no categories exist or the box is checked; otherwise the
                // selected category's _id is used.
                if (categories_cursor.getCount() == 0) {
                    Operation.put("class", 0);
                } else if (CB_category.isChecked()) {
                    Operation.put("class", 0);
                }else {
                    // The spinner position equals the cursor row because the adapter is backed by
                    // this same cursor.
                    categories_cursor.moveToPosition(S_categories.getSelectedItemPosition());
                    Operation.put("class", categories_cursor.getInt(categories_cursor.getColumnIndex("_id")));
                }

                if (CB_comment.isChecked())
                {
                    String comment = EditText_comment.getText().toString();
                        // A blank comment and an unchecked box both store an empty string, so the
                        // comment column is always written.
                        if (!comment.isEmpty()) {
                            Operation.put("comment", comment);
                        } else {
                            Operation.put("comment", "");
                        }
                } else {
                    Operation.put("comment", "");
                }

                // The insert result is not checked before the plan is updated.
                DB.insert("OPERATIONS", null, Operation);

                /* получить данные из БД в виде курсора */
                String[] order_id_columns_list = {"_id", "plan_id" };
                // Looks up operations by the chosen plan's id and takes the first returned row;
                // the query sets no ordering.
                String selection = "plan_id=" + plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID();
                Cursor dataCursor = DB.query("OPERATIONS", order_id_columns_list, selection, null, null, null, null);
                ContentValues ContentValues_temp = new ContentValues();
                dataCursor.moveToNext();
                ContentValues_temp.put("operation_id", dataCursor.getInt(dataCursor.getColumnIndex("_id")));
                dataCursor.close();
                // The plan row gets the operation id, state 1 and planning_date 0 in one update.
                ContentValues_temp.put("state", 1);
                ContentValues_temp.put("planning_date", 0);

                String whereClause = "_id=?";
                int selectedID = plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID();
                String[] whereArgs = new String[] {String.valueOf(selectedID)};
                DB.update("PLANS", ContentValues_temp, whereClause, whereArgs);

                // Widgets are refreshed after both writes so they see the new operation and plan
                // state.
                helper.updateWidgets();

                // RESULT_OK tells the caller an operation was saved; leaving any other way gives
                // no result.
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onStop()
    {
        super.onStop();
                    // The recount service is started on every stop, whether or not anything was
                    // saved.
                    Intent intent = new Intent(this, RecountSourcesUsage.class);
                    startService(intent);
        // The categories cursor and the database opened by onResume are closed here, and the next
        // onResume opens them again.
        if (DBHelper != null) {
            // DBHelper is non-null only once onResume has run, which also guarantees the adapter
            // and its cursor exist.
            categories_adapter.getCursor().close();
            DBHelper.close();
        }
    }

    /**
     * Builds a cancelable dialog whose cancel button just closes it and whose second button closes
     * it and opens FullVersionActivity.
     */
    private Dialog getFullVersionForCommentsDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);

        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);

        Button B_cancel = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        Button B_more   = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);

        View.OnClickListener listener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Both buttons share one listener, which tells them apart by view id.
                switch (v.getId())
                {
                    case R.id.dialog_get_full_version_for_operation_comments_Button_cancel:
                    {
                        dialog.cancel();
                    } break;

                    case R.id.dialog_get_full_version_for_operation_comments_Button_more:
                    {
                        dialog.cancel();

                        // The application context is used because the listener lives inside the
                        // dialog.
                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);

                    } break;
                    default:
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);

        return dialog;
    }

    public void startCalculator(View view)
    {
        // Called from the layout with the clicked view; the amount comes back through
        // onActivityResult.
        Intent calculatorIntent = new Intent(this, CalculatorActivity.class);
        // onActivityResult ignores results with any other request code.
        startActivityForResult(calculatorIntent, CalculatorActivity.REQUEST_CALCULATOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Проверка результата от другого окна
        if (resultCode == RESULT_OK & (requestCode == CalculatorActivity.REQUEST_CALCULATOR))
        {
            // The calculator returns the total in kopeks, 0 if the extra is missing.
            long RESULT = data.getLongExtra("CALCULATION_RESULT", 0);
            // The kopek total is split into rubles and remainder: 123456 becomes 1234 and 56, and
            // a negative total such as -150 becomes -1 and -50 under Java division.
            EditText_sum_rub.setText(Long.toString(RESULT / 100));
            EditText_sum_kop.setText(Long.toString(RESULT % 100));
        }

        // Results with other request codes are left to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same as the comments dialog, built from the calculator layout and buttons.
     */
    private Dialog getFullVersionForCalculatorDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);

        dialog.setContentView(R.layout.dialog_get_full_version_for_calculator);
        dialog.setCancelable(true);

        Button B_cancel = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_cancel);
        Button B_more = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_more);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.dialog_get_full_version_for_calculator_Button_cancel:
                    {
                        dialog.cancel();
                    } break;

                    case R.id.dialog_get_full_version_for_calculator_Button_more:
                    {
                        dialog.cancel();

                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);

                    } break;
                    default:
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);

        return dialog;
    }
}
