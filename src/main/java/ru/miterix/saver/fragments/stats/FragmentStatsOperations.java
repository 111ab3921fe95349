/*
 * Shows a list of statistics entries with their summed total and a one-line description of the
 * current filter, and lets the user change that filter through a settings dialog. The filter lives
 * in TYPE, CATEGORY, CATEGORY_ID, IS_FOR_ALL_TIME, START and END. onCreate seeds these fields from
 * the fragment arguments, and refresh reads them, passes them to Helper.getStats and redraws the
 * list and headers. onResume binds the views lazily and then refreshes, so the views exist before
 * refresh touches them. The settings dialog writes the fields only on Apply; picking a start or
 * end date closes it, opens a calendar dialog that stores the date, then opens a fresh settings
 * dialog built from the fields.
 */
package ru.miterix.saver.fragments.stats;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.adapters.ListViewStatsArrayAdapter;
import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.elements.Stats;

public class FragmentStatsOperations extends Fragment {

    SQLiteDatabase DB;
    Helper helper;

    ListView LV_stats;
    TextView TV_info;
    TextView TV_total_title;
    TextView TV_total;

    ListViewStatsArrayAdapter adapter;

    /**
     * When true, the header says "for all time" instead of showing START and END. It starts true,
     * so the seeded range only matters once the user chooses a period.
     */
    public boolean IS_FOR_ALL_TIME;
    /**
     * 0 selects expenses and 1 selects income in the header, total and dialog. Any other value
     * adds no type text and leaves the total title and color as they were.
     */
    private int TYPE;
    /**
     * One of ALL_CATEGORIES, WITHOUT_CATEGORY or DISTINCT_CATEGORY. CATEGORY_ID is only looked up
     * by name when this is DISTINCT_CATEGORY.
     */
    private int CATEGORY;
    private long CATEGORY_ID;
    /**
     * Seeded in onCreate and afterwards replaced only by the calendar dialog, which stores each
     * bound at local midnight.
     */
    private Date START;
    private Date END;
    /**
     * Argument keys read in onCreate: a category row id as a long and a type as an int in the same
     * 0 or 1 scheme as TYPE.
     */
    public static final String KEY_CATEGORY_FOR_STATS = "KEY_CATEGORY_FOR_STATS";
    public static final String KEY_CATEGORY_TYPE_FOR_STATS = "KEY_CATEGORY_TYPE_FOR_STATS";
    public static final int ALL_CATEGORIES = 0;
    public static final int WITHOUT_CATEGORY = 1;
    public static final int DISTINCT_CATEGORY = 2;

    /**
     * refresh reassigns this to the newest fetched list and pushes its items into the adapter
     * through clear and addAll rather than rebinding the adapter.
     */
    ArrayList<Stats> data;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Создаем объект helper
        helper = new Helper(getActivity(), SaverApplication.getInstance().getDatabase());

        // args is dereferenced directly, so the fragment has to be created with arguments. A
        // missing or zero category id means no specific category, so the view opens over all
        // categories; WITHOUT_CATEGORY is never chosen here.
        Bundle args = getArguments();
        CATEGORY_ID = args.getLong(KEY_CATEGORY_FOR_STATS, 0);
        if (CATEGORY_ID != 0) {
            CATEGORY = DISTINCT_CATEGORY;
        } else {
            CATEGORY = ALL_CATEGORIES;
        }
        TYPE = args.getInt(KEY_CATEGORY_TYPE_FOR_STATS, 0);

        IS_FOR_ALL_TIME = true;
        // END is one day (86,400,000 ms) after now and START is 31 days before END. For example,
        // created at noon on the 10th, END is noon on the 11th and START is noon 31 days before
        // that.
        END = new Date(new Date().getTime() + 86400000L);
        START = new Date(END.getTime() - (31 * 86400000L));

