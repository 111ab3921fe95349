/*
 * Collects one income operation and saves it as a row of the OPERATIONS table. The amount is
 * entered as a whole part and a hundredths part, the description is typed, dictated or picked from
 * suggestions, and the user chooses a receiving source plus an optional class and comment.
 * onCreate wires the views and reads the operation date. onResume opens the database and fills the
 * source spinner, the name suggestions and the class spinner. The FAB listener relies on that
 * state (Sources, adapter, categories_adapter, DB) to validate and insert, and onStop releases the
 * cursor and database again. onActivityResult fills fields from the calculator or from speech
 * recognition.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.adapters.SuggestionsAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Source;
import ru.miterix.saver.services.RecountSourcesUsage;

public class NewOperation_INCOME_Activity extends AppCompatActivity {
    /**
     * Operation date taken from the launching intent; it drives the toolbar subtitle, the source
     * list built in onResume and the stored "date" column.
     */
    Date date;
    Calendar calendar;
    /**
     * Request code compared in onActivityResult to route speech results into the name field.
     */
    final int NAME_RECOGNITION=11;

    ImageButton IB_voiceInput;
    Spinner Spinner_source;

    CheckBox CB_category, CB_comment;
    EditText EditText_comment;
    AutoCompleteTextView EditText_name;
    EditText EditText_sum_rub, EditText_sum_kop;
    Spinner S_categories;
    SpinnerSourceArrayAdapter adapter;
    /**
     * Rebuilt on every onResume; the FAB listener refuses to save while it is empty, and the
     * selected element supplies the to_source id.
     */
    ArrayList<Source> Sources;
    /**
     * Wraps a cursor over income classes whose row order matches the class spinner's positions, so
     * a spinner position can be used to move the cursor; that cursor is closed in onStop.
     */
    SpinnerCategoriesCursorAdapter categories_adapter;

    //Work with DB
    SQLiteDatabase DB;
    /**
     * Created in onResume and closed in onStop, so DB is only usable between those two calls.
     */
    SaverDBHelper DBHelper;
    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_operation_income_coordinator);

        // Comments part
        EditText_comment=(EditText) findViewById(R.id.activity_new_operation_EditText_comment);
        CB_comment=(CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);
        // The box is unchecked before its listener is attached, so this call does not fire the
        // listener; the comment field's starting visibility comes from the layout.
        CB_comment.setChecked(false);
        CB_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    EditText_comment.setVisibility(View.VISIBLE);
                }
                else {
                    EditText_comment.setVisibility(View.GONE);
                }
            };
        });

        EditText_name =(AutoCompleteTextView) findViewById(R.id.activity_new_operation_income_EditText_name);
        EditText_sum_rub=(EditText) findViewById(R.id.activity_new_operation_income_EditText_sum_rub);
        EditText_sum_kop=(EditText) findViewById(R.id.activity_new_operation_income_EditText_sum_kop);
        Spinner_source=(Spinner) findViewById(R.id.activity_new_operation_income_Spinner_source);
        IB_voiceInput=(ImageButton) findViewById(R.id.activity_new_operation_income_ImageButton_voiceInput_desc);

        // Falls back to the current moment in milliseconds when the caller passes no "extra_date".
        date = new Date(getIntent().getLongExtra( "extra_date", new Date().getTime() ));

        //ToolBar
        Toolbar toolbar =(Toolbar) findViewById(R.id.activity_new_income_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_income));
        getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init FAB button
        FloatingActionButton fab=(FloatingActionButton) findViewById(R.id.activity_new_income_fab);
        // Saving is done entirely by onFABclick, defined below as a field.
        fab.setOnClickListener(onFABclick);

        helper = new Helper(this);

        IB_voiceInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Getting Speech result */
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Asks for free-form speech in the device's default locale and at most one result;
                // the answer comes back to onActivityResult under NAME_RECOGNITION.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Произнесите описание операции");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                startActivityForResult(intent, NAME_RECOGNITION);
            }
        });
    }

    //Calculator methods
    public void startCalculator(View view) {
        Intent intent = new Intent(this, CalculatorActivity.class);
        // This request code is matched in onActivityResult to tell calculator results apart from
        // speech results.
        startActivityForResult(intent, CalculatorActivity.REQUEST_CALCULATOR);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT LISTENER START
        if ( (requestCode == CalculatorActivity.REQUEST_CALCULATOR) & (resultCode == RESULT_OK) ){
            // The calculator returns the total in hundredths, which is split back into the two
            // fields; 1205 gives "12" and "5", and the save step rebuilds 12*100+5 = 1205.
            long RESULT = data.getLongExtra("CALCULATION_RESULT", 0);
            EditText_sum_rub.setText(Long.toString(RESULT/100));
            EditText_sum_kop.setText(Long.toString(RESULT % 100));
            // After a calculated sum the user goes on to the description, so focus moves to the
            // name field and the soft keyboard is forced open.
            EditText_name.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        if (requestCode == NAME_RECOGNITION && resultCode == RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            float[] scores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
            // Only the first recognition result is used, with its first letter upper-cased:
            // "bonus" becomes "Bonus".
            String str = result.get(0);
            str = str.substring(0,1).toUpperCase() + str.substring(1);
            EditText_name.setText(str);
            // After dictation the next empty step is the amount, so focus and the keyboard move to
            // the sum field.
            EditText_sum_rub.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        // RESULT LISTENER END
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All database-backed state is rebuilt here each time the screen returns to the foreground,
     * because onStop closed the cursor and database.
     */
    protected void onResume() {
        super.onResume();

        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();

        helper = new Helper(this);
        // Filling Sources
        Sources=new ArrayList<Source>();
        // The list comes from the helper for the operation date; its size decides whether the FAB
        // can save.
        Sources=helper.fillSourcesArray(date, 0);

        adapter=new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);
        Spinner_source.setAdapter(adapter);
        // The empty view replaces the spinner when there are no sources.
        Spinner_source.setEmptyView((TextView) findViewById(R.id.activity_new_operation_income_Spinner_source_emptyView));

        //Auto-complete list
        SuggestionsAdapter suggestions_adapter=new SuggestionsAdapter(this, R.layout.suggestion_item, helper.getListWithSuggestions(1));
        // Offers earlier descriptions as completions while the name is typed.
        EditText_name.setAdapter(suggestions_adapter);

        // Get DB cursor with categories
        CB_category=(CheckBox) findViewById(R.id.activity_new_operation_income_CheckBox_category);
        CB_category.setChecked(false);

        S_categories=(Spinner) findViewById(R.id.activity_new_operation_income_Spinner_category);
        // Only classes with category=1 are listed, sorted by name, which matches the category
        // value 1 written for each saved income row; the "_id" column is what the cursor adapter
        // and the save step read.
        String[] columns = new String[] {"_id", "name", "category"};
        String selection="category=1";
        Cursor cursor = DB.query("CLASSES", columns, selection, null, null, null, "name");
        // With this flag the adapter registers a content observer on the cursor.
        categories_adapter = new SpinnerCategoriesCursorAdapter(this, cursor, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_categories.setAdapter(categories_adapter);

        // With no income classes, the whole category block is hidden, and saving falls back to
        // class 0. Otherwise the unchecked box, the spinner and its title are shown.
        if(cursor.getCount()==0){
            CB_category.setVisibility(View.GONE);
            S_categories.setVisibility(View.GONE);
            findViewById(R.id.activity_new_operation_income_category_title).setVisibility(View.GONE);
        }
        else {
            CB_category.setVisibility(View.VISIBLE);
            S_categories.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_new_operation_income_category_title).setVisibility(View.VISIBLE);
        }

        // Checking the box hides the class spinner and its title, and the save step then stores
        // class 0; unchecking shows them again so a class can be picked.
        CB_category.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox CB = (CheckBox) findViewById(R.id.activity_new_operation_income_CheckBox_category);
                if (!CB.isChecked()) {
                findViewById(R.id.activity_new_operation_income_Spinner_category).setVisibility(View.VISIBLE);
                findViewById(R.id.activity_new_operation_income_category_title).setVisibility(View.VISIBLE);
                }
                else {
                findViewById(R.id.activity_new_operation_income_Spinner_category).setVisibility(View.GONE);
                findViewById(R.id.activity_new_operation_income_category_title).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Validation runs in order: no sources, then both sum fields empty, then a zero total, each
     * showing a Snackbar and saving nothing; only a request that passes all three inserts the row,
     * refreshes widgets and finishes with RESULT_OK.
     */
    public View.OnClickListener onFABclick=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(Sources.size()==0){
                Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_noSources, Snackbar.LENGTH_SHORT).show();
                return;
            }
            // Proceeds when at least one of the two sum fields has text; an empty field counts as
            // zero below.
            if(EditText_sum_rub.getText().length()!=0 | EditText_sum_kop.getText().length()!=0){
                long s_rub=0, s_kop=0;
                if (EditText_sum_rub.getText().length()!=0){
                    // The whole part is scaled to hundredths and the hundredths field is added as
                    // typed: "12" and "50" give 1200 + 50 = 1250.
                    s_rub=Long.valueOf(EditText_sum_rub.getText().toString())*100;
                }
                if (EditText_sum_kop.getText().length()!=0){
                    s_kop=Long.valueOf(EditText_sum_kop.getText().toString());
                }
                // A total of zero, such as "0" in both fields, is rejected separately from empty
                // fields so the user gets a distinct message.
                long sum=s_rub+s_kop;
                if (sum==0){
                    Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_zeroSum, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                ContentValues values=new ContentValues();
                // Category 1 marks the row as income, the same value used to select income classes
                // in onResume.
                values.put("category",1);
                if(EditText_name.getText().length()==0){
                    values.put("name", "");
                }
                else {
                    values.put("name", EditText_name.getText().toString());
                }
                values.put("date", date.getTime());
                values.put("sum", sum);
                // Income has no sending source, so from_source is 0 and only the receiving source
                // is taken from the spinner.
                values.put("from_source", 0);
                // The selected position is valid here because the empty-Sources case returned
                // earlier.
                values.put("to_source", adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());
                values.put("plan_id", 0);
                // The moment of entry is stored negated, so a current time t is written as -t.
                values.put("adding_date", -(new Date().getTime()));

                // Class 0 is written when there are no income classes or when the box is checked;
                // otherwise the cursor is moved to the spinner's position to read that class's
                // _id.
                Cursor cursor = categories_adapter.getCursor();
                if (cursor.getCount()==0){
                    values.put("class",0);
                }
                else if(CB_category.isChecked()){
                    values.put("class",0);
                }
                else{
                    cursor.moveToPosition(S_categories.getSelectedItemPosition());
                    values.put("class", cursor.getInt(cursor.getColumnIndex("_id")));
                }

                // The comment column is always filled: with the typed text when the box is checked
                // and the text is non-empty, and with "" in every other case.
                if(CB_comment.isChecked()){
                    String comment=EditText_comment.getText().toString();
                    if(!comment.isEmpty()){
                        values.put("comment", comment);
                    }
                    else{
                        values.put("comment", "");
                    }
                }
                else{
                    values.put("comment", "");
                }
                // All columns collected above go into one OPERATIONS row through the database
                // opened in onResume.
                DB.insert("OPERATIONS",null, values);
                // update all widgets
                helper.updateWidgets();

                // The caller learns that an operation was saved; leaving by the up button instead
                // ends the screen without this result.
                setResult(RESULT_OK);
                finish();
            }
            else{
                Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_noSum, Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    private Dialog getFullVersionDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_voice_input);
        dialog.setCancelable(true);
        // set up button
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_voice_input_Button_cancel);
        Button B_more=(Button) dialog.findViewById(R.id.dialog_get_full_version_for_voice_input_Button_more);

        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_get_full_version_for_voice_input_Button_cancel: {
                        dialog.cancel();
                        break;
                    }
                    case R.id.dialog_get_full_version_for_voice_input_Button_more: {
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
    };

    private Dialog getFullVersionForCommentsDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);
        // set up button
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        Button B_more=(Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);

        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_get_full_version_for_operation_comments_Button_cancel: {
                        dialog.cancel();
                        break;
                    }
                    case R.id.dialog_get_full_version_for_operation_comments_Button_more: {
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
    };

    private Dialog getFullVersionForCalculatorDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_calculator);
        dialog.setCancelable(true);
        // set up button
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_cancel);
        Button B_more=(Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_more);

        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_get_full_version_for_calculator_Button_cancel: {
                        dialog.cancel();
                        break;
                    }
                    case R.id.dialog_get_full_version_for_calculator_Button_more: {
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
    };

    /**
     * The source-usage recount service is started on every stop, whether or not an operation was
     * saved.
     */
    protected void onStop(){
        super.onStop();
        // Recounting usages
        Intent updateUsages=new Intent(this, RecountSourcesUsage.class);
        // RecountSourcesUsage is started as a service, so the recount proceeds apart from this
        // activity's own stop handling.
        startService(updateUsages);
        // The categories cursor and the database opened by onResume are closed here, and the next
        // onResume opens them again.
        if (DBHelper != null) {
            // DBHelper is non-null only after onResume has run, and in that case
            // categories_adapter and its cursor were created there too.
            categories_adapter.getCursor().close();
            DBHelper.close();
        }
    }

}
