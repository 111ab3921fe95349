/*
 * Shows the sums of expense or income operations per category as a pie chart, plus one slice for
 * operations without a category, all read from the CLASSES and OPERATIONS tables. The fields TYPE,
 * IS_FOR_ALL_TIME, START, END, excluded and CONSIDER_OPERATIONS_WITHOUT_CATEGORIES decide which
 * rows getDataForPieChart sums, and refresh redraws the header, caption and chart from them.
 * Tapping a slice runs onValueSelected, which re-sums that slice into DISTINCT and adds an
 * options-menu item; removeEntry uses that item to exclude the slice. The settings dialog and the
 * date picker reopen each other and write the same fields, and the Apply button rebuilds the
 * chart.
 */
package ru.miterix.saver.fragments.stats;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.database.SaverDBHelper;

/**
 * Registered as the chart's selection listener in onCreateView, so slice taps arrive in
 * onValueSelected and onNothingSelected.
 */
public class FragmentStatsCategory extends Fragment implements OnChartValueSelectedListener {

    private PieChart mChart;

    // Главные данные отображаемой диаграммы
    public boolean IS_FOR_ALL_TIME; // Нужно ли выбирать данные на все время или за период
    /**
     * 0 gives the expenses title and red values in refresh, 1 the income title and green; it is
     * also the CLASSES category value that getDataForPieChart filters on.
     */
    private int TYPE; // Тип отображаемых данных
    /**
     * START and END bound the exclusive date filter date>START AND date<END, and are applied only
     * when IS_FOR_ALL_TIME is false.
     */
    private Date START; // Начало периода
    private Date END; // Конец периода

    // Данные для выборочного отображения
    ArrayList<Long> excluded; // Исключенные категории
    /**
     * When false, the "Без категории" slice and its sum are left out of both the chart and TOTAL.
     */
    boolean CONSIDER_OPERATIONS_WITHOUT_CATEGORIES; // Нужно ли учитывать операции без категорий

    // Данные текущей диаграммы, которые отображаются на экране
    long TOTAL; // Сумма вообще

    // Текущий выбранный сектор
    public boolean IS_SLICE_SELECTED; // Выбран ли какой-то сектор
    public boolean IS_WITHOUT_CATEGORIES_SELECTED; // Выбран ли сектор "Без категорий"
    public String SELECTED_CATEGORY_NAME; // Имя выбранной категории
    /**
     * Filled by onValueSelected from a fresh query, so it is an exact long and not the float held
     * by the chart entry.
     */
    long DISTINCT; // Сумма по категории
    /**
     * Kept so removeEntry can read the selected slice's data marker (Long category id or Integer
     * 0).
     */
    Entry SELECTED_ENTRY;


    // UI
    TextView TV_total_title, TV_total_value;
    TextView TV_distinct_title, TV_distinct_value;
    TextView TV_empty_view;
    TextView TV_info;
    private Typeface tf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById and the chart setup in this method depend on this inflated
        // view.
        View view = inflater.inflate(R.layout.fragment_stats_category, null);

        TV_total_title = (TextView) view.findViewById(R.id.fragment_stats_category_TextView_total_title);
        TV_total_value = (TextView) view.findViewById(R.id.fragment_stats_category_TextView_total_value);

        TV_distinct_title = (TextView) view.findViewById(R.id.fragment_stats_category_TextView_distinct_title);
        TV_distinct_value = (TextView) view.findViewById(R.id.fragment_stats_category_TextView_distinct_value);

        TV_empty_view = (TextView) view.findViewById(R.id.fragment_stats_category_EmptyView);

        TV_info = (TextView) view.findViewById(R.id.fragment_stats_category_info);

