/*
 * Records a planned income: the user picks a plan and a target source, enters an amount in two
 * fields (whole units and hundredths), and can add a category and a comment. onCreate binds the
 * views and reads the operation date from the intent. onResume opens the database and rebuilds the
 * plan, source and category lists, and onStop closes them again and starts RecountSourcesUsage.
 * The FAB handler inserts a row into OPERATIONS, then writes that row's _id, a new state and a
 * planning date into the chosen row of PLANS. It relies on onResume having filled the fields it
 * reads. A calculator screen can fill the amount fields through onActivityResult.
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

public class NewOperation_PLANNED_INCOME_Activity extends AppCompatActivity
{
    /**
     * Opened in onResume and closed in onStop; the FAB handler inserts and updates through it, so
     * saving works only while the activity is resumed.
     */
    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    Helper helper;
    SpinnerCategoriesCursorAdapter categories_adapter;
    SpinnerSourceArrayAdapter sources_adapter;
    SpinnerPlanArrayAdapter plans_adapter;
    /**
     * Replaced with a fresh list on every onResume; the FAB handler checks its size before reading
     * a selection from it.
     */
    ArrayList<Source> Sources;
    ArrayList<Plan> Plans;
    /**
     * Set once in onCreate from the "extra_date" intent extra, defaulting to the current time;
     * used as the stored operation date, as the argument for the source list and in the toolbar
     * subtitle.
     */
    Date date;
    Calendar calendar;

    Spinner Spinner_source;
    Spinner Spinner_plans;
    Spinner S_categories;
    EditText EditText_sum_rub;
    EditText EditText_sum_kop;
    EditText EditText_comment;
    CheckBox CB_comment;
    CheckBox CB_category;

    public View.OnClickListener onFABclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Plans are checked before sources, so only one message shows even when both lists are
            // empty; past these checks both spinners have a selected item to read.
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
                // Each column is filled from the current spinner selections and fields, and the
                // row is inserted only after all of them are set.
                ContentValues new_operation = new ContentValues();
                //Заполняем категорию операции
                new_operation.put("category", 4);

                //Заполняем наименование операции
                new_operation.put("name",plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getName());

                //Заполняем дату операции
                new_operation.put("date", date.getTime());

                //Заполняем сумму операции
                long mSum = 0;
                // The amount is stored in hundredths: "12" and "50" give 12*100+50 = 1250, an
                // empty field counts as 0, and the second field is not capped, so "12" and "250"
                // give 1450. Text that Long.valueOf cannot parse throws NumberFormatException.
                if (EditText_sum_rub.getText().length() != 0)
                    mSum+= Long.valueOf(EditText_sum_rub.getText().toString())*100;
                if (EditText_sum_kop.getText().length() != 0)
                    mSum+= Long.valueOf(EditText_sum_kop.getText().toString());
                new_operation.put("sum", mSum);

                //Заполняем источник откуда уходят деньги
                new_operation.put("from_source",0);

                //Заполняем в какой источник приходят деньги
                new_operation.put("to_source", sources_adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());

                //Заполняем плановую операцию
                new_operation.put("plan_id", plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID());

                //Заполняем дату внесения
                Date AddingDate = new Date();
                // Stores the current time in milliseconds with its sign flipped, unlike "date",
                // which is stored as is.
                new_operation.put("adding_date", -AddingDate.getTime());

                //Тег метки операции
                Cursor current_category = categories_adapter.getCursor();
                // The class is 0 when there are no class rows or when the checkbox is ticked,
                // which also hides the spinner. Otherwise it is the _id of the row picked in the
                // spinner.
                if (current_category.getCount() == 0)
                    new_operation.put("class", 0);//тег класса операции
                else
                    if (CB_category.isChecked()) new_operation.put("class", 0);//тег класса операции
                        else
                        {
                            // The spinner's adapter wraps this same cursor, so the selected
                            // position is also the row index to read _id from.
                            current_category.moveToPosition(S_categories.getSelectedItemPosition());
                            new_operation.put("class", current_category.getInt(current_category.getColumnIndex("_id")));//тег класса операции
                        }
                //Заполняем поле комментария
                if (CB_comment.isChecked())
                {
                    // Whether the box is off or the text is empty, the column gets "" rather than
                    // being left out.
                    String comText = EditText_comment.getText().toString();
                    if (!comText.isEmpty())
                        new_operation.put("comment", comText);
                    else
                        new_operation.put("comment","");
                }
                else
                {
                    new_operation.put("comment","");
                }
                // The new row has to exist before the query below, which looks it up by plan_id.
                DB.insert("OPERATIONS",null,new_operation);

                //заносим ссылку на операцию в плановую операцию и обновляем состояние и дату планирования
                String[] columns = {
                        "_id",
                        "plan_id"
                };
                String selection = "plan_id="+plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID();
                // Only the first row this query returns is used: moveToNext places the cursor on
                // it and its _id becomes the plan's operation_id.
                Cursor current = DB.query("OPERATIONS",columns,selection,null,null,null,null);
                ContentValues new_plan_values = new ContentValues();
                current.moveToNext();
                new_plan_values.put("operation_id",current.getInt(current.getColumnIndex("_id")));
                current.close();
                // Only the PLANS row whose _id equals the selected plan's ID is updated, with
                // state 1 and planning_date 0.
                new_plan_values.put("state", 1);
                new_plan_values.put("planning_date", 0);
                String plan_condition = "_id="+plans_adapter.getItem(Spinner_plans.getSelectedItemPosition()).getID();
                DB.update("PLANS",new_plan_values,plan_condition,null);

                // Widgets are refreshed after both writes, so they read the new operation and the
                // updated plan.
                helper.updateWidgets();    //Обновляем виджет

                //закрываем активити, передаем результат
                setResult(RESULT_OK);
                // The caller gets RESULT_OK with no extras.
                finish();


            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_operation_planned_income_coordinator);

        //описание кнопки и действий при нажатии для комментария
        EditText_comment = (EditText)findViewById(R.id.activity_new_operation_EditText_comment);
        CB_comment = (CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);
        // The box is cleared before the listener is attached, so this call does not trigger it;
        // after that, ticking it shows the comment field and clearing it hides it.
        CB_comment.setChecked(false); //кнопка в состоянии "отжата"
        CB_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    EditText_comment.setVisibility(View.VISIBLE);
                }
                else
                {
                    EditText_comment.setVisibility(View.GONE);
                }
            }
        });

        //получаем доступ к текущим полям формы
        EditText_sum_rub = (EditText)findViewById(R.id.activity_new_operation_planned_income_EditText_sum_rub);
        EditText_sum_kop = (EditText)findViewById(R.id.activity_new_operation_planned_income_EditText_sum_kop);
        Spinner_plans = (Spinner)findViewById(R.id.activity_new_operation_planned_income_Spinner_plans);
        // The empty views appear in place of a spinner whose adapter has no items, which is the
        // same state the FAB handler reports with a Snackbar.
        Spinner_plans.setEmptyView(findViewById(R.id.activity_new_operation_planned_income_Spinner_plans_emptyView));
        Spinner_source = (Spinner)findViewById(R.id.activity_new_operation_planned_income_Spinner_source);
        Spinner_source.setEmptyView(findViewById(R.id.activity_new_operation_planned_income_Spinner_source_emptyView));

        //заполняем дату операции из переданных данных
        date = new Date(getIntent().getLongExtra("extra_date",new Date().getTime()));

        //заглавие на тулбаре
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_planned_income_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_planned_income));
        // The subtitle shows the intent's date, formatted with Helper.DateF_Long.
        getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_planned_income_fab);
        fab.setOnClickListener(onFABclick);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new helper and database are created on each resume, matching the DBHelper.close() in
        // onStop.
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();

        helper = new Helper(this);

        Sources = new ArrayList<Source>();
        // The list depends on the operation date, so sources reflect that day rather than today.
        Sources = helper.fillSourcesArray(date,0);

        Plans = new ArrayList<Plan>();
        // Plans are limited to the period whose start and end times helper reports.
        Plans = Helper.fillPlansArray(this,1,helper.getPeriodStartDate().getTime(), helper.getPeriodEndDate().getTime());

        sources_adapter = new SpinnerSourceArrayAdapter(
                this,
                R.layout.spinner_item_source,
                R.layout.spinner_item_source_dropdown,
                Sources);

        plans_adapter = new SpinnerPlanArrayAdapter(
                this,
                R.layout.spinner_item_source,
                R.layout.spinner_item_source_dropdown,
                Plans
        );

        // New adapters are set on each resume, so any earlier spinner selection is dropped.
        Spinner_source.setAdapter(sources_adapter);
        Spinner_plans.setAdapter(plans_adapter);

        // The tick is cleared on each resume; the visibility block below then shows or hides the
        // spinner and title to match.
        CB_category = (CheckBox)findViewById(R.id.activity_new_operation_planned_income_CheckBox_category);
        CB_category.setChecked(false);
        S_categories = (Spinner)findViewById(R.id.activity_new_operation_planned_income_Spinner_category);

        String[] columns = {
                "_id",
                "name",
                "category"
        };
        String selection = "category=1";
        // Rows are ordered by name. This cursor stays open as the adapter's cursor until onStop
        // closes it, and the FAB handler reads _id from it.
        Cursor cursor = DB.query("CLASSES", columns, selection, null,null,null,"name");
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
        categories_adapter = new SpinnerCategoriesCursorAdapter(this, cursor, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_categories.setAdapter(categories_adapter);
        // With no matching classes, all category controls stay hidden. Saving still works because
        // the count check stores class 0. Otherwise the unchecked box, the spinner and its title
        // are shown.
        if (cursor.getCount()==0)
        {
            CB_category.setVisibility(View.GONE);
            S_categories.setVisibility(View.GONE);
            findViewById(R.id.activity_new_operation_planned_income_category_title).setVisibility(View.GONE);
        }
        else
        {
            CB_category.setVisibility(View.VISIBLE);
            S_categories.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_new_operation_planned_income_category_title).setVisibility(View.VISIBLE);
        }
        // onClick runs after the box has toggled. Unchecked means a category is wanted, so the
        // spinner and title are shown; checked hides them. The listener is set again on each
        // resume, replacing the previous one.
        CB_category.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This is the same view as CB_category, looked up again by id.
                CheckBox CB = (CheckBox)findViewById(R.id.activity_new_operation_planned_income_CheckBox_category);
                if (!CB.isChecked())
                {
                    findViewById(R.id.activity_new_operation_planned_income_Spinner_category).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_new_operation_planned_income_category_title).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.activity_new_operation_planned_income_Spinner_category).setVisibility(View.GONE);
                    findViewById(R.id.activity_new_operation_planned_income_category_title).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        //обновление источников
        Intent updateUsages = new Intent(this, RecountSourcesUsage.class);
        // The recount service starts on every stop, whether or not an operation was saved.
        startService(updateUsages);
        // The categories cursor and the database opened by onResume are closed here, and the next
        // onResume opens them again.
        if (DBHelper != null)
        {
            // DBHelper and categories_adapter are both assigned in onResume, so the null check on
            // DBHelper covers the cursor too. The cursor is closed before the database that backs
            // it.
            categories_adapter.getCursor().close();
            DBHelper.close();
        }
    }

    /**
     * Builds a cancelable dialog whose two buttons share one listener that branches on the clicked
     * view's id. Both buttons dismiss it, and the second also opens FullVersionActivity. The
     * dialog is returned but not shown, so the caller has to call show().
     */
    private Dialog getFullVersionForCommentsDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);

        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);

        Button B_cancel = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        Button B_more = (Button)dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.dialog_get_full_version_for_operation_comments_Button_cancel:
                    {
                        dialog.cancel();
                        break;
                    }
                    case R.id.dialog_get_full_version_for_operation_comments_Button_more:
                    {
                        dialog.cancel();
                        // The dialog is cancelled before the new activity starts, so it is gone
                        // when the user comes back.
                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        };
        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);
        return dialog;
    }

    //вызов калькулятора
    public void startCalculator(View v)
    {
        Intent intent = new Intent(this, CalculatorActivity.class);
        // The result comes back in onActivityResult under REQUEST_CALCULATOR.
        startActivityForResult(intent, CalculatorActivity.REQUEST_CALCULATOR);
    }

    //при закрытии калькулятора
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code must match the one passed in startCalculator, or the calculator result
        // is ignored.
        if (requestCode == CalculatorActivity.REQUEST_CALCULATOR & resultCode == RESULT_OK)
        {
            // The result is an amount in hundredths, split back into the two fields: 1250 gives
            // "12" and "50", and 1205 gives "12" and "5" with no leading zero. A missing extra
            // gives "0" and "0".
            long RESULT = data.getLongExtra("CALCULATION_RESULT",0);
            EditText_sum_rub.setText(Long.toString(RESULT/100));
            EditText_sum_kop.setText(Long.toString(RESULT%100));
        }
        // The superclass is called for every request, including ones this method handles.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works like the comments dialog but uses the calculator layout and button ids, and is
     * likewise returned without being shown.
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
                        break;
                    }
                    case R.id.dialog_get_full_version_for_calculator_Button_more:
                    {
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        };
        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);
        return dialog;
    }

}
