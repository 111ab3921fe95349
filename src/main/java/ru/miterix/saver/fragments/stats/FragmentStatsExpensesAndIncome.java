/*
 * Draws a line chart of per-day expense or income totals from the OPERATIONS table, either across
 * all sources or for one source picked in a settings dialog. onCreate opens a readable database,
 * onCreateView configures the chart and the operations list, sets the defaults and starts a worker
 * thread running loadChartData. That runnable finds the date range (initializeStartData), builds
 * one entry per day (setData), and posts work back to the main thread through the shared handler.
 * Tapping a chart point lists that day's operations below the chart. Applying the dialog rewrites
 * the selection fields and starts the same worker again.
 */
package ru.miterix.saver.fragments.stats;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.adapters.ListViewOperationCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;

/**
 * Фрагмент, формирующий графики доходов и расходов
 * для каждого источника и для всех в целом
 *
 */
public class FragmentStatsExpensesAndIncome extends Fragment implements OnChartValueSelectedListener {

    /**
     * Both constants are markers compared only with OPERATIONS_CATEGORY; their values never reach
     * a query, which instead uses category codes 0 or 3 for expenses and 1 or 4 for income.
     */
    public static final int CATEGORY_EXPENSES = 321;
    public static final int CATEGORY_INCOME = 123;
    /**
     * When true, no source filter is applied and SOURCE_ID is ignored.
     */
    boolean ALL_WALLETS;
    /**
     * The _id of a SOURCES row, taken from the spinner; operations match it on either to_source or
     * from_source.
     */
    int SOURCE_ID;
    int OPERATIONS_CATEGORY;
    /**
     * Created in onCreateView on the main thread, so every runnable posted to it runs there, even
     * when posted from the worker thread.
     */
    Handler handler;
    /**
     * Written on the worker thread in setData and read by the runnable it posts, which hands it to
     * the chart.
     */
    LineData data;
    private LineChart mChart;
    private FloatingActionButton FAB;
    private ListView LV_operations;
    private TextView TV_emptyView;
    private ListViewOperationCursorAdapter LV_operations_adapter;

    SaverDBHelper DBHelper;
    SQLiteDatabase DB;

    /**
     * First day of the range, from helper.getToday applied to the earliest matching operation;
     * setData starts its day loop here.
     */
    Date START;

    /**
     * Exclusive end of the day loop; when no operation matches, START and END keep their previous
     * values.
     */
    Date END;

    /**
     * Row count from initializeStartData; zero skips the day loop, hides the single data set and
     * skips the work in updateChart.
     */
    int NUMBER_OF_OPERATIONS;

    /**
     * Number of whole days between START and END, used to scroll the view to the last day.
     */
    int DAYS;


    /**
     * Runs on a worker thread; getString and getResources throw IllegalStateException once the
     * fragment is detached, so a load that outlives the screen ends quietly.
     */
    private Runnable loadChartData = new Runnable() {
        @Override
        public void run() {
            // The range must be known before setData walks it day by day.
            try {
                initializeStartData();
                setData();
            } catch (IllegalStateException e) {
                //Если вдруг Активность была закрыта
                //То просто, ничего не делать
            }
            // Posted after the runnable that setData posts, so on the main looper the chart
            // already holds its data when this runs.
            handler.post(updateChart);
        }
    };

    /**
     * Main-thread finishing step after a load: restores the zero line, animates, scrolls to the
     * newest day and clears any highlight.
     */
    private Runnable updateChart = new Runnable() {
        @Override
        public void run() {
            // The chart view can be gone if the fragment was torn down while the worker ran.
            if (mChart != null) {
                try {
                    if (NUMBER_OF_OPERATIONS != 0) {
                        // Добавление нулевой лимитной -  линии
                        setLimitLines();
                        // Анимация всего графика на 1 секунду
                        mChart.animateX(1000, Easing.EasingOption.EaseInOutQuart);
                        // Example: operations from the 1st to the 5th give END on the 6th, so 5
                        // days of 86400000 ms make DAYS 5, and entry indexes run 0 to 4.
                        DAYS = (int) ((END.getTime() - START.getTime()) / 86400000L);
                        // Index DAYS - 1 is the last entry, so the newest day is brought into
                        // view.
                        mChart.moveViewToX(DAYS - 1);
                        // A highlight from earlier data would point at an entry that may no longer
                        // mean the same day.
                        mChart.highlightValue(null);
                    }

                } catch (IllegalStateException e) {
                    //Если вдруг Активность была закрыта
                    //То просто, ничего не делать
                }
            }

        }
    };


