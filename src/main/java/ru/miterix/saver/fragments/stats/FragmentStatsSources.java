/*
 * Shows a line chart of one savings source's sum for each day, from the source's adding date to
 * today, and under it a list of the operations for whichever day the user taps. onCreateView
 * builds the views and starts a background thread running loadChartData. That thread reads the
 * source from the SOURCES table into the fragment's fields, builds the chart data in setData and
 * posts work back through handler to the UI thread. Selecting a point reloads the list for that
 * point's date, and the settings dialog behind the FAB picks another source and the aim line, then
 * reruns the same loading thread.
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
import android.widget.ImageView;
import android.widget.ListView;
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
import ru.miterix.saver.StatsActivity;
import ru.miterix.saver.adapters.ListViewOperationCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class FragmentStatsSources extends Fragment implements OnChartValueSelectedListener {

    /**
     * Opened in onCreate and again in onResume, closed in onPause; the loading thread, the dialog
     * and the list adapter all query through it.
     */
    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    /**
     * Created in onCreateView on the UI thread, so runnables the loading thread posts to it run on
     * the UI thread, in the order they were posted.
     */
    Handler handler;
    /**
     * Built on the loading thread in setData and read by the runnable it posts, which hands it to
     * the chart.
     */
    LineData data;
    /**
     * Count of visible sources, set only when no source id was given; zero means none were found.
     */
    int SOURCES_NUMBER;
    /**
     * Index of the last day point, so the chart has DAYS + 1 points; updateChart scrolls to it.
     */
    int DAYS;
    Date START;
    Date END;
    /**
     * Zero means no source chosen yet; initializeStartData then falls back to the first visible
     * source and stores its id here.
     */
    int SOURCE_ID;
    int SOURCE_CATEGORY;
    /**
     * Target sum, drawn as a limit line only when it is non-zero and SHOW_AIM is on.
     */
    long AIM_SUM;
    String SOURCE_NAME;
    /**
     * Changed only by the settings dialog's checkbox.
     */
    boolean SHOW_AIM = false;
    FloatingActionButton FAB;
    TextView TV_emptyView;
    private ListView LV_operations;
    private ListViewOperationCursorAdapter LV_operations_adapter;
    private LineChart mChart;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stats_sources, container, false);
        mChart = (LineChart) view.findViewById(R.id.fragment_stats_sources_LineChart);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) mChart.setHardwareAccelerationEnabled(false);
        FAB = (FloatingActionButton) view.findViewById(R.id.fragment_stats_sources_fab);
        // The dialog opens only once there is a source to chart: either an id came from the
        // activity or the load found visible sources.
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SOURCES_NUMBER используется для проверки в настройках графика для оценки БД
                if (SOURCES_NUMBER != 0 | SOURCE_ID != 0) settingsDialog().show();
            }
        });
        LV_operations = (ListView) view.findViewById(R.id.fragment_stats_sources_ListView_operations);
        TV_emptyView = (TextView) view.findViewById(R.id.fragment_stats_sources_ListView_operations_emptyView);
        LV_operations.setEmptyView(TV_emptyView);
        // The adapter starts with no cursor; onValueSelected supplies one for the tapped day and
        // onNothingSelected clears it.
        LV_operations_adapter = new ListViewOperationCursorAdapter(getActivity(), null, ListViewOperationCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, ListViewOperationCursorAdapter.FOR_SOURCES_STATS, DB);
        LV_operations.setAdapter(LV_operations_adapter);
        LV_operations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView comment = (TextView) view.findViewById(R.id.list_view_item_operation_comment);
                ImageView image = (ImageView) view.findViewById(R.id.list_view_item_operation_ImageView_expand);
                // Expands only a hidden comment that has text; every other state, including a
                // hidden empty comment, ends collapsed with the expand-more icon.
                if (comment.getVisibility() == View.GONE & comment.getText().length() != 0) {
                    comment.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.ic_expand_less_black_24dp);
                } else {
                    comment.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.ic_expand_more_black_24dp);
                }
            }
        });
        // Chart styling runs before any source is read, so AIM_SUM is still zero and only the zero
        // line is set here.
        initializeLineChart();
        // The activity's source id picks the source to chart; zero lets initializeStartData choose
        // one.
        SOURCE_ID = (int) ((StatsActivity) getActivity()).SourceID;
        handler = new Handler();
        // Database reads and the per-day sums run off the UI thread; results come back through
        // handler.
        Thread thread = new Thread(loadChartData);
        thread.start();
        return view;

    }

    /**
     * Order matters: initializeStartData fills START, END, AIM_SUM and possibly SOURCE_ID, which
     * setData needs, and updateChart is posted last so it runs after the data runnable that
     * setData posted.
     */
    private Runnable loadChartData = new Runnable() {
        @Override
        public void run() {
            // An IllegalStateException raised while loading is swallowed, so updateChart is still
            // posted.
            try {
                initializeStartData();

                // Data is built only when a source id is known or visible sources exist; with
                // neither, the chart keeps its no-data text.
                if (SOURCE_ID != 0) setData();
                else if (SOURCES_NUMBER != 0) setData();
            } catch (IllegalStateException e) {
            }
            handler.post(updateChart);
        }
    };

    private Runnable updateChart = new Runnable() {
        @Override
        public void run() {
            if (mChart != null) {
                try {
                    // Limit lines are redone on every load because AIM_SUM and SHOW_AIM may have
                    // changed since the last one.
                    setLimitLines();
                    mChart.animateX(1000, Easing.EasingOption.EaseInOutQuart);
                    // Scrolls to the last day so the newest sums are in view when there are more
                    // days than fit on screen.
                    mChart.moveViewToX(DAYS);
                    // Clears any point highlighted for the previous source.
                    mChart.highlightValue(null);
                } catch (IllegalStateException e) {
                }
            }
        }
    };

    /**
     * Fills the source fields from SOURCES: by SOURCE_ID when one is set, otherwise from the first
     * visible source by order_number, which also sets SOURCE_ID. START is the source's adding date
     * and END is now, so the chart spans the source's whole life.
     */
    private void initializeStartData() {
        String[] selection = new String[]{
                "_id",                        //0
                "order_number",               //1
                "adding_date",                //2
                "visibility",                 //3
                "category",                   //4
                "name",                       //5
                "aim_sum"                     //6
        };
        if (SOURCE_ID != 0) {
            String where = "_id=" + SOURCE_ID;
            Cursor cursor = DB.query("SOURCES", selection, where, null, null, null, null);
            // If the id matches no row, the fields keep their previous values and only END is
            // refreshed.
            if (cursor.moveToFirst()) {
                SOURCE_NAME = cursor.getString(cursor.getColumnIndex("name"));
                START = new Date(cursor.getLong(cursor.getColumnIndex("adding_date")));
                SOURCE_CATEGORY = cursor.getInt(cursor.getColumnIndex("category"));
                AIM_SUM = cursor.getLong(cursor.getColumnIndex("aim_sum"));
            }
            END = new Date();
            cursor.close();
        } else {
            // Only rows with visibility=0 are considered, the same set the settings dialog lists.
            String where = "visibility=0";
            Cursor cursor = DB.query("SOURCES", selection, where, null, null, null, "order_number ASC");
            SOURCES_NUMBER = cursor.getCount();
            if (cursor.moveToFirst()) {
                SOURCE_NAME = cursor.getString(cursor.getColumnIndex("name"));
                SOURCE_ID = cursor.getInt(cursor.getColumnIndex("_id"));
                SOURCE_CATEGORY = cursor.getInt(cursor.getColumnIndex("category"));
                AIM_SUM = cursor.getLong(cursor.getColumnIndex("aim_sum"));
                START = new Date(cursor.getLong(cursor.getColumnIndex("adding_date")));
                END = new Date();
            } else {
                SOURCES_NUMBER = 0;
                SOURCE_CATEGORY = 0;
                START = new Date();
                END = new Date();
            }
            cursor.close();
        }
    }

    /**
     * Redraws the left-axis limit lines: always a zero line, plus the aim line when AIM_SUM is
     * non-zero and SHOW_AIM is set. The axis minimum is fixed at -20, and the maximum stays
     * automatic unless the aim is shown, when it becomes 110% of the aim; for example, an aim of
     * 50000 gives 55000.
     */
    private void setLimitLines() {
        LimitLine zero_line = new LimitLine(0, "0.00");
        zero_line.setLineWidth(2);
        zero_line.setLineColor(getResources().getColor(R.color.BLACK));
        LimitLine aim_line = new LimitLine(AIM_SUM, "Цель: " + Helper.formatLongValue(AIM_SUM));
        aim_line.setLineWidth(2);
        aim_line.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        aim_line.setTextSize(8);
        aim_line.setLineColor(getResources().getColor(R.color.BLACK));

        mChart.getAxisLeft().addLimitLine(aim_line);
        mChart.getAxisLeft().setAxisMaxValue((float) (AIM_SUM + AIM_SUM * 0.1));

        // Clears every earlier limit line so repeated calls from updateChart do not stack
        // duplicates.
        mChart.getAxisLeft().removeAllLimitLines();
        mChart.getAxisLeft().addLimitLine(zero_line);
        if (AIM_SUM != 0 & SHOW_AIM) mChart.getAxisLeft().addLimitLine(aim_line);
        // Resetting first drops the previous maximum when the aim is now hidden.
        mChart.getAxisLeft().resetAxisMinValue();
        mChart.getAxisLeft().resetAxisMaxValue();
        mChart.getAxisLeft().setAxisMinValue(-20);
        if (AIM_SUM != 0 & SHOW_AIM) mChart.getAxisLeft().setAxisMaxValue((float) (AIM_SUM * 1.1));

    }

    /**
     * Sets chart behaviour and styling once; data arrives later from setData.
     */
    private void initializeLineChart() {
        mChart.setDrawGridBackground(false);
        mChart.setDescription("");
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        // Only horizontal zoom is allowed, so the user can widen or narrow the day range while the
        // vertical scale stays automatic.
        mChart.setScaleEnabled(false);
        mChart.setScaleYEnabled(false);
        mChart.setScaleXEnabled(true);
        //XAXIS
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.removeAllLimitLines();
        Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        //LEFT_AXIS
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawLimitLinesBehindData(true);
        setLimitLines();
        mChart.getAxisRight().setEnabled(false);
        mChart.getAxisLeft().setEnabled(false);
        //LEGEND
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTextSize(16f);
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        //EXTRA
        mChart.setExtraRightOffset(20);
        mChart.setExtraLeftOffset(20);
        mChart.setNoDataText("Нет данных");
        // Point taps go to onValueSelected and onNothingSelected below.
        mChart.setOnChartValueSelectedListener(this);
    }



    /**
     * Builds one line data set of daily sums for SOURCE_ID on the loading thread and posts it to
     * the chart. Each day i from 0 to DAYS gets an x label and an Entry whose value comes from
     * helper.getCurrentSum for that date and whose data is the Date itself, which onValueSelected
     * reads back.
     */
    private void setData() {
        mChart.setNoDataTextDescription("Ведется расчет...");
        if (SOURCE_ID != 0) {
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<Entry> yVals = new ArrayList<>();
            Helper helper = new Helper(getActivity());
            String SOURCE_NAME = "";
            String[] selection = new String[]{
                    "_id",       //0
                    "name"       //1
            };
            String where = "_id=" + SOURCE_ID;
            Cursor cursor = DB.query("SOURCES", selection, where, null, null, null, null);
            // DAYS stays 1 if the source row is missing, in which case no points are added.
            DAYS = 1;
            if (cursor.moveToFirst()) {
                SOURCE_NAME = cursor.getString(cursor.getColumnIndex("name"));
                // Whole days between START and END, truncated: a source added 3.5 days ago gives
                // DAYS = 3 and four points, days 0 to 3.
                DAYS = (int) ((END.getTime() - START.getTime()) / (1000 * 60 * 60 * 24));

                for (int i = 0; i <= DAYS; i++) {
                    // The 1000L keeps the product in long arithmetic; in int, 25 days of
                    // milliseconds (2,160,000,000) would already overflow.
                    Date DATE = new Date(START.getTime() + i * 1000L * 60 * 60 * 24);
                    xVals.add(Helper.DateF_Short.format(DATE));
                    yVals.add(new Entry(helper.getCurrentSum(SOURCE_ID, DATE), i, DATE));
                }
            }

            cursor.close();

            // The data set's label, shown in the legend, is the name read in this query.
            LineDataSet set1 = new LineDataSet(yVals, SOURCE_NAME);
            set1.setFillAlpha(150);
            // The category picks the colours: 0 green, 1 amber, 2 grey; any other value keeps the
            // data set's default colours.
            switch (SOURCE_CATEGORY) {
                case 0:
                    set1.setFillColor(getResources().getColor(R.color.GREEN_500));
                    set1.setColor(getResources().getColor(R.color.GREEN_800));
                    break;
                case 1:
                    set1.setFillColor(getResources().getColor(R.color.AMBER_500));
                    set1.setColor(getResources().getColor(R.color.AMBER_800));
                    break;
                case 2:
                    set1.setFillColor(getResources().getColor(R.color.GREY_500));
                    set1.setColor(getResources().getColor(R.color.GREY_800));
                    break;
            }

            set1.setCircleColor(getResources().getColor(R.color.GREY_800));
            set1.setLineWidth(8);
            set1.setCircleRadius(5);
            set1.setDrawCircleHole(true);
            set1.setValueTextSize(9);
            set1.setDrawFilled(true);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            // create a data object with the datasets
            data = new LineData(xVals, dataSets);
            // Point labels go through BarChartFormat, the same money format the aim line label
            // uses.
            data.setValueFormatter(new BarChartFormat());
            // set data on the UI thread, which draws the chart, ahead of updateChart
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mChart.setData(data);
                    // The view shows between 2 and 30 day points at a time, so longer histories
                    // scroll horizontally.
                    mChart.setVisibleXRangeMinimum(2f);
                    mChart.setVisibleXRangeMaximum(30f);
                    // Value labels are drawn only while few points are visible, keeping a
                    // zoomed-out chart readable.
                    mChart.setMaxVisibleValueCount(6);
                    mChart.setAutoScaleMinMaxEnabled(true);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here because onCreateView passes DB to the list adapter, and onCreateView runs
        // before onResume.
        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getReadableDatabase();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens after onPause closed the previous connection, so dialog and selection queries
        // find an open database.
        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getReadableDatabase();
    }

    @Override
    public void onPause() {
        super.onPause();
        DB.close();
        DBHelper.close();
    }

    /**
     * Loads the tapped day's operations for the current source into the list, using the Date that
     * setData stored in the Entry. The FAB stays hidden while a day is selected; onNothingSelected
     * clears the list and shows it again.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Helper helper = new Helper(getActivity());
        Date DATE = (Date) e.getData();
        Cursor cursor = helper.getOperations(DATE, SOURCE_ID, "adding_date");
        LV_operations_adapter.changeCursor(cursor);
        // The empty view now reports a day without operations instead of asking for a selection.
        TV_emptyView.setText(getString(R.string.fragment_stats_sources_ListView_operations_emptyView_no_operations));
        FAB.hide();
    }

    @Override
    public void onNothingSelected() {
        LV_operations_adapter.changeCursor(null);
        TV_emptyView.setText(getString(R.string.fragment_stats_sources_ListView_operations_emptyView_no_selection));
        FAB.show();
    }

    /**
     * Formats point values by truncating toward zero to a long before Helper.formatLongValue, so
     * 1234.9 shows as 1234 and -5.7 as -5.
     */
    class BarChartFormat implements ValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            long sum = (long) value;
            return Helper.formatLongValue(sum);
        }
    }

    /**
     * Builds the settings dialog with a spinner of visible sources and the show-aim checkbox.
     * Apply stores the checkbox in SHOW_AIM, takes the spinner's selected row id as SOURCE_ID and
     * reruns loadChartData on a new thread; both buttons end by cancelling the dialog.
     */
    public Dialog settingsDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_stats_sources_settings);
        dialog.setCancelable(true);

        //Находим все элементы внутри
        final Spinner S_sources = (Spinner) dialog.findViewById(R.id.dialog_stats_sources_settings_Spinner_source);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_stats_sources_settings_Button_cancel);
        final Button B_apply = (Button) dialog.findViewById(R.id.dialog_stats_sources_settings_Button_apply);
        final CheckBox CB_show_aim = (CheckBox) dialog.findViewById(R.id.dialog_stats_sources_settings_CheckBox_show_aim);
        // The checkbox opens showing the current SHOW_AIM.
        if (SHOW_AIM) CB_show_aim.setChecked(true);
        else CB_show_aim.setChecked(false);
        String[] selection = new String[]{"_id", "name", "category"};
        String where = "visibility=0";
        //Упорядочиваем сначала по категориям, затем по порядковому номеру
        final Cursor cursor = DB.query("SOURCES", selection, where, null, null, null, "category ASC,order_number ASC");
        // The spinner's item ids come from the cursor's _id column, which Apply reads as the new
        // source id.
        SpinnerSourceCursorAdapter adapter = new SpinnerSourceCursorAdapter(getActivity(), cursor, SpinnerSourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_sources.setAdapter(adapter);

        //Задаем обработчик нажатия
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = null;
                switch (v.getId()) {
                    case R.id.dialog_stats_sources_settings_Button_cancel:
                        cursor.close();
                        dialog.cancel();
                        break;
                    case R.id.dialog_stats_sources_settings_Button_apply:
                        toast = Toast.makeText(getActivity(), "Обновление данных...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if (CB_show_aim.isChecked()) SHOW_AIM = true;
                        else SHOW_AIM = false;
                        // The new id is stored before the thread starts, so initializeStartData
                        // reads that source's dates and aim.
                        SOURCE_ID = (int) S_sources.getSelectedItemId();
                        Thread thread = new Thread(loadChartData);
                        thread.start();
                        dialog.cancel();
                        // The previous source's operations are cleared because they no longer
                        // match the chart.
                        LV_operations_adapter.changeCursor(null);
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_apply.setOnClickListener(listener);
        // Apply and Back leave through cancel too, and the spinner needs the cursor until then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cursor.close();
            }
        });
        return dialog;
    }
}
