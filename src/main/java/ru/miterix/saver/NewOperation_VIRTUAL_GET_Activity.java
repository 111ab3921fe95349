/*
 * Records a withdrawal-type operation stored under the name "virtual_get": the user types an
 * amount in rubles and kopecks, picks a source in a spinner and may add a comment, and the
 * floating button's handler checks the input and inserts one row into OPERATIONS with category 5.
 * The operation date comes from the "extra_date" intent extra, falling back to the current time.
 * That date feeds the toolbar subtitle, the source list and the stored row. The database, Helper
 * and source list are rebuilt on every onResume, and onStop closes the database again, so the save
 * handler depends on onResume having run. The amount fields can also be filled from a calculator
 * activity's result.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Source;
import ru.miterix.saver.services.RecountSourcesUsage;

public class NewOperation_VIRTUAL_GET_Activity extends AppCompatActivity {

    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    EditText EditText_sum_rub, EditText_sum_kop, EditText_comment;
    Spinner Spinner_source;
    CheckBox CB_comment;
    /**
     * Rebuilt on each onResume; when it is empty the save handler refuses to write anything.
     */
    ArrayList<Source> Sources;
    SpinnerSourceArrayAdapter adapter;
    Helper helper;
    Calendar calendar;
    /**
     * Stored as the operation's date column and used when the source list is built.
     */
    Date date;

    /**
     * Checks run in this order: no sources, both amount fields empty, then a total of zero. Each
     * failure shows a Snackbar and leaves the screen open.
     */
    public View.OnClickListener onFABclick = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            if (Sources.size() == 0)
                Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSources, Snackbar.LENGTH_SHORT).show();
            else if ((EditText_sum_rub.getText().length() == 0) && (EditText_sum_kop.getText().length() == 0))
                Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSum, Snackbar.LENGTH_SHORT).show();
            else {
                // The amount is kept in kopecks, rubles times 100 plus the kopeck field, so "12"
                // and "5" give 1205. The kopeck field has no upper bound here, so "1" and "150"
                // give 250. Long.valueOf throws on text that is not a plain number.
                long sum = 0;
                sum += EditText_sum_rub.getText().length() == 0 ? 0 : (Long.valueOf(EditText_sum_rub.getText().toString())) * 100;
                sum += EditText_sum_kop.getText().length() == 0 ? 0 : (Long.valueOf(EditText_sum_kop.getText().toString()));
                if (sum == 0)
                    Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_zeroSum, Snackbar.LENGTH_SHORT).show();
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("category", 5);
                    values.put("name", "virtual_get");
                    values.put("date", date.getTime());
                    values.put("sum", sum);
                    // The sources list was checked to be non-empty above, so the spinner has an
                    // item at its selected position whose ID becomes the source.
                    values.put("from_source", adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());
                    values.put("to_source", 0); // целевой источник не указывается
                    values.put("plan_id", 0); // не привязана к плановой
                    values.put("adding_date", (-(new Date()).getTime()));
                    values.put("class", 0);
                    // A comment is saved only while the checkbox is ticked. In every other case an
                    // empty string is stored, so the column is always set.
                    if (CB_comment.isChecked())
                    {
                        String comment = EditText_comment.getText().toString();
                        if (!comment.isEmpty()) values.put("comment", comment); else values.put("comment", "");
                    } else values.put("comment", "");
                    // After the insert the widgets are refreshed, and RESULT_OK lets the calling
                    // screen know it should reload before this one closes.
                    DB.insert("OPERATIONS", null, values);
                    helper.updateWidgets();
                    setResult(RESULT_OK);
                    finish();
                }
            }

        }
    };

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_operation_virtual_get_coordinator);

        EditText_comment = (EditText) findViewById(R.id.activity_new_operation_EditText_comment);
        CB_comment = (CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);
        // The checkbox starts unticked, and ticking it switches the comment field between VISIBLE
        // and GONE.
        CB_comment.setChecked(false);
        CB_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    EditText_comment.setVisibility(View.VISIBLE);
                else
                    EditText_comment.setVisibility(View.GONE);
            }
        });

        EditText_sum_rub = (EditText) findViewById(R.id.activity_new_operation_virtual_get_EditText_sum_rub);
        EditText_sum_kop = (EditText) findViewById(R.id.activity_new_operation_virtual_get_EditText_sum_kop);
        Spinner_source = (Spinner) findViewById(R.id.activity_new_operation_virtual_get_Spinner_source);
        // The callers pass the operation day as epoch milliseconds in "extra_date". Without it the
        // current moment is used.
        date = new Date (getIntent().getLongExtra("extra_date",(new Date()).getTime()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_virtual_get_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_get_from_saver));
        getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_virtual_get_fab);
        fab.setOnClickListener(onFABclick);

        // Показать ли подсказки?
        TextView TV_hint = (TextView) findViewById(R.id.activity_new_operation_virtual_get_hint);
        // Hints stay visible unless the SHOW_HINTS preference has been set to false.
        boolean show_hints = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_HINTS", true);
        if (!show_hints) TV_hint.setVisibility(View.GONE);

    }

    /**
     * Because onStop closes the database helper, the helper, database, Helper and spinner adapter
     * are all created anew each time the screen comes back. The spinner shows its empty view when
     * the list has no sources.
     */
    @Override protected void onResume()
    {
        super.onResume();
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();
        helper = new Helper(this);

        Sources = new ArrayList<>();
        // The list created on the previous line is replaced by the helper's result, built for the
        // operation date with the argument 1.
        Sources = helper.fillSourcesArray(date, 1);
        adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);
        Spinner_source.setAdapter(adapter);
        Spinner_source.setEmptyView((TextView) findViewById(R.id.activity_new_operation_virtual_get_Spinner_source_emptyView));
    }

    @Override protected void onStop()
    {
        super.onStop();
        // The usage recount service is started whenever the screen stops, whether or not an
        // operation was saved.
        Intent updateUsages = new Intent(this, RecountSourcesUsage.class);
        startService(updateUsages);
        // The database opened by onResume is closed here, and the next onResume opens it again.
        if (DBHelper != null) DBHelper.close();
    }

    private Dialog getFullVersionForCommentsDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        final Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_get_full_version_for_operation_comments_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_get_full_version_for_operation_comments_Button_more:
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);
        return dialog;
    }

    /**
     * Takes a View so it can serve as a click handler. The calculator's answer arrives in
     * onActivityResult under REQUEST_CALCULATOR.
     */
    public void startCalculator(View view)
    {
        Intent intent = new Intent(this, CalculatorActivity.class);
        startActivityForResult(intent, CalculatorActivity.REQUEST_CALCULATOR);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if ( (requestCode==CalculatorActivity.REQUEST_CALCULATOR) & (resultCode==RESULT_OK) )
        {
            // The calculator returns kopecks, which are split back into the two fields, so 1205
            // becomes "12" and "5". A missing extra gives "0" and "0", which the save handler then
            // rejects as a zero sum.
            long RESULT = data.getLongExtra("CALCULATION_RESULT", 0);

            EditText_sum_rub.setText(Long.toString(RESULT / 100));
            EditText_sum_kop.setText(Long.toString(RESULT % 100));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Dialog getFullVersionForCalculatorDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_calculator);
        dialog.setCancelable(true);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_cancel);
        final Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_more);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_get_full_version_for_calculator_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_get_full_version_for_calculator_Button_more:
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);
        return dialog;
    }
}