        mChart = (PieChart) view.findViewById(R.id.fragment_stats_category_PieChart);
        // On API levels below JELLY_BEAN_MR2 the chart is drawn with hardware acceleration turned
        // off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mChart.setHardwareAccelerationEnabled(false);
        }
        mChart.setOnChartValueSelectedListener(this);
        // The look of the chart is set once here; its data is only set later, by refresh(true)
        // from onResume.
        initializePieChart();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fragment_stats_category_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog().show();
            }
        });

        // Needed so the framework calls the three options-menu methods below for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_activity_statistics, menu);
        // The inflated menu contains the remove item; it is dropped here so the menu starts
        // without it and onPrepareOptionsMenu adds it back only while a slice is selected.
        menu.removeItem(R.id.menu_activity_statistics_remove);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (IS_SLICE_SELECTED) {
            // The null check stops a second remove item from being added each time the menu is
            // prepared while a slice stays selected.
            if (menu.findItem(R.id.menu_activity_statistics_remove) == null) {
                menu.add(Menu.NONE, R.id.menu_activity_statistics_remove, 1, "Исключить");
                menu.findItem(R.id.menu_activity_statistics_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.menu_activity_statistics_remove).setIcon(R.drawable.ic_clear_white_48dp);
            }
        } else {
            menu.removeItem(R.id.menu_activity_statistics_remove);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // After reset clears IS_SLICE_SELECTED, invalidating the menu makes onPrepareOptionsMenu
        // remove the "Исключить" item.
        if (item.getItemId() == R.id.menu_activity_statistics_reset) {
            reset();
            getActivity().invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.menu_activity_statistics_remove) {
            removeEntry();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Задаем данные по умолчанию
        TYPE = 0;
        // END is one day past the current moment, 86400000 ms, so operations dated later today
        // still pass date<END.
        END = new Date(new Date().getTime() + 86400000L);
        long day_length = 86400000L;
        // The default period is 31 days back from END: 31 × 86400000 = 2678400000 ms.
        START = new Date(END.getTime() - 31L * day_length);
        excluded = new ArrayList<>();
        CONSIDER_OPERATIONS_WITHOUT_CATEGORIES = true;
        IS_SLICE_SELECTED = false;
        IS_WITHOUT_CATEGORIES_SELECTED = false;
        SELECTED_CATEGORY_NAME = "";
        // onStart runs again each time the fragment restarts, so the type, period, exclusions and
        // selection all return to these defaults before onResume rebuilds the chart.
        IS_FOR_ALL_TIME = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reads the database again, so operations changed elsewhere appear in the
        // chart.
        refresh(true);
    }

    /**
     * Updates the caption, header sums and empty-view state from the fields; with DATA_CHANGED
     * true it first rebuilds the chart data, and that step also recomputes TOTAL. Callers that
     * only change the selection pass false.
     */
    public void refresh(boolean DATA_CHANGED) {
        super.onResume();

        // Инфо
        StringBuilder info = new StringBuilder();
        // Exactly one of these four lines matches when TYPE is 0 or 1. For example, TYPE 1 with
        // one excluded id gives "Выборочные поступления", and with IS_FOR_ALL_TIME true the
        // caption becomes "Выборочные поступления за все время".
        if (((TYPE == 0) & (excluded.size() == 0))) info.append("Все расходы");
        if (((TYPE == 1) & (excluded.size() == 0))) info.append("Все поступления");
        if (((TYPE == 0) & (excluded.size() != 0))) info.append("Выборочные расходы");
        if (((TYPE == 1) & (excluded.size() != 0))) info.append("Выборочные поступления");
        if (IS_FOR_ALL_TIME) {
            info.append(" за все время");
        } else {
            info.append(" за период \n")
                    .append("с " + Helper.DateF_Long.format(START) + " по " + Helper.DateF_Long.format(END));
        }
        TV_info.setText(info.toString());

        // Данные диаграммы
        if (DATA_CHANGED) {
            // getDataForPieChart sets TOTAL as a side effect, and the header code below reads it,
            // so this call must come before the header is filled.
            mChart.setData(getDataForPieChart(TYPE));
            mChart.notifyDataSetChanged();
            mChart.invalidate();
            mChart.animateY(3000, Easing.EasingOption.EaseInOutQuad);
        }

        // Сумма в шапке
        TV_total_value.setText(Helper.formatLongValue(TOTAL));
        // Both branches differ only in title and colour. DISTINCT and SELECTED_CATEGORY_NAME are
        // shown only while IS_SLICE_SELECTED is true; otherwise the second line is hidden.
        if (TYPE == 0) {
            TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_expenses));
            TV_total_value.setTextColor(getResources().getColor(R.color.RED_800));
            if (IS_SLICE_SELECTED) {
                if (IS_WITHOUT_CATEGORIES_SELECTED) {
                    TV_distinct_title.setText("Из них 'Без категории':");
                    TV_distinct_value.setText(Helper.formatLongValue(DISTINCT));
                    TV_distinct_value.setTextColor(getResources().getColor(R.color.RED_800));
                } else {
                    TV_distinct_title.setText("Из них '" + SELECTED_CATEGORY_NAME + "':");
                    TV_distinct_value.setText(Helper.formatLongValue(DISTINCT));
                    TV_distinct_value.setTextColor(getResources().getColor(R.color.RED_800));
                }
                TV_distinct_value.setVisibility(View.VISIBLE);
                TV_distinct_title.setVisibility(View.VISIBLE);
            } else {
                TV_distinct_value.setVisibility(View.GONE);
                TV_distinct_title.setVisibility(View.GONE);
            }
        } else if (TYPE == 1) {
            TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_income));
            TV_total_value.setTextColor(getResources().getColor(R.color.GREEN_800));
            if (IS_SLICE_SELECTED) {
                if (IS_WITHOUT_CATEGORIES_SELECTED) {
                    TV_distinct_title.setText("Из них 'Без категории':");
                    TV_distinct_value.setText(Helper.formatLongValue(DISTINCT));
                    TV_distinct_value.setTextColor(getResources().getColor(R.color.GREEN_800));
                } else {
                    TV_distinct_title.setText("Из них '" + SELECTED_CATEGORY_NAME + "':");
                    TV_distinct_value.setText(Helper.formatLongValue(DISTINCT));
                    TV_distinct_value.setTextColor(getResources().getColor(R.color.GREEN_800));
                }
                TV_distinct_value.setVisibility(View.VISIBLE);
                TV_distinct_title.setVisibility(View.VISIBLE);
            } else {
                TV_distinct_value.setVisibility(View.GONE);
                TV_distinct_title.setVisibility(View.GONE);
            }
        }

        // Вид диаграммы
        if (mChart.getData().getDataSet().getEntryCount() == 0) {
            // When no slice has a non-zero sum, the chart is hidden and the empty-view text is
            // shown in its place.
            TV_empty_view.setVisibility(View.VISIBLE);
            mChart.setVisibility(View.GONE);
        } else {
            TV_empty_view.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets how the chart looks and how it behaves when touched; it does not set any data.
     */
    private void initializePieChart() {
        // Slice values are drawn as percentages of the whole chart, and the PercentFormatter set
        // in getDataForPieChart adds the percent sign.
        mChart.setUsePercentValues(true);
        mChart.setDescription("");

        mChart.setExtraOffsets(5, 5, 5, 5);
        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColorTransparent(true);
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        mChart.setHoleRadius(30f);
        mChart.setTransparentCircleRadius(33f);
        mChart.setDrawCenterText(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        // Category names are not drawn on the slices; they appear only in the legend placed inside
        // the chart on its right.
        mChart.setDrawSliceText(false);

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setXEntrySpace(0f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setTextSize(10f);
    }

    /**
     * CATEGORY is the TYPE value: it selects CLASSES rows whose category column equals it. Each
     * category not in excluded gets one entry holding the sum of its operations, and a final "Без
     * категории" entry may follow. TOTAL is reset and summed along the way.
     */
    private PieData getDataForPieChart(int CATEGORY) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> yVals1 = new ArrayList<>();

        SaverDBHelper DBHelper = new SaverDBHelper(getActivity());
        SQLiteDatabase DB = DBHelper.getReadableDatabase();
        String[] selection; //  Столбцы
        String where; //  Условие

        // Собираем категории
        selection = new String[]{"_id", "category", "name"};
        where = "category=" + CATEGORY;
        // Ordered by name, so slices and legend rows follow alphabetical order.
        Cursor categories = DB.query("CLASSES", selection, where, null, null, null, "name");
        // i is used as the x index of each entry and only grows when an entry is added, so it
        // stays in step with the position in xVals.
        int i = 0; // i - счетчик добавленных
        TOTAL = 0;
        while (categories.moveToNext()) { // Запросы для каждой
            long ID = categories.getLong(categories.getColumnIndex("_id"));
            boolean IS_EXCLUDED = false;
            // Linear scan of the excluded ids; a duplicate id in the list has the same effect as a
            // single copy.
            if (excluded.size() != 0) {
                for (long excludedID : excluded) {
                    if (ID == excludedID) IS_EXCLUDED = true;
                }
            }
            if (!IS_EXCLUDED) {
                selection = new String[]{"class", "sum"};
                StringBuilder builder = new StringBuilder();
                builder.append("(class=" + categories.getInt(categories.getColumnIndex("_id")) + ")");
                // Both bounds are exclusive, and the millisecond values are written straight into
                // the SQL text.
                if (!IS_FOR_ALL_TIME) {
                    builder.append(" AND ").append("(date>" + START.getTime() + " AND date<" + END.getTime() + ")");
                }
                where = builder.toString();
                Cursor operations = DB.query("OPERATIONS", selection, where, null, null, null, null);
                long sum = 0;
                while (operations.moveToNext()) {
                    sum = sum + operations.getLong(operations.getColumnIndex("sum"));
                    TOTAL = TOTAL + operations.getLong(operations.getColumnIndex("sum"));
                }
                operations.close();
                // Categories whose operations sum to zero, including those with no operations, get
                // no slice, although their zero still counts in TOTAL.
                if (sum != 0) {
                    xVals.add(categories.getString(categories.getColumnIndex("name")));
                    // The third argument autoboxes to a Long id, which onValueSelected and
                    // removeEntry later tell apart from the Integer 0 marker.
                    yVals1.add(new Entry(sum, i, categories.getLong(categories.getColumnIndex("_id"))));
                    i++;
                    operations.close();
                }
            }
        }
        categories.close();

        // Собираем операции без категорий
        if (CONSIDER_OPERATIONS_WITHOUT_CATEGORIES) {
            // Operations with class=0 have no category. They are picked by their own category
            // column, 0 or 3 for TYPE 0 and 1 or 4 for TYPE 1, with the same date filter as above.
            selection = new String[]{"class", "sum"};
            StringBuilder builder = new StringBuilder();
            if (TYPE == 0) builder.append("(category=0 OR category=3)");
            if (TYPE == 1) builder.append("(category=1 OR category=4)");
            builder.append(" AND ");
            builder.append("(class=0)");
            if (!IS_FOR_ALL_TIME) {
                builder.append(" AND ").append("(date>" + START.getTime() + " AND date<" + END.getTime() + ")");
            }
            where = builder.toString();
            Cursor without_categories = DB.query("OPERATIONS", selection, where, null, null, null, null);
            long sum = 0;
            while (without_categories.moveToNext()) {
                sum = sum + without_categories.getLong(without_categories.getColumnIndex("sum"));
                TOTAL = TOTAL + without_categories.getLong(without_categories.getColumnIndex("sum"));
            }
            // The slice is added last and with the current i, so it always sits after the
            // alphabetical category slices.
            if (sum != 0) {
                xVals.add("Без категории");
                // Integer 0 помечает сектор операций без категорий (у категорий в данных Long ID)
                yVals1.add(new Entry(sum, i, 0));
            }
            without_categories.close();
        }
        DB.close();
        DBHelper.close();

        // Формируем данные для вывода
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        // Each slice is split from the next by a 4-pixel gap, and a selected slice moves out by 10
        // pixels.
        dataSet.setSliceSpace(4f);
        dataSet.setSelectionShift(10f);

        // Расцветка
        ArrayList<Integer> colors = new ArrayList<>();
        // Copies the int array from Helper into the Integer list that setColors takes.
        for (int color : Helper.MATERIAL_DESIGN_COLORS) {
            colors.add(color);
        }
        dataSet.setColors(colors);

        // xVals and the entries line up by index, which gives each slice its legend label.
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(12f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);

        return data;
    }

    /**
     * Sums the tapped slice again from the database into DISTINCT. It also stores the category
     * name, marks a slice as selected, refreshes the menu and calls refresh(false) without
     * rebuilding the chart.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        SaverDBHelper DBHelper = new SaverDBHelper(getActivity());
        SQLiteDatabase DB = DBHelper.getReadableDatabase();

        try { // Пробуем прочитать данные сектора как Integer-маркер
            // The cast to int unboxes through Integer, so a Long category id throws
            // ClassCastException and control goes to the catch branch; only the Integer 0 marker
            // passes.
            if (((int) e.getData()) == 0) { // Если выбрали операции без категорий
                // Создаем условие для запроса
                String[] selection = {"class", "sum"};
                StringBuilder builder = new StringBuilder();
                if (TYPE == 0) builder.append("(category=0 OR category=3)");
                if (TYPE == 1) builder.append("(category=1 OR category=4)");
                builder.append(" AND ");
                builder.append("(class=0)");
                if (!IS_FOR_ALL_TIME) {
                    builder.append(" AND ").append("(date>" + START.getTime() + " AND date<" + END.getTime() + ")");
                }

                String where = builder.toString();
                Cursor without_categories = DB.query("OPERATIONS", selection, where, null, null, null, null);

                long sum = 0;
                while (without_categories.moveToNext()) {
                    sum = sum + without_categories.getLong(without_categories.getColumnIndex("sum"));
                }

                // Same query as the no-category slice in getDataForPieChart, so DISTINCT equals
                // that slice's value.
                DISTINCT = sum;
                IS_WITHOUT_CATEGORIES_SELECTED = true;
                without_categories.close();
            }
        } catch (ClassCastException ex) { // Данные не Integer - выбрана категория, в данных её ID
            // Создаем условие для запроса
            long CATEGORY_ID = (long) e.getData();
            // For a category slice the entry data is the Long _id. Its operations are summed by
            // class alone, with the same date filter as the chart.
            String[] selection = {"sum"};
            StringBuilder builder = new StringBuilder();
            builder.append("(class=" + CATEGORY_ID + ")");
            if (!IS_FOR_ALL_TIME) {
                builder.append(" AND ").append("(date>" + START.getTime() + " AND date<" + END.getTime() + ")");
            }

            String where = builder.toString();

            Cursor operations = DB.query("OPERATIONS", selection, where, null, null, null, null);
            long sum = 0;
            while (operations.moveToNext()) {
                sum = sum + operations.getLong(operations.getColumnIndex("sum"));
            }
            operations.close();

            selection = new String[]{"name"};
            where = "_id=" + CATEGORY_ID;
            // The name is looked up by id for the header text; if no row is found, it stays an
            // empty string.
            Cursor category = DB.query("CLASSES", selection, where, null, null, null, null);
            String name = "";
            if (category.moveToFirst()) {
                name = category.getString(category.getColumnIndex("name"));
            }

            IS_WITHOUT_CATEGORIES_SELECTED = false;
            SELECTED_CATEGORY_NAME = name;
            DISTINCT = sum;
            category.close();
        }
        DB.close();
        DBHelper.close();

        IS_SLICE_SELECTED = true;
        // Lets onPrepareOptionsMenu add the "Исключить" item now that IS_SLICE_SELECTED is true.
        getActivity().invalidateOptionsMenu();

        SELECTED_ENTRY = e;
        refresh(false);
    }

    /**
     * Called by the chart when a highlight is cleared. It drops the selection and the menu item
     * and hides the per-slice header line.
     */
    @Override
    public void onNothingSelected() {
        SELECTED_ENTRY = null;
        IS_SLICE_SELECTED = false;
        IS_WITHOUT_CATEGORIES_SELECTED = false;
        getActivity().invalidateOptionsMenu();
        refresh(false);
    }

    /**
     * Excludes the selected slice and rebuilds the chart. A category slice adds its Long id to
     * excluded; the no-category slice turns CONSIDER_OPERATIONS_WITHOUT_CATEGORIES off.
     */
    public void removeEntry() {
        Entry temp = SELECTED_ENTRY;
        // When only one slice is left, nothing happens, so exclusion never empties the chart.
        if (mChart.getData().getDataSet().getEntryCount() != 1) {
            try {
                excluded.add((long) temp.getData());
            } catch (ClassCastException e) { // Не получилось - удаляют операции, не имеющие категории
                // Reached only when the data is not a Long; the Integer 0 marker then turns off
                // the no-category slice.
                if (((int) temp.getData()) == 0) {
                    CONSIDER_OPERATIONS_WITHOUT_CATEGORIES = false;
                }
            }
            // Clears the highlight before the data is rebuilt, because entry indexes shift once a
            // slice is removed.
            mChart.highlightValue(null);
            IS_SLICE_SELECTED = false;
            refresh(true);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Brings back every excluded slice but keeps the chosen type and period.
     */
    public void reset() {
        excluded = new ArrayList<>();
        CONSIDER_OPERATIONS_WITHOUT_CATEGORIES = true;
        mChart.highlightValue(null);
        IS_SLICE_SELECTED = false;
        refresh(true);
    }

    /**
     * Builds a dialog that starts from the current TYPE, IS_FOR_ALL_TIME, START and END. Only
     * Apply writes the type and period choice back and rebuilds the chart.
     */
    public Dialog settingsDialog() {
        // Диалог
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_stats_category_settings);
        dialog.setCancelable(true);

        // Задаем контент
        final LinearLayout LL = (LinearLayout) dialog.findViewById(R.id.dialog_stats_category_settings_LilearLayout);

        final RadioButton RB_allTime = (RadioButton) dialog.findViewById(R.id.dialog_stats_category_settings_RadioButton_allTime);
        final RadioButton RB_period = (RadioButton) dialog.findViewById(R.id.dialog_stats_category_settings_RadioButton_Period);
        final RadioButton RB_expenses = (RadioButton) dialog.findViewById(R.id.dialog_stats_category_settings_RadioButton_expenses);
        final RadioButton RB_income = (RadioButton) dialog.findViewById(R.id.dialog_stats_category_settings_RadioButton_income);
        final Button B_start = (Button) dialog.findViewById(R.id.dialog_stats_category_settings_Button_start);
        final Button B_end = (Button) dialog.findViewById(R.id.dialog_stats_category_settings_Button_end);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_stats_category_settings_Button_cancel);
        Button B_apply = (Button) dialog.findViewById(R.id.dialog_stats_category_settings_Button_apply);

        // Fields are read each time a new dialog is built, which is how a dialog reopened after
        // picking a date shows the current dates.
        if (TYPE == 0) RB_expenses.setChecked(true);
        if (TYPE == 1) RB_income.setChecked(true);
        B_start.setText(Helper.DateF_Short.format(START));
        B_end.setText(Helper.DateF_Short.format(END));

        // The date-button row is visible only for period mode, and RB_listener below keeps it in
        // step while the radio buttons change.
        if (IS_FOR_ALL_TIME) {
            RB_allTime.setChecked(true);
            LL.setVisibility(View.GONE);
        } else {
            RB_period.setChecked(true);
            LL.setVisibility(View.VISIBLE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_stats_category_settings_Button_start:
                        // The settings dialog closes while a date is picked; the picker builds a
                        // new settings dialog afterwards, and setting IS_FOR_ALL_TIME first makes
                        // that dialog open in period mode.
                        dialog.cancel();
                        IS_FOR_ALL_TIME = false;
                        pickDateDialog(R.id.dialog_stats_category_settings_Button_start).show();
                        break;
                    case R.id.dialog_stats_category_settings_Button_end:
                        dialog.cancel();
                        IS_FOR_ALL_TIME = false;
                        pickDateDialog(R.id.dialog_stats_category_settings_Button_end).show();
                        break;
                    case R.id.dialog_stats_category_settings_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_stats_category_settings_Button_apply:
                        // Any change of settings brings back all excluded categories, because
                        // excluded ids refer to one type's categories.
                        excluded = new ArrayList<>();

                        if (RB_expenses.isChecked()) TYPE = 0;
                        if (RB_income.isChecked()) TYPE = 1;

                        if (RB_allTime.isChecked()) IS_FOR_ALL_TIME = true;
                        if (RB_period.isChecked()) IS_FOR_ALL_TIME = false;

                        // refresh(true) also rebuilds the caption, so the new type and period show
                        // in it.
                        dialog.cancel();
                        refresh(true);
                        break;
                }
            }
        };

        // Shows or hides the date row only when a button becomes checked, so unchecking the other
        // button does not undo it.
        CompoundButton.OnCheckedChangeListener RB_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.dialog_stats_category_settings_RadioButton_allTime:
                        if (isChecked) LL.setVisibility(View.GONE);
                        break;
                    case R.id.dialog_stats_category_settings_RadioButton_Period:
                        if (isChecked) LL.setVisibility(View.VISIBLE);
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
        return dialog;
    }

    /**
     * buttonID says which field the picked date goes into, START or END. The calendar opens at
     * that field's current value, and choosing a date returns to a freshly built settings dialog.
     */
    private Dialog pickDateDialog(final int buttonID) {
        final Dialog pickDateDialog = new Dialog(getActivity(), R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_planning);


        // Widens the picker dialog to the full screen width, while its height still wraps the
        // calendar.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final MaterialCalendarView CV = (MaterialCalendarView) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_MaterialCalendarView);
        Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_planning_Button_select);

        B_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the calendar has a selected date; the setSelectedDate call below sets
                // one before the dialog is shown.
                Date newDate = CV.getSelectedDate().getDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(newDate);
                // Truncates to local midnight. For example, any time on a chosen day becomes
                // 00:00:00.000 of that day, which is then used in the exclusive date filter.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                newDate = calendar.getTime();
                if (buttonID == R.id.dialog_stats_category_settings_Button_start) START = newDate;
                if (buttonID == R.id.dialog_stats_category_settings_Button_end) END = newDate;
                pickDateDialog.cancel();
                // The new START or END takes effect on the chart only once Apply in this reopened
                // dialog calls refresh(true).
                settingsDialog().show();
            }
        });

        // The new Date() starting value is used only if buttonID is neither date button.
        Date oldDate = new Date();
        switch (buttonID) {
            case R.id.dialog_stats_category_settings_Button_start:
                oldDate = START;
                break;
            case R.id.dialog_stats_category_settings_Button_end:
                oldDate = END;
                break;
        }
        CV.setSelectedDate(oldDate);
        CV.setCurrentDate(oldDate);

        pickDateDialog.setCancelable(true);
        return pickDateDialog;
    }
}
