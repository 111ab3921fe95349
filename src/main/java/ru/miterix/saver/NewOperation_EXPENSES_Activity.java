/*
 * Records one expense operation for a date passed in the launching intent. onCreate wires the
 * views, the comment toggle, the save button and speech input. onResume opens the database and
 * fills the source spinner, the name suggestions and the category spinner, and onStop closes them
 * again, so DB, Sources, adapter and categories_adapter are usable only between those calls. The
 * save handler checks the sum, builds a row for the OPERATIONS table from the current widgets,
 * then finishes with RESULT_OK. Results from the calculator and from speech input come back
 * through onActivityResult and prefill the sum or name fields.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ContentValues;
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

public class NewOperation_EXPENSES_Activity extends AppCompatActivity
{
    /**
     * Request code for speech input of the name; onActivityResult compares against it to tell the
     * speech result apart from the calculator result.
     */
    final int NAME_RECOGNITION = 11;
    final int SUM_RUB_RECOGNITION = 22;
    final int SUM_KOP_RECOGNITION = 33;

    /**
     * Sources for the operation date, rebuilt in each onResume. The source spinner's positions
     * index into this list through adapter.
     */
    ArrayList<Source> Sources;
    Calendar calendar;
    CheckBox CB_category, CB_comment;
    Date date;
    Helper helper;
    ImageButton IB_voiceInput;
    Spinner S_categories, Spinner_source;
    SpinnerCategoriesCursorAdapter categories_adapter;
    SpinnerSourceArrayAdapter adapter;
    SaverDBHelper DBHelper;
    SQLiteDatabase DB;
    EditText EditText_comment, EditText_sum_kop, EditText_sum_rub;
    AutoCompleteTextView EditText_name;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_operation_expenses_coordinator);

        this.EditText_comment = (EditText)findViewById(R.id.activity_new_operation_EditText_comment);
        this.CB_comment = (CheckBox)findViewById(R.id.activity_new_operation_CheckBox_comment);

        // Unchecked before the listener is attached, so the listener does not run here. The
        // listener only toggles visibility, while onFABclick reads the box itself.
        CB_comment.setChecked(false);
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

        this.EditText_name = (AutoCompleteTextView)findViewById(R.id.activity_new_operation_expenses_EditText_name);
        this.EditText_sum_rub = (EditText)findViewById(R.id.activity_new_operation_expenses_EditText_sum_rub);
        this.EditText_sum_kop = (EditText)findViewById(R.id.activity_new_operation_expenses_EditText_sum_kop);
        this.Spinner_source = (Spinner)findViewById(R.id.activity_new_operation_expenses_Spinner_source);
        this.IB_voiceInput = (ImageButton)findViewById(R.id.activity_new_operation_expenses_ImageButton_voiceInput_desc);

        // Operation date in epoch milliseconds from the "extra_date" extra, or the current moment
        // when it is absent. It labels the toolbar, fills the source list in onResume and is
        // stored as the row's date.
        this.date = new Date(getIntent().getLongExtra("extra_date",(new Date()).getTime()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_expenses_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_expense));
        getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_expenses_fab);
        fab.setOnClickListener(onFABclick);

        helper = new Helper(this);

        // Asks the system recognizer for a single free-form result; the text comes back in
        // onActivityResult under NAME_RECOGNITION.
        IB_voiceInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Произнесите описание операции");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Locale.getDefault());
                startActivityForResult(intent,NAME_RECOGNITION);
            }
        });
    }

    /**
     * Save handler. Its checks run in order: no sources, then both sum fields empty, then a total
     * of zero. Each failed check shows a Snackbar and keeps the screen open. It relies on onResume
     * having opened DB and filled Sources, adapter and categories_adapter.
     */
    public View.OnClickListener onFABclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if      ( Sources.size()==0 )
                { Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_noSources,Snackbar.LENGTH_SHORT).show(); }
            else if ((EditText_sum_rub.getText().length()==0) &&
                     (EditText_sum_kop.getText().length()==0) )
                { Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_noSum,Snackbar.LENGTH_SHORT).show(); }
            else
            {
                // Total in hundredths: the first field times 100, plus the second field as
                // entered. For example "12" and "5" give 1205, "" and "50" give 50, and "0" and ""
                // give 0, which reaches the zero-sum message.
                long sum = 0;

                if (EditText_sum_rub.getText().length()!=0)
                    { sum += Long.valueOf(EditText_sum_rub.getText().toString())*100; }

                if (EditText_sum_kop.getText().length()!=0)
                    { sum += Long.valueOf(EditText_sum_kop.getText().toString()); }

                if (sum==0)
                { Snackbar.make(v,R.string.activity_new_operation_expenses_Toast_zeroSum,Snackbar.LENGTH_SHORT).show(); }
                else
                {
                    ContentValues operation = new ContentValues();

                    // Fixed fields for an expense: category 0, to_source 0 and plan_id 0. The name
                    // is the typed text, or an empty string when nothing was typed.
                    operation.put("category", 0);
                    if (EditText_name.getText().length() == 0)
                    { operation.put("name", ""); }
                    else
                    { operation.put("name", EditText_name.getText().toString()); }

                    operation.put("date", date.getTime());
                    operation.put("sum", sum);
                    // The source id comes from the Source at the spinner's selected position; the
                    // size check above guarantees the list is not empty here.
                    operation.put("from_source", adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());
                    operation.put("to_source", 0);
                    operation.put("plan_id", 0);
                    // Stored as the negative of the current time in milliseconds, not as the time
                    // itself.
                    operation.put("adding_date", -(new Date().getTime()));

                    // Class is 0 when there are no categories (the picker is hidden) or when the
                    // box is ticked (the spinner is hidden). Otherwise the cursor moves to the
                    // spinner's selected position and that row's _id is used; for example,
                    // selection 2 gives the _id of the third category by name.
                    Cursor cursor = categories_adapter.getCursor();
                    if (cursor.getCount()==0)
                    {
                        operation.put("class", 0);
                    }
                    else
                    {
                        if (CB_category.isChecked()) { operation.put("class", 0); }
                        else
                        {
                            cursor.moveToPosition(S_categories.getSelectedItemPosition());
                            operation.put("class", cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                    }

                    // Comment text is written only when the box is ticked and the text is not
                    // empty. Every other case stores an empty string, so the column always gets a
                    // value.
                    if (CB_comment.isChecked())
                    {
                        String comment = EditText_comment.getText().toString();
                        if (!comment.isEmpty()) { operation.put("comment", comment); }
                        else { operation.put("comment", ""); }
                    }
                    else { operation.put("comment", ""); }
                    // The insert uses the DB handle opened in onResume.
                    DB.insert("OPERATIONS", null, operation);

                    helper.updateWidgets();

                    // RESULT_OK tells the caller a row was added; finishing then leads to onStop,
                    // which closes the database.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    /**
     * Builds a cancelable dialog without showing it. Its cancel button only closes it, and its
     * other button closes it and opens FullVersionActivity. The two methods below follow the same
     * pattern with their own layouts and button ids.
     */
    private Dialog getFullVersionForCommentsDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);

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

    private Dialog getFullVersionDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_voice_input);
        dialog.setCancelable(true);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_voice_input_Button_cancel);
        Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_voice_input_Button_more);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.dialog_get_full_version_for_voice_input_Button_cancel:
                    {
                        dialog.cancel();
                        break;
                    }

                    case R.id.dialog_get_full_version_for_voice_input_Button_more:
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

    private Dialog getFullVersionForCalculatorDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_calculator);
        dialog.setCancelable(true);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_cancel);
        Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_more);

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

    /**
     * Its single View parameter suits a layout onClick attribute.
     */
    public void startCalculator(View view)
    {
        Intent intent = new Intent(this, CalculatorActivity.class);
        // The same request code is checked in onActivityResult.
        startActivityForResult(intent, CalculatorActivity.REQUEST_CALCULATOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode==CalculatorActivity.REQUEST_CALCULATOR) & (resultCode==RESULT_OK))
        {
            // The calculator result is in hundredths and is split back into the two fields: 1205
            // gives "12" and "5". A missing extra gives "0" in both.
            long RESULT = data.getLongExtra("CALCULATION_RESULT",0);
            EditText_sum_rub.setText(Long.toString(RESULT/100));
            EditText_sum_kop.setText(Long.toString(RESULT%100));
            EditText_name.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // Being a toggle, SHOW_FORCED hides the keyboard if it is already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        if (requestCode == NAME_RECOGNITION & resultCode==RESULT_OK)
        {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
            // Only the first recognized phrase is used, with its first character upper-cased, so
            // "milk" becomes "Milk". Focus then moves to the sum field.
            String result = thingsYouSaid.get(0);
            result =  result.substring(0,1).toUpperCase()+result.substring(1);
            EditText_name.setText(result);
            EditText_sum_rub.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Called after both checks so the base class can still deliver results meant for
        // fragments.
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Opened on every resume and closed in onStop, so each visible period gets its own
        // connection and categories cursor.
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getReadableDatabase();

        helper = new Helper(this);

        Sources = new ArrayList<Source>();
        // Rebuilt for the operation date on every resume, so changes made in other screens appear
        // after returning here.
        Sources = helper.fillSourcesArray(date, 0);

        adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);

        Spinner_source.setAdapter(adapter);
        Spinner_source.setEmptyView(findViewById(R.id.activity_new_operation_expenses_Spinner_source_emptyView));
        // Must run after Sources is filled, because checkForGivenSource searches that list.
        Spinner_source.setSelection(checkForGivenSource());

        SuggestionsAdapter suggestions_adapter = new SuggestionsAdapter(this,R.layout.suggestion_item,helper.getListWithSuggestions(0));
        EditText_name.setAdapter(suggestions_adapter);

        CB_category = (CheckBox)findViewById(R.id.activity_new_operation_expenses_CheckBox_category);
        // Reset to unchecked on each resume. This matches the spinner being shown below whenever
        // categories exist.
        CB_category.setChecked(false);
        S_categories = (Spinner)findViewById(R.id.activity_new_operation_expenses_Spinner_category);

        String[] FROM = { "_id", "name", "category" };
        String SELECTION = "category=0";

        // Reads only CLASSES rows with category=0, ordered by name. The cursor adapter needs _id,
        // and onFABclick reads it back.
        Cursor cursor = DB.query("CLASSES", FROM, SELECTION, null, null, null, "name");
        categories_adapter = new SpinnerCategoriesCursorAdapter(this, cursor, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        S_categories.setAdapter(categories_adapter);
        // With no categories the picker stays hidden, and onFABclick writes class 0. Otherwise the
        // unchecked box, the spinner and its title are shown.
        if (cursor.getCount()==0)
        {
            CB_category.setVisibility(View.GONE);
            S_categories.setVisibility(View.GONE);
            findViewById(R.id.activity_new_operation_expenses_category_title).setVisibility(View.GONE);
        }
        else
        {
            CB_category.setVisibility(View.VISIBLE);
            S_categories.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_new_operation_expenses_category_title).setVisibility(View.VISIBLE);
        }
        // Ticking the box hides the spinner and its title, which onFABclick treats as no category
        // (class 0); unticking shows them again.
        CB_category.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!((CheckBox)findViewById(R.id.activity_new_operation_expenses_CheckBox_category)).isChecked())
                {
                    findViewById(R.id.activity_new_operation_expenses_Spinner_category).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_new_operation_expenses_category_title).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.activity_new_operation_expenses_Spinner_category).setVisibility(View.GONE);
                    findViewById(R.id.activity_new_operation_expenses_category_title).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the spinner position of the source whose id came in the "_id" extra, or 0 when the
     * extra is absent or nothing matches. The loop counts positions until it finds a match, so a
     * miss leaves position equal to the list size. For example, with ids 4, 7 and 9, extra 7 gives
     * 1, while extra 5 gives 3, which is not below the size 3, so 0 is returned.
     */
    public int checkForGivenSource()
    {
        int position = 0;
        int SourceID = getIntent().getIntExtra("_id", 0);

        if (SourceID!=0)
        {
            for (Source temp : Sources)
            {
                if (temp.getID() == SourceID) break;
                position++;
            }
            if (position < Sources.size()) return position;
        }
        return 0;
    }

    /**
     * Runs on every stop, whether or not an operation was saved: usage counts are recalculated by
     * RecountSourcesUsage and the backup service is told data changed. The categories cursor and
     * the database opened by onResume are closed, and the next onResume opens them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        Intent updateUsages = new Intent(this, RecountSourcesUsage.class);
        startService(updateUsages);
        BackupManager bm = new BackupManager(this);
        bm.dataChanged();
        // DBHelper is set only by onResume. When it is set, the categories cursor is closed before
        // the helper's database.
        if (DBHelper != null)
        {
            categories_adapter.getCursor().close();
            DBHelper.close();
        }
    }
}