    /**
     * Метод вызывается при создании фрагмента
     * @param inflater Объект класса LayoutInflater
     * @param container Группа видов
     * @param savedInstanceState DataBundle
     * @return Возвращает вид фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager adds the view itself.
        View view = inflater.inflate(R.layout.fragment_stats_expenses_and_income, container, false);

        mChart = (LineChart) view.findViewById(R.id.fragment_stats_expenses_and_income_LineChart);
        // Below API 18 the chart is drawn in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //Отключение аппаратного ускорения
            mChart.setHardwareAccelerationEnabled(false);
        }

        // The button opens the settings dialog; it is hidden while a chart point is selected.
        FAB = (FloatingActionButton) view.findViewById(R.id.fragment_stats_expenses_and_income_fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog().show();
            }
        });

        LV_operations = (ListView) view.findViewById(R.id.fragment_stats_expenses_and_income_ListView_operations);
        TV_emptyView = (TextView) view.findViewById(R.id.fragment_stats_expenses_and_income_ListView_operations_emptyView);
        LV_operations.setEmptyView(TV_emptyView);
        // Starts with no cursor; onValueSelected supplies one. DB is already open here because
        // onCreate runs before onCreateView.
        LV_operations_adapter = new ListViewOperationCursorAdapter(
                getActivity(), null, ListViewOperationCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, ListViewOperationCursorAdapter.FOR_SOURCES_STATS, DB);
        LV_operations.setAdapter(LV_operations_adapter);
        LV_operations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView comment = (TextView) view.findViewById(R.id.list_view_item_operation_comment);
                ImageView image = (ImageView) view.findViewById(R.id.list_view_item_operation_ImageView_expand);
                // The single & evaluates both sides; a comment opens only when it is hidden and
                // has text, and any other tap collapses it.
                if (comment.getVisibility() == View.GONE & comment.getText().length() != 0) {
                    comment.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.ic_expand_less_black_24dp);
                } else {
                    comment.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.ic_expand_more_black_24dp);
                }

            }
        });
        // Инициализация графика
        initializeLineChart();
        // Defaults are set before the thread starts, since loadChartData reads them at once.
        OPERATIONS_CATEGORY = CATEGORY_EXPENSES;
        SOURCE_ID = 0;
        ALL_WALLETS = true;

        // Must exist before the thread starts, because loadChartData posts to it.
        handler = new Handler();
        //Создание и запуск нового потока чтения БД.
        Thread thread = new Thread(loadChartData);
        // Database reading and per-day summing run off the main thread.
        thread.start();

        return view;
    }

    /**
     * Метод для получения минимальной и максимальной даты событий для текущего выбранного источника
     */
    private void initializeStartData() {
        final Helper helper = new Helper(getActivity());

        // Only date and category are read here; the row count and the first and last dates are all
        // that is needed.
        String[] columns = new String[]{"date", "category"};
        String selection = null;

        // With all sources, only the category filter applies.
        if (ALL_WALLETS) {
            //Все возможные операции
            if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES) {
                selection = "category=0 OR category=3";
            } else if (OPERATIONS_CATEGORY == CATEGORY_INCOME) {
                selection = "category=1 OR category=4";
            }
        } else {
            //Конкретный источник
            if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES) {
                // An operation counts for the source when the source appears on either side of it.
                selection = "(category=0 OR category=3) AND " +
                        "(to_source=" + SOURCE_ID + " OR from_source=" + SOURCE_ID + ")";
            } else if (OPERATIONS_CATEGORY == CATEGORY_INCOME) {
                selection = "(category=1 OR category=4) AND " +
                        "(to_source=" + SOURCE_ID + " OR from_source=" + SOURCE_ID + ")";
            }
        }
        // Ordering by date ascending makes the first row the earliest and the last row the latest
        // operation.
        Cursor cursor = DB.query("OPERATIONS", columns, selection, null, null, null, "date ASC");
        NUMBER_OF_OPERATIONS = cursor.getCount();
        if (NUMBER_OF_OPERATIONS != 0) {
            cursor.moveToFirst();
            // The date column is read as epoch milliseconds.
            Date temp = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            START = helper.getToday(temp);
            cursor.moveToLast();
            temp = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            // Конечная дата - следующий день после последней операции
            END = helper.getTomorrow(temp);
        }
        cursor.close();
    }

    /**
     * Метод для добавления горизонтальной линии выведнной из 0
     * Используется также для обновления оси Y
     */
    private void setLimitLines()
    {
        // Horizontal reference line at value 0, labelled with the formatted zero amount.
        LimitLine zero_line = new LimitLine(0f, "0.00");
        zero_line.setLineWidth(2f);
        zero_line.setLineColor(getResources().getColor(R.color.BLACK));
        // Old limit lines are removed first so repeated calls after each reload do not stack
        // lines.
        mChart.getAxisLeft().removeAllLimitLines();
        mChart.getAxisLeft().addLimitLine(zero_line);
        // Bounds are reset, then only the minimum is pinned at -20, leaving the maximum to follow
        // the data and keeping the zero line above the bottom edge.
        mChart.getAxisLeft().resetAxisMinValue();
        mChart.getAxisLeft().resetAxisMaxValue();
        mChart.getAxisLeft().setAxisMinValue(-20);
    }

    /**
     * Метод для инициализации настроек диграммы
     */
    private void initializeLineChart() {
        mChart.setDrawGridBackground(false);

        // no description text
        mChart.setDescription("");

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        // Turning scaling off for both axes and then back on for X leaves only horizontal pinch
        // zoom.
        mChart.setScaleEnabled(false);
        mChart.setScaleYEnabled(false);
        mChart.setScaleXEnabled(true);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10);
        // Keeps the first and last date labels inside the chart width.
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.removeAllLimitLines();

        Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");

        YAxis leftAxis = mChart.getAxisLeft();
        // The zero line is drawn beneath the filled line so it never covers the data.
        leftAxis.setDrawLimitLinesBehindData(true);
        setLimitLines();

        //Убрать линию Y
        mChart.getAxisRight().setEnabled(false);
        // With both Y axes off, amounts are shown only as point labels through BarChartFormat.
        mChart.getAxisLeft().setEnabled(false);

        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.SQUARE); // style of the legend symbol
        l.setTextSize(16);
        // position legend at the top
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);

        // Side padding gives room for the wide date labels and the point labels at the edges.
        mChart.setExtraRightOffset(20);
        mChart.setExtraLeftOffset(20);

        mChart.setNoDataText(getString(R.string.fragment_stats_type_expenses_and_income_hint_noData));

        // Point taps arrive in onValueSelected and onNothingSelected.
        mChart.setOnChartValueSelectedListener(this);
    }

    /**
     * Метод для заполнения графика значениями
     */
    private void setData() {
        // Runs on the worker thread; only the final setData call on the chart is posted back to
        // the main thread.
        Helper helper = new Helper(getActivity());

        // Text the chart shows while it has no data, during the first load.
        mChart.setNoDataTextDescription(getString(R.string.fragment_stats_type_expenses_and_income_counting_in_progress));
        //Стандартное - все кошельки
        String SOURCE_NAME = getString(R.string.fragment_stats_type_expenses_and_income_all_sources_title);

        // For a single source the legend shows that source's name; if no SOURCES row matches, the
        // all-sources title stays.
        if (!ALL_WALLETS)
        {
            String[] columns = new String[]{"name"};
            String selection = "_id=" + SOURCE_ID;
            Cursor cursor = DB.query("SOURCES", columns, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                int index_name = cursor.getColumnIndex("name");
                SOURCE_NAME = cursor.getString(index_name);
            }
            cursor.close();
        }
        // xVals holds one short date label per day and yVals_A one entry per day at the same
        // index, including days with no operations.
        ArrayList<String> xVals = new ArrayList<>();


        ArrayList<Entry> yVals_A = new ArrayList<Entry>();

        // DATE walks forward one day per pass from START until it reaches END.
        Date DATE = START;
        int i = 0;
        long sum = 0;
        int category;

        if (NUMBER_OF_OPERATIONS != 0) {
            //До конечной даты
            while (DATE.getTime() < END.getTime()) {
                Cursor opers;
                //Получение всех операций на эту дату
                if (ALL_WALLETS) {
                    // Each day's operations are fetched in full and filtered by category in the
                    // loop below.
                    opers = helper.getOperations(DATE);
                } else {
                    opers = helper.getOperations(DATE, SOURCE_ID, null);
                }
                if (opers.getCount() == 0) {
                    sum = 0;
                } else {
                    //Проход по всем операциям для каждой даты
                    while (opers.moveToNext()) {
                        category = opers.getInt(opers.getColumnIndex("category"));
                        // Only rows whose category belongs to the chosen kind are added. Example:
                        // expense rows of 500 and 200 plus one income row give a day total of 700.
                        switch (OPERATIONS_CATEGORY)
                        {
                            case CATEGORY_INCOME:
                                if (category == 4 | category == 1) {
                                    sum = sum + opers.getLong(opers.getColumnIndex("sum"));
                                }
                                break;
                            case CATEGORY_EXPENSES:
                                if (category == 3 | category == 0) {
                                    sum = sum + opers.getLong(opers.getColumnIndex("sum"));
                                }
                                break;

                        }

                    }
                }
                //Добавление нового значения
                xVals.add(Helper.DateF_Short.format(DATE));
                // The entry's value is the day total, its x index is i and its data is DATE, which
                // onValueSelected reads back to load that day.
                yVals_A.add(new Entry(sum, i, DATE));
                // The total restarts at zero for the next day.
                sum = 0;
                i++;
                //На следующий день
                DATE = new Date(DATE.getTime() + 86400000L);
                opers.close();
            }
        }

        LineDataSet set1;

        // The legend label is SOURCE_NAME, either the source's name or the all-sources title.
        set1 = new LineDataSet(yVals_A, SOURCE_NAME);
        set1.setFillAlpha(150);
        // Red marks expenses and green marks income.
        if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES)
        {
            // Цвет закрашиваемой области
            set1.setFillColor(getResources().getColor(R.color.RED_500));
            // Цвет линии
            set1.setColor(getResources().getColor(R.color.RED_800));
        } else {
            // Цвет закрашиваемой области
            set1.setFillColor(getResources().getColor(R.color.GREEN_500));
            // Цвет линии
            set1.setColor(getResources().getColor(R.color.GREEN_800));
        }
        // Цвет точек
        set1.setCircleColor(getResources().getColor(R.color.GREY_800));
        // Толщина линии
        set1.setLineWidth(8f);
        // Размер точек
        set1.setCircleRadius(5f);
        // Точки пустые в центре
        set1.setDrawCircleHole(true);
        // Размер текста значения точки
        set1.setValueTextSize(9f);
        // Должен ли график закрашиваться?
        set1.setDrawFilled(true);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        data = new LineData(xVals, dataSets);

        //texts on LiveChart
        data.setValueFormatter(new BarChartFormat());
        // The chart is handed its data on the UI thread, which draws it, ahead of updateChart.
        handler.post(new Runnable() {
            // Chart changes happen on the main thread, which owns the view.
            @Override
            public void run() {
                mChart.setData(data);

                // Between 2 and 30 days are visible at once, so a long history scrolls instead of
                // squeezing.
                mChart.setVisibleXRangeMinimum(2f);
                mChart.setVisibleXRangeMaximum(30);
                // Point labels are drawn only when the number of visible entries is small enough.
                mChart.setMaxVisibleValueCount(6);
                mChart.setAutoScaleMinMaxEnabled(true);

                // With no operations the empty data set is removed, so no line or legend entry is
                // drawn.
                if (NUMBER_OF_OPERATIONS == 0) {
                    mChart.getLineData().removeDataSet(0);
                    mChart.notifyDataSetChanged();
                }
            }
        });
    }

    /*
     * Класс для форматирования значений точек графика.
     */
    class BarChartFormat implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The float value is truncated to a whole number before Helper.formatLongValue formats
            // it.
            long temp = (long) value;
            return Helper.formatLongValue(temp);
        }
    }

    /*
     * Метод вызывается при создании объекта фрагмента
     * @param savedInstanceState DataBundle
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opens the database before onCreateView, which passes DB to the list adapter.
        super.onCreate(savedInstanceState);
        DBHelper = new SaverDBHelper((getActivity()));
        DB = DBHelper.getReadableDatabase();
    }

    /*
     * Метод вызывается при прорисовке фрагмента.
     * Инициализирует поля DataBase*/
    @Override
    public void onResume() {
        // Opens a fresh helper and database each time, pairing with the close in onPause.
        super.onResume();
        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getReadableDatabase();
    }

    /*
     * Метод закрывает DataBase*/
    @Override
    public void onPause() {
        // Closes the database opened in onCreate or the last onResume.
        super.onPause();
        DB.close();
        DBHelper.close();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // e.getData() is the Date attached in setData; 0 asks for expenses and 1 for income, for
        // one source when ALL_WALLETS is false.
        Helper helper = new Helper(getActivity());
        Cursor CR = null;
        if (!ALL_WALLETS) {
            if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES) {
                CR = helper.getOperations(0, (Date) e.getData(), SOURCE_ID);
            } else if (OPERATIONS_CATEGORY == CATEGORY_INCOME) {
                CR = helper.getOperations(1, (Date) e.getData(), SOURCE_ID);
            }
        } else {
            if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES) {
                CR = helper.getOperations(0, (Date) e.getData());
            } else if (OPERATIONS_CATEGORY == CATEGORY_INCOME) {
                CR = helper.getOperations(1, (Date) e.getData());
            }
        }
        // changeCursor swaps in the day's operations and closes the previous cursor.
        LV_operations_adapter.changeCursor(CR);
        TV_emptyView.setText(getString(R.string.fragment_stats_sources_ListView_operations_emptyView_no_operations));
        // The settings button is hidden while a day is selected and shown again in
        // onNothingSelected.
        FAB.hide();
    }

    @Override
    public void onNothingSelected() {
        // A null cursor empties the list, so the empty view shows the no-selection message.
        LV_operations_adapter.changeCursor(null);
        TV_emptyView.setText(getString(R.string.fragment_stats_sources_ListView_operations_emptyView_no_selection));
        FAB.show();
    }

    /**
     * Builds the settings dialog; its controls start from the current fields and write back to
     * them only on Apply.
     */
    public Dialog settingsDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_stats_expenses_and_income_settings);

        dialog.setCancelable(true);

        final RadioButton RB_expenses = (RadioButton) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_RadioButton_expenses);
        final RadioButton RB_income = (RadioButton) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_RadioButton_income);
        final CheckBox CB_all_sources = (CheckBox) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_CheckBox_all_sources);
        final Spinner S_sources = (Spinner) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_Spinner_source);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_Button_cancel);
        Button B_apply = (Button) dialog.findViewById(R.id.dialog_stats_expenses_and_income_settings_Button_apply);


        String[] columns = new String[]{"_id", "name", "category"};
        // The spinner lists sources whose category is not 1 and whose visibility is 0.
        String selection = "category<>1"
                + " AND " +
                "visibility=0";
        final Cursor cursor = DB.query("SOURCES", columns,
                selection, null, null, null,
                "category ASC,order_number ASC");
        SpinnerSourceCursorAdapter DataAdapter = new SpinnerSourceCursorAdapter(getActivity(),
                cursor, SpinnerSourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_sources.setAdapter(DataAdapter);

        // The spinner is hidden whenever "all sources" is checked.
        if (ALL_WALLETS) {
            CB_all_sources.setChecked(true);
            S_sources.setVisibility(View.GONE);
        }
        if (OPERATIONS_CATEGORY == CATEGORY_EXPENSES) {
            RB_expenses.setChecked(true);
        } else if (OPERATIONS_CATEGORY == CATEGORY_INCOME) {
            RB_income.setChecked(true);
        }
        //Установка обработчика событий для кнопки "Все источники"
        CB_all_sources.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking "all sources" hides the spinner; unchecking shows it to pick one source.
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    S_sources.setVisibility(View.GONE);
                } else {
                    S_sources.setVisibility(View.VISIBLE);
                }

            }
        });

        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_stats_expenses_and_income_settings_Button_cancel:
                        cursor.close();
                        dialog.cancel();
                        break;
                    case R.id.dialog_stats_expenses_and_income_settings_Button_apply:
                        Toast toast = Toast.makeText(getActivity(),
                                    "Обновление данных...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        if (!CB_all_sources.isChecked()) {
                            ALL_WALLETS = false;
                            // For a cursor adapter the selected item id is the row's _id, which is
                            // the source id that the queries match.
                            SOURCE_ID = (int) S_sources.getSelectedItemId();
                        } else {
                            // SOURCE_ID keeps its old value; it is unused while ALL_WALLETS is
                            // true.
                            ALL_WALLETS = true;
                        }
                        if (RB_expenses.isChecked()) {
                            OPERATIONS_CATEGORY = CATEGORY_EXPENSES;
                        } else if (RB_income.isChecked()) {
                            OPERATIONS_CATEGORY = CATEGORY_INCOME;
                        }
                        //Создание и запуск нового потока чтения БД.
                        Thread thread = new Thread(loadChartData);
                        // A new worker thread reloads the chart with the new settings.
                        thread.start();

                        dialog.cancel();
                        // Operations listed for a day of the old chart are cleared.
                        LV_operations_adapter.changeCursor(null);
                        break;
                }

            }
        };
        B_cancel.setOnClickListener(Listener);
        B_apply.setOnClickListener(Listener);
        // Apply and Back leave through cancel too, and the spinner needs the cursor until then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The spinner's cursor is released when the dialog goes away by any route.
                cursor.close();
            }
        });

        return dialog;
    }
}
