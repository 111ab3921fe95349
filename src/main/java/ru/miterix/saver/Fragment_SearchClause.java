/*
 * Form for filtering operations by date range, source, category, type, name and comment, whose
 * choices the host reads back through the getters and view fields. onCreate opens a readable
 * database and sets the default range to the seven days ending at the coming midnight.
 * onCreateView builds each group of controls, fills the spinners, and hides inputs whose option is
 * not chosen or has no data. One shared click listener shows or hides inputs, and pickDateDialog
 * rewrites start or end with a picked day.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.adapters.SuggestionsAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class Fragment_SearchClause extends Fragment {

    Helper helper;
    SaverDBHelper DBHelper;
    /**
     * Opened in onCreate and used by every view this fragment builds; closed through DBHelper in
     * onDestroy.
     */
    SQLiteDatabase DB;

    RadioButton RB_any, RB_interval;
    Button B_start, B_end;
    Calendar temp;
    /**
     * A half-open range: start is a midnight inside it and end is the midnight just after its last
     * day.
     */
    Date start, end;
    CheckBox CB_comment;

    RadioButton RB_any_source, RB_distinct_source;
    Spinner S_source;

    RadioButton RB_category_any,RB_category_none,RB_category_distinct;
    Spinner S_category;

    CheckBox CB_type;
    Spinner S_type;

    AutoCompleteTextView ET_name;

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * True while the any-date option is checked; start and end keep their values then, since the
     * listener only hides the interval buttons.
     */
    public boolean is_Any_Date(){
        return RB_any.isChecked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(getActivity());
        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getReadableDatabase();
        // At 15:30 on a Tuesday this gives Wednesday 15:30, and the truncation below makes end
        // Wednesday 00:00, the first instant after today.
        end = new Date(new Date().getTime() + 24*60*60*1000);
        temp = Calendar.getInstance(); temp.setTime(end);
        temp.set(Calendar.HOUR_OF_DAY,0);
        temp.set(Calendar.MINUTE, 0);
        temp.set(Calendar.SECOND, 0);
        temp.set(Calendar.MILLISECOND, 0);
        end = temp.getTime();
        // Start is 7 × 86,400,000 = 604,800,000 ms earlier, the previous Wednesday 00:00, so the
        // default covers the last seven days including today; the product fits in an int.
        start = new Date(end.getTime() - 24*60*60*1000*7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_clause,container,false);

        {
            RB_any = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_date_any);
            RB_interval = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_date_interval);
            B_start = (Button) view.findViewById(R.id.fragment_search_clause_Button_date_start);
            B_end = (Button) view.findViewById(R.id.fragment_search_clause_Button_date_end);

            RB_any.setOnClickListener(OnClickListener);
            RB_any.setChecked(true);
            B_start.setVisibility(View.GONE);
            B_end.setVisibility(View.GONE);

            RB_interval.setOnClickListener(OnClickListener);
            B_start.setOnClickListener(OnClickListener);
            B_end.setOnClickListener(OnClickListener);

            // The start label shows the first included day, while this initial end label shows end
            // itself, the day after the range.
            B_start.setText("с " + Helper.DateF_Short.format(start));
            B_end.setText("до " + Helper.DateF_Short.format(end));
        }

        {
            RB_any_source = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_source_any);
            RB_distinct_source = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_source_distinct);
            RB_any_source.setOnClickListener(OnClickListener);
            RB_distinct_source.setOnClickListener(OnClickListener);
            RB_any_source.setChecked(true);

            SpinnerSourceArrayAdapter sources_adapter = new SpinnerSourceArrayAdapter(getActivity(),
                    R.layout.spinner_item_source,
                    R.layout.spinner_item_source_dropdown,
                    helper.fillSourcesArray(new Date(),3));

            S_source = (Spinner) view.findViewById(R.id.fragment_search_clause_Spinner_source);
            S_source.setAdapter(sources_adapter);
            S_source.setVisibility(View.GONE);
            // With no sources, only the any-source option stays visible.
            if(sources_adapter.isEmpty()) RB_distinct_source.setVisibility(View.GONE);
        }

        {
            RB_category_any = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_category_any);
            RB_category_none = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_category_none);
            RB_category_distinct = (RadioButton) view.findViewById(R.id.fragment_search_clause_radioButton_category_distinct);

            S_category = (Spinner) view.findViewById(R.id.fragment_search_clause_Spinner_category);
            RB_category_any.setOnClickListener(OnClickListener);
            RB_category_none.setOnClickListener(OnClickListener);
            RB_category_distinct.setOnClickListener(OnClickListener);
            RB_category_any.setChecked(true);
            S_category.setVisibility(View.GONE);

            // _id is the key column a CursorAdapter requires; rows come sorted by category, then
            // name.
            String[] columns = {"_id", "name", "category"};
            // The adapter owns this cursor and it is closed through changeCursor(null) in
            // onDestroyView, so it stays open here.
            Cursor categories = DB.query("CLASSES", columns, null, null, null, null, "category, name");
            SpinnerCategoriesCursorAdapter categories_adapter =
                    new SpinnerCategoriesCursorAdapter(getActivity(), categories, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            S_category.setAdapter(categories_adapter);
            // With no categories, only the any-category option stays visible.
            if (categories.getCount()==0) {
                S_category.setVisibility(View.GONE);
                RB_category_distinct.setVisibility(View.GONE);
                RB_category_none.setVisibility(View.GONE);
            }
        }

        {
            CB_type = (CheckBox) view.findViewById(R.id.fragment_search_clause_CheckBox_type);
            S_type = (Spinner)view.findViewById(R.id.fragment_search_clause_Spinner_type);
            ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.operation_types,
                    R.layout.spinner_item);
            type_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            S_type.setAdapter(type_adapter);

            // Checked means no type filter, so the spinner starts hidden; the listener shows it
            // once the box is cleared.
            CB_type.setChecked(true);
            S_type.setVisibility(View.GONE);
            CB_type.setOnClickListener(OnClickListener);
        }

        {
            ET_name = (AutoCompleteTextView) view.findViewById(R.id.fragment_search_clause_operation_name);
            SuggestionsAdapter suggestions_adapter = new SuggestionsAdapter(getActivity(),R.layout.suggestion_item,helper.getListWithSuggestions(7));
            ET_name.setAdapter(suggestions_adapter);
        }

        {
            CB_comment = (CheckBox) view.findViewById(R.id.fragment_search_clause_CheckBox_comment);
            CB_comment.setChecked(false);
        }

        return view;
    }

    /**
     * changeCursor(null) closes the old cursor and empties the adapter; this runs before
     * onDestroy, so the cursor is closed while the database is still open.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The categories cursor belongs to this view; the next onCreateView opens a new one.
        ((SpinnerCategoriesCursorAdapter) S_category.getAdapter()).changeCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate, after onDestroyView has already closed the
        // categories cursor.
        DBHelper.close();
    }

    /**
     * Shared by every toggle and date button and dispatched on view id; as a field initializer it
     * exists before onCreateView attaches it.
     */
    View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                // Only visibility changes; start and end keep their values for a later switch back
                // to the interval.
                case R.id.fragment_search_clause_radioButton_date_any:{
                    B_start.setVisibility(View.GONE);
                    B_end.setVisibility(View.GONE);
                    break;
                }

                case R.id.fragment_search_clause_radioButton_date_interval:{
                    B_start.setVisibility(View.VISIBLE);
                    B_end.setVisibility(View.VISIBLE);
                    break;
                }

                case R.id.fragment_search_clause_Button_date_start:{
                    pickDateDialog(R.id.fragment_search_clause_Button_date_start).show();
                    break;
                }

                case R.id.fragment_search_clause_Button_date_end:{
                    pickDateDialog(R.id.fragment_search_clause_Button_date_end).show();
                    break;
                }

                case R.id.fragment_search_clause_radioButton_source_any:{
                   S_source.setVisibility(View.GONE);
                   break;
                }

                case R.id.fragment_search_clause_radioButton_source_distinct:{
                    S_source.setVisibility(View.VISIBLE);
                    break;
                }

                case R.id.fragment_search_clause_radioButton_category_any:{
                    S_category.setVisibility(View.GONE);
                    break;
                }

                // Same spinner state as the any option; the two differ only in which radio button
                // is checked.
                case R.id.fragment_search_clause_radioButton_category_none:{
                    S_category.setVisibility(View.GONE);
                    break;
                }

                case R.id.fragment_search_clause_radioButton_category_distinct:{
                    S_category.setVisibility(View.VISIBLE);
                    break;
                }

                case R.id.fragment_search_clause_CheckBox_type:{
                    // The click has already toggled the box, so this reads its new state: checked
                    // hides the spinner, cleared shows it.
                    if(CB_type.isChecked()){
                        S_type.setVisibility(View.GONE);
                    }
                    else{
                        S_type.setVisibility(View.VISIBLE);
                    }
                    break;
                }

            }

        }

    };

    /**
     * Builds, but does not show, a calendar dialog preset to the current start or last day. A
     * picked date is truncated to midnight and stored in the field that matches buttonID; the end
     * takes the next midnight, so the picked day is included.
     */
    private Dialog pickDateDialog(final int buttonID){
        final Dialog pickDateDialog = new Dialog(getActivity(),R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_planning);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); // управление окном
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //=-1, ширина экрана
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; //=-2, высота по содержимому
        window.setAttributes(lp); //применяем настройки lp к окну window

        final MaterialCalendarView CV = (MaterialCalendarView) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_MaterialCalendarView);
        Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_Button_select);
        B_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever time the returned date carries, it is cut below to local midnight of
                // the picked day, so picking Tuesday gives Tuesday 00:00.
                Date newDate = CV.getSelectedDate().getDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(newDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                newDate = calendar.getTime();
                switch (buttonID) {
                    case R.id.fragment_search_clause_Button_date_start: {
                        start = newDate;
                        B_start.setText("с " + Helper.DateF_Short.format(start));
                        break;
                    }
                    case R.id.fragment_search_clause_Button_date_end:{
                        // The end is exclusive, as the default: the next midnight keeps the picked day in.
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        end = calendar.getTime();
                        // The label shows the picked day itself, e.g. Friday, while end holds
                        // Saturday 00:00.
                        B_end.setText("по " + Helper.DateF_Short.format(newDate));
                        break;
                    }
                }
                // Closes the dialog only after the field and label are updated.
                pickDateDialog.cancel();
            }
        });

        // Stays as the current moment only for a buttonID that neither case matches.
        Date oldDate = new Date();
        switch (buttonID) {
            case R.id.fragment_search_clause_Button_date_start: {
                oldDate = start;
                break;
            }
            case R.id.fragment_search_clause_Button_date_end:{
                // The last day inside the range, one millisecond before the exclusive end.
                oldDate = new Date(end.getTime() - 1);
                break;
            }
        }
        // setSelectedDate marks the day and setCurrentDate moves the calendar to its month, so the
        // dialog opens on the current choice; an end of Saturday 00:00 selects Friday.
        CV.setSelectedDate(oldDate);
        CV.setCurrentDate(oldDate);
        // The back key closes the dialog without touching start or end; only the select button
        // writes them.
        pickDateDialog.setCancelable(true);
        return pickDateDialog;
    }

}