        data = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With this set, the menu comes from onCreateOptionsMenu and item taps reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_stats_operations, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the fragment refetches the stats.
        initializeFragment();
    }

    private void initializeFragment() {
        // Views are looked up only once. getView is only available after onCreateView, which is
        // why binding happens here rather than in onCreate. The adapter starts on the current data
        // list, and the empty view shows whenever the adapter has no rows.
        if (LV_stats == null) {
            LV_stats = (ListView) getView().findViewById(R.id.fragment_stats_operations_listView);
            LV_stats.setEmptyView(getView().findViewById(R.id.fragment_stats_operations_listView_emptyView));
            adapter = new ListViewStatsArrayAdapter(getActivity(), R.layout.list_view_stats_operations_item, data);
            LV_stats.setAdapter(adapter);
        }

        if (TV_total_title == null) {
            TV_total_title = (TextView) getView().findViewById(R.id.fragment_stats_operations_TextView_total_title);
        }

        if (TV_total == null) {
            TV_total = (TextView) getView().findViewById(R.id.fragment_stats_operations_TextView_total_value);
        }

        if (TV_info == null) {
            TV_info = (TextView) getView().findViewById(R.id.fragment_stats_operations_TextView_info);
        }

        // DB must be set before refresh, because a distinct-category header and the settings
        // dialog query it directly.
        if (DB == null) {
            DB = SaverApplication.getInstance().getDatabase();
        }

        refresh();
    }

    private void refresh() {
        // The filter fields go to Helper.getStats in this order, and the result replaces what the
        // list shows.
        data = helper.getStats(TYPE, CATEGORY, CATEGORY_ID, IS_FOR_ALL_TIME, START, END);
        adapter.clear();
        adapter.addAll(data);
        adapter.notifyDataSetChanged();

        // Заголовки
        long TOTAL = 0;
        for (Stats temp : data) {
            // Summed as a long over every entry; an empty result gives 0, which is still formatted
            // and shown.
            TOTAL += temp.getTotal();
        }

        // The header reads type, then category, then period. For example, TYPE 1 with
        // ALL_CATEGORIES for all time gives "Все поступления во всех категориях за все время".
        StringBuilder builder = new StringBuilder();
        if (TYPE == 0) {
            builder.append("Все расходы");
        }
        if (TYPE == 1) {
            builder.append("Все поступления");
        }
        if (CATEGORY == ALL_CATEGORIES) {
            builder.append(" во всех категориях");
        }
        if (CATEGORY == WITHOUT_CATEGORY) {
            builder.append(" без категории");
        }
        if (CATEGORY == DISTINCT_CATEGORY) {
            builder.append(" в категории \"" + getSelectedCategoryName() + "\"");
        }
        if (IS_FOR_ALL_TIME) {
            builder.append(" за все время");
        } else {
            builder.append(" за период с " + Helper.DateF_Long.format(START) +
                    " по " + Helper.DateF_Long.format(END));

        }
        TV_info.setText(builder.toString());

        // The total title and text color follow the type: red for expenses, green for income.
        if (TYPE == 0) {
            TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_expenses));
            TV_total.setTextColor(getResources().getColor(R.color.RED_800));
        }
        if (TYPE == 1) {
            TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_income));
            TV_total.setTextColor(getResources().getColor(R.color.GREEN_800));
        }
        TV_total.setText(Helper.formatLongValue(TOTAL));
    }

    /**
     * Looks up the category name for CATEGORY_ID in CLASSES. If no row matches, the empty default
     * is returned and the header shows empty quotes. The cursor is closed before returning in both
     * cases.
     */
    private String getSelectedCategoryName() {
        String name = "";
        String[] selection = {"name"};
        String where = "_id=" + CATEGORY_ID;

        Cursor cursor = DB.query("CLASSES",
                selection,
                where,
                null, null, null, null);
        if (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_stats_operations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled; returning false for anything else leaves it to other
        // handlers.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_fragment_stats_operations_settings:
                settingsDialog().show();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Builds a new dialog on each call, initialised from the current fields. Choices that were
     * never applied therefore do not carry into the next dialog.
     */
    public Dialog settingsDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_stats_operations_settings);
        dialog.setCancelable(true);

        //  Поиск элементов интерфейса
        final LinearLayout LL = (LinearLayout) dialog.findViewById(R.id.dialog_stats_operations_settings_LilearLayout);

        final RadioButton RB_allTime = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_allTime);
        final RadioButton RB_period = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_Period);

        final RadioButton RB_expenses = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_expenses);
        final RadioButton RB_income = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_income);

        final RadioButton RB_allCategories = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_allCategories);
        final RadioButton RB_withoutCategory = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_withoutCategory);
        final RadioButton RB_distinctCategory = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_distinctCategory);
        final Spinner S_categories = (Spinner) dialog.findViewById(R.id.dialog_stats_operations_settings_Spinner_category);

        final Button B_start = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_start);
        final Button B_end = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_end);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_cancel);
        Button B_apply = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_apply);


        // Инициализация интерфейса
        if (TYPE == 0) {
            // The radios mirror the current TYPE; any other value leaves both unchecked.
            RB_expenses.setChecked(true);
        }
        if (TYPE == 1) {
            RB_income.setChecked(true);
        }

        String[] columns = {"_id", "name", "category"};
        // A cursor over all categories, sorted by category and then name. It backs the spinner and
        // is closed by the dismiss listener below.
        final Cursor categories = DB.query("CLASSES", columns, null, null, null, null, "category, name");
        SpinnerCategoriesCursorAdapter categories_adapter = new SpinnerCategoriesCursorAdapter(getActivity(), categories, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        S_categories.setAdapter(categories_adapter);

        B_start.setText(Helper.DateF_Short.format(START));
        B_end.setText(Helper.DateF_Short.format(END));

        // LL is hidden for all time and shown for a period; afterwards the checked-change listener
        // keeps it in step.
        if (IS_FOR_ALL_TIME) {
            RB_allTime.setChecked(true);
            LL.setVisibility(View.GONE);
        } else {
            RB_period.setChecked(true);
            LL.setVisibility(View.VISIBLE);
        }

        // When the table is empty, the distinct-category and without-category choices and the
        // spinner are all hidden.
        if (categories.getCount() == 0) {
            RB_distinctCategory.setVisibility(View.GONE);
            S_categories.setVisibility(View.GONE);
            RB_withoutCategory.setVisibility(View.GONE);
        }

        if (CATEGORY == DISTINCT_CATEGORY) {
          RB_distinctCategory.setChecked(true);
          S_categories.setVisibility(View.VISIBLE);
          // The spinner starts on the category shown, so Apply keeps it unless another is picked.
          for (int i = 0; i < categories_adapter.getCount(); i++) {
            if (categories_adapter.getItemId(i) == CATEGORY_ID) S_categories.setSelection(i);
          }
        } else {
          S_categories.setVisibility(View.GONE);
        }

        if (CATEGORY == ALL_CATEGORIES) {
            RB_allCategories.setChecked(true);
        }

        if (CATEGORY == WITHOUT_CATEGORY) {
            RB_withoutCategory.setChecked(true);
        }

        //  Listeners
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_stats_operations_settings_Button_apply:
                        // Each group is read with independent ifs, so if neither radio of a group
                        // is checked, the matching field keeps its value. CATEGORY_ID changes only
                        // when a distinct category is chosen, so switching back to all categories
                        // keeps the last id.
                        if (RB_expenses.isChecked()) {
                            TYPE = 0;
                        }
                        if (RB_income.isChecked()) {
                            TYPE = 1;
                        }

                        if (RB_allTime.isChecked()) {
                            IS_FOR_ALL_TIME = true;
                        }
                        if (RB_period.isChecked()) {
                            IS_FOR_ALL_TIME = false;
                        }

                        if (RB_allCategories.isChecked()) {
                            CATEGORY = ALL_CATEGORIES;
                        }
                        if (RB_withoutCategory.isChecked()) {
                            CATEGORY = WITHOUT_CATEGORY;
                        }
                        if (RB_distinctCategory.isChecked()) {
                            CATEGORY = DISTINCT_CATEGORY;
                            CATEGORY_ID = S_categories.getSelectedItemId();
                        }

                        // Cancelling fires the dismiss listener that closes the cursor, and
                        // refresh then applies the new fields.
                        dialog.cancel();

                        refresh();
                        break;
                    case R.id.dialog_stats_operations_settings_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_stats_operations_settings_Button_start:
                        // The dialog closes and a period is assumed before any date is picked, so
                        // the reopened dialog comes back with Period checked. The header does not
                        // show the change until the next refresh.
                        dialog.cancel();
                        IS_FOR_ALL_TIME = false;
                        pickDateDialog(R.id.dialog_stats_operations_settings_Button_start).show();
                        break;
                    case R.id.dialog_stats_operations_settings_Button_end:
                        dialog.cancel();
                        IS_FOR_ALL_TIME = false;
                        pickDateDialog(R.id.dialog_stats_operations_settings_Button_end).show();
                        break;
                    default:
                        break;
                }
            }
        };

        // Only visibility changes here; the filter fields are written on Apply.
        CompoundButton.OnCheckedChangeListener RB_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.dialog_stats_operations_settings_RadioButton_allTime:
                        if (isChecked) {
                            LL.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.dialog_stats_operations_settings_RadioButton_Period:
                        if (isChecked) {
                            LL.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.dialog_stats_operations_settings_RadioButton_allCategories:
                        if (isChecked) {
                            S_categories.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.dialog_stats_operations_settings_RadioButton_withoutCategory:
                        if (isChecked) {
                            S_categories.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.dialog_stats_operations_settings_RadioButton_distinctCategory:
                        if (isChecked) {
                            S_categories.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };


        B_start.setOnClickListener(listener);
        B_end.setOnClickListener(listener);
        B_cancel.setOnClickListener(listener);
        B_apply.setOnClickListener(listener);
        RB_allTime.setOnCheckedChangeListener(RB_listener);
        RB_period.setOnCheckedChangeListener(RB_listener);
        RB_allCategories.setOnCheckedChangeListener(RB_listener);
        RB_withoutCategory.setOnCheckedChangeListener(RB_listener);
        RB_distinctCategory.setOnCheckedChangeListener(RB_listener);
        // Every way out of the dialog cancels it, and the spinner needs the cursor until then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                categories.close();
            }
        });

        return dialog;
    }

    /**
     * Calendar dialog for one bound, chosen by buttonID. An unknown id starts the calendar on
     * today and stores nothing.
     */
    private Dialog pickDateDialog(final int buttonID) {
        final Dialog pickDateDialog;
        final int button_ID = buttonID;

        pickDateDialog = new Dialog(getActivity(), R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_planning);

        // Установить размер окна (на всю ширину экрана)
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        // Stretches the dialog to the full screen width while keeping its height fitted to the
        // content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final MaterialCalendarView CV = (MaterialCalendarView) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_MaterialCalendarView);
        Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_Button_select);

        B_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Получаем выбранную дату и запоминаем ее
                Date newDate = CV.getSelectedDate().getDate();
                // Создаем сброшенный календарь
                Calendar calendar = Calendar.getInstance();
                // The selected day is cut to 00:00:00.000 local time. For example, a day picked as
                // the end becomes that day's midnight rather than keeping the time of day the
                // default END carried.
                calendar.setTime(newDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Получаем сброшенную дату
                newDate = calendar.getTime();

                // Only the bound that opened this dialog is overwritten; the other keeps its
                // value.
                if (button_ID == R.id.dialog_stats_operations_settings_Button_start) {
                    START = newDate;
                }
                if (button_ID == R.id.dialog_stats_operations_settings_Button_end) {
                    END = newDate;
                }

                // Select reopens a new settings dialog showing the stored date; the list itself is
                // refetched only when Apply is pressed there.
                pickDateDialog.cancel();
                settingsDialog().show();
            }
        });

        Date oldDate = new Date();
        switch (button_ID) {
            case R.id.dialog_stats_operations_settings_Button_start:
                oldDate = START;
                break;
            case R.id.dialog_stats_operations_settings_Button_end:
                oldDate = END;
                break;
            default:
                break;
        }

        // Preselects the bound being edited and moves the calendar to show it.
        CV.setSelectedDate(oldDate);
        CV.setCurrentDate(oldDate);
        pickDateDialog.setCancelable(true);
        return pickDateDialog;
    }

}
