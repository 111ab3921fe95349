/*
 * Lets the user build an operation template and inserts it as one row into the TEMPLATES table.
 * onCreate opens a writable database that is kept for the activity's lifetime and fills the type,
 * source and category spinners. The type listener then reshapes the form for five operation types:
 * it reloads the source list and, for expense and income, the category cursor. The fab listener
 * checks the form in a fixed order and maps the selected type to the stored category code and
 * source columns. onDestroy closes the current category cursor and the database helper.
 */
package ru.miterix.saver;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.adapters.SuggestionsAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Source;

public class NewTemplateActivity extends AppCompatActivity {
    Spinner S_type, S_from_source, S_to_source, S_category;
    Helper helper;
    /**
     * Source list behind sources_adapter; it is rebuilt on each type change.
     */
    ArrayList<Source> Sources;

    EditText ET_rub, ET_kop;
    AutoCompleteTextView ET_desc;
    TextView TV_desc_title, TV_from_source_title, TV_to_source_title, TV_category_title;

    /**
     * Always the adapter currently set on S_category; its cursor is closed when the adapter is
     * replaced and in onDestroy.
     */
    SpinnerCategoriesCursorAdapter categories_adapter;
    SpinnerSourceArrayAdapter sources_adapter;

    SaverDBHelper DBHelper;
    SQLiteDatabase DB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_template_coordinator);

        helper = new Helper(this);

        DBHelper = new SaverDBHelper(this);
        // Stays open until onDestroy and is used by the fab listener for the insert.
        DB = DBHelper.getWritableDatabase();

        setSupportActionBar((Toolbar) findViewById(R.id.activity_new_template_toolbar));
        ActionBar AB = getSupportActionBar();
        AB.setDisplayHomeAsUpEnabled(true);
        AB.setTitle(getString(R.string.activity_new_template_title));

        S_type = (Spinner) findViewById(R.id.activity_new_template_Spinner_type);
        S_type.setOnItemSelectedListener(type_changed_listener);
        ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this, R.array.operation_types_for_templates, R.layout.spinner_item);
        type_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        S_type.setAdapter(type_adapter);

        ET_rub = (EditText) findViewById(R.id.activity_new_template_EditText_rub);
        ET_kop = (EditText) findViewById(R.id.activity_new_template_EditText_kop);
        ET_desc = (AutoCompleteTextView) findViewById(R.id.activity_new_template_EditText_description);
        SuggestionsAdapter suggestions_adapter = new SuggestionsAdapter(this, R.layout.suggestion_item, helper.getListWithSuggestions(7));
        ET_desc.setAdapter(suggestions_adapter);
        TV_desc_title = (TextView) findViewById(R.id.activity_new_template_EditText_description_title);

        TV_from_source_title = (TextView) findViewById(R.id.activity_new_template_Spinner_from_source_title);
        TV_to_source_title = (TextView) findViewById(R.id.activity_new_template_Spinner_to_source_title);

        S_from_source = (Spinner) findViewById(R.id.activity_new_template_Spinner_from_source);
        S_to_source = (Spinner) findViewById(R.id.activity_new_template_Spinner_to_source);
        // Initial list for the expense type at position 0, built with the same arguments the type
        // listener uses for positions 0 to 2.
        Sources = helper.fillSourcesArray(new Date(), 0);
        sources_adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);
        S_from_source.setAdapter(sources_adapter);
        // Both source spinners share one adapter, so they offer the same list.
        S_to_source.setAdapter(sources_adapter);

        TV_category_title = (TextView) findViewById(R.id.activity_new_template_Spinner_category_title);

        S_category = (Spinner) findViewById(R.id.activity_new_template_Spinner_category);
        // Same getCategories(0) call the type listener makes for the expense type.
        categories_adapter = new SpinnerCategoriesCursorAdapter(this, helper.getCategories(0), SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_category.setAdapter(categories_adapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_template_fab);
        fab.setOnClickListener(on_fab_click_listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor of the adapter in use at this point; earlier cursors were closed when
        // the type changed.
        categories_adapter.getCursor().close();
        DBHelper.close();
    }

    /* Позиции типа: 0 - расход, 1 - доход, 2 - перевод, 3 - виртуальное пополнение, 4 - виртуальное списание */
    AdapterView.OnItemSelectedListener type_changed_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Each case sets which of the description, source and category rows are visible and
            // picks the source list: fillSourcesArray gets 0 for expense, income and transfer and
            // 1 for the two virtual types.
            switch (position){
                case 0:
                    Sources = helper.fillSourcesArray(new Date(), 0);
                    TV_desc_title.setVisibility(View.VISIBLE);
                    ET_desc.setVisibility(View.VISIBLE);
                    TV_to_source_title.setVisibility(View.GONE);
                    S_to_source.setVisibility(View.GONE);
                    TV_from_source_title.setVisibility(View.VISIBLE);
                    S_from_source.setVisibility(View.VISIBLE);
                    // Expense types load categories with 0 and income with 1. The field is
                    // replaced so the fab check counts the current list, and the old cursor is
                    // closed.
                    categories_adapter.getCursor().close();
                    categories_adapter = new SpinnerCategoriesCursorAdapter(getApplicationContext(), helper.getCategories(0), SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                    S_category.setAdapter(categories_adapter);
                    TV_category_title.setVisibility(View.VISIBLE);
                    S_category.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    Sources = helper.fillSourcesArray(new Date(), 0);
                    TV_desc_title.setVisibility(View.VISIBLE);
                    ET_desc.setVisibility(View.VISIBLE);
                    TV_to_source_title.setVisibility(View.VISIBLE);
                    S_to_source.setVisibility(View.VISIBLE);
                    TV_from_source_title.setVisibility(View.GONE);
                    S_from_source.setVisibility(View.GONE);
                    categories_adapter.getCursor().close();
                    categories_adapter = new SpinnerCategoriesCursorAdapter(getApplicationContext(), helper.getCategories(1), SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                    S_category.setAdapter(categories_adapter);
                    TV_category_title.setVisibility(View.VISIBLE);
                    S_category.setVisibility(View.VISIBLE);
                    break;
                // Transfer and the virtual types hide the category spinner but keep its adapter,
                // so that cursor stays open until the next expense or income selection or
                // onDestroy.
                case 2:
                    Sources = helper.fillSourcesArray(new Date(), 0);
                    TV_desc_title.setVisibility(View.GONE);
                    ET_desc.setVisibility(View.GONE);
                    TV_to_source_title.setVisibility(View.VISIBLE);
                    S_to_source.setVisibility(View.VISIBLE);
                    TV_from_source_title.setVisibility(View.VISIBLE);
                    S_from_source.setVisibility(View.VISIBLE);
                    TV_category_title.setVisibility(View.GONE);
                    S_category.setVisibility(View.GONE);
                    break;
                case 3:
                    // The virtual top-up shows only the target source; the virtual write-off in
                    // case 4 shows only the source it draws from.
                    Sources = helper.fillSourcesArray(new Date(), 1);
                    TV_desc_title.setVisibility(View.GONE);
                    ET_desc.setVisibility(View.GONE);
                    TV_to_source_title.setVisibility(View.VISIBLE);
                    S_to_source.setVisibility(View.VISIBLE);
                    TV_from_source_title.setVisibility(View.GONE);
                    S_from_source.setVisibility(View.GONE);
                    TV_category_title.setVisibility(View.GONE);
                    S_category.setVisibility(View.GONE);
                    break;
                case 4:
                    Sources = helper.fillSourcesArray(new Date(), 1);
                    TV_desc_title.setVisibility(View.GONE);
                    ET_desc.setVisibility(View.GONE);
                    TV_to_source_title.setVisibility(View.GONE);
                    S_to_source.setVisibility(View.GONE);
                    TV_from_source_title.setVisibility(View.VISIBLE);
                    S_from_source.setVisibility(View.VISIBLE);
                    TV_category_title.setVisibility(View.GONE);
                    S_category.setVisibility(View.GONE);
                    break;
            }

            // Rebuilt for every position so that both spinners switch to the list chosen in the
            // switch above.
            sources_adapter = new SpinnerSourceArrayAdapter(getApplicationContext(), R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);
            S_from_source.setAdapter(sources_adapter);
            S_to_source.setAdapter(sources_adapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    View.OnClickListener on_fab_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Checks run in this order: no sources, no categories for expense or income, zero sum,
            // then a transfer from a source to itself. Each failure shows a snackbar and saves
            // nothing.
            if (sources_adapter.getCount() == 0){
                Snackbar.make(v, R.string.activity_new_template_no_sources, Snackbar.LENGTH_SHORT).show();
            }
            else if ((categories_adapter.getCount() == 0) & (S_type.getSelectedItemPosition() == 0 | S_type.getSelectedItemPosition() == 1)){
                Snackbar.make(v, R.string.activity_new_template_no_categories, Snackbar.LENGTH_SHORT).show();
            }
            else {

                long sum = 0;
                long sum_rub = 0;
                long sum_kop = 0;
                // Same kopeck encoding as in the source form: rubles times 100 plus the kopeck
                // field, so 3 and 5 give 305. Empty fields count as 0.
                if (ET_rub.getText().length() != 0)
                    sum_rub = Long.valueOf(ET_rub.getText().toString()) * 100;
                if (ET_kop.getText().length() != 0)
                    sum_kop = Long.valueOf(ET_kop.getText().toString());
                sum = sum_rub + sum_kop;
                // A zero total, including both fields left empty, is rejected.
                if (sum == 0) {
                    Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_zeroSum, Snackbar.LENGTH_SHORT).show();
                } else {

                    boolean is_transfer = S_type.getSelectedItemPosition() == 2;
                    // Compared for every type, reading both spinners even when one is hidden. The
                    // shared adapter has items here because an empty one was rejected above.
                    boolean same_sources = ((Source) S_from_source.getSelectedItem()).getID() == ((Source) S_to_source.getSelectedItem()).getID();

                    if (is_transfer & same_sources) {
                        Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_sameSources, Snackbar.LENGTH_SHORT).show();
                    } else {
                        // Builds one TEMPLATES row. The source side a type does not use gets id 0,
                        // and types without a category get class 0.
                        ContentValues new_temlate = new ContentValues();
                        new_temlate.put("sum", sum);
                        // Stored category codes differ from the spinner positions for the virtual
                        // types: positions 0, 1, 2, 3, 4 map to 0, 1, 2, 6, 5.
                        switch (S_type.getSelectedItemPosition()){
                            case 0:
                                new_temlate.put("category", 0);
                                new_temlate.put("name", ET_desc.getText().toString());
                                new_temlate.put("from_source", ((Source)S_from_source.getSelectedItem()).getID());
                                new_temlate.put("to_source", 0);
                                // The selected item id of the category cursor adapter is stored as
                                // the class.
                                new_temlate.put("class", S_category.getSelectedItemId());
                                break;
                            case 1:
                                new_temlate.put("category", 1);
                                new_temlate.put("name", ET_desc.getText().toString());
                                new_temlate.put("from_source", 0);
                                new_temlate.put("to_source", ((Source)S_to_source.getSelectedItem()).getID());
                                new_temlate.put("class", S_category.getSelectedItemId());
                                break;
                            case 2:
                                new_temlate.put("category", 2);
                                // Types without a description store a fixed marker string as the
                                // name instead of the hidden description field.
                                new_temlate.put("name", "transfer");
                                new_temlate.put("from_source", ((Source)S_from_source.getSelectedItem()).getID());
                                new_temlate.put("to_source", ((Source)S_to_source.getSelectedItem()).getID());
                                new_temlate.put("class", 0);
                                break;
                            case 3:
                                new_temlate.put("category", 6);
                                new_temlate.put("name", "virtual_add");
                                new_temlate.put("from_source", 0);
                                new_temlate.put("to_source", ((Source)S_to_source.getSelectedItem()).getID());
                                new_temlate.put("class", 0);
                                break;
                            case 4:
                                new_temlate.put("category", 5);
                                new_temlate.put("name", "virtual_get");
                                new_temlate.put("from_source", ((Source)S_from_source.getSelectedItem()).getID());
                                new_temlate.put("to_source", 0);
                                new_temlate.put("class", 0);
                                break;
                        }

                        // Inserted through the connection opened in onCreate; the activity then
                        // finishes without setting a result.
                        DB.insert("TEMPLATES", null, new_temlate);
                        finish();
                    }
                }
            }
        }
    };
}
