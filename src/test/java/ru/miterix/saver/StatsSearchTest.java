/*
 * Drives StatsActivity and SearchActivity under Robolectric against rows written straight into the
 * CLASSES and OPERATIONS tables through TestUtil.db. Sums are in hundredths, so 30000 is shown as
 * 300,00, and thousands are grouped by a no-break space. Each test seeds sources, categories and
 * operations first, then builds the screen. The helpers press views and tap charts at pixel
 * positions, calling TestUtil.settle after each step before the assertions read texts. Charts load
 * on a worker thread, so await polls until their data has arrived. Dates are built from local
 * midnights so each seeded operation falls on a known day.
 */
package ru.miterix.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineData;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import ru.miterix.saver.elements.Source;

/** Statistics and search (its results CAB reuses the history's edit, delete and comment actions). */
@RunWith(RobolectricTestRunner.class)
public class StatsSearchTest {

    /**
     * One day in milliseconds, used to step operations back whole days from now.
     */
    private static final long DAY = 86400000L;
    /**
     * No-break space, which the number format puts between thousands, as in 1 300,00.
     */
    private static final String NB = "\u00A0";

    /** Local midnight starting the day the given number of days ago. */
    private static long midnight(int daysAgo) {
        // Time fields are cleared before the day is stepped back; Calendar.add rolls over month
        // and year, so on the first of a month midnight(2) gives the second-last day of the
        // previous month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    /**
     * Inserts a category row and returns the id SQLiteDatabase.insert gives, which is -1 if the
     * insert fails; category is the operation type the class belongs to, 0 for expenses as used
     * here.
     */
    private static long addClass(String name, int category) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("category", category);
        return TestUtil.db().insert("CLASSES", null, v);
    }

    /**
     * Writes one operation row directly: category 0 is an expense taken from from, 1 an income put
     * into to, 2 a transfer between both; 0 in from, to or cls means no source or no category, and
     * sum is in hundredths.
     */
    private static long addOp(int category, String name, long sum, long date, long from, long to, long cls, String comment) {
        ContentValues v = new ContentValues();
        v.put("category", category);
        v.put("name", name);
        v.put("sum", sum);
        v.put("date", date);
        v.put("adding_date", -System.currentTimeMillis());
        v.put("from_source", from);
        v.put("to_source", to);
        v.put("class", cls);
        v.put("comment", comment);
        v.put("plan_id", 0);
        return TestUtil.db().insert("OPERATIONS", null, v);
    }

    /**
     * Reads one column of an operation as text; null means the row no longer exists, which the
     * delete check relies on.
     */
    private static String column(long opId, String column) {
        Cursor c = TestUtil.db().query("OPERATIONS", new String[]{column}, "_id=?", new String[]{"" + opId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** A finger tap (down, up) at (x, y) of the view. */
    private static void tap(View v, float x, float y) {
        // Both events share the down time, and the up comes 50 ms later so the pair reads as a
        // short tap on the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // MotionEvent.obtain takes events from a shared pool, so they are handed back once
        // dispatched.
        down.recycle();
        up.recycle();
        TestUtil.settle(50);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Looks the id up inside the given view, so a list row can be read apart from the rest of the
     * screen; a missing id throws NullPointerException on the cast result.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestUtil.settle(50);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        TestUtil.settle(50);
    }

    /** The y values the chart was given (first data set). */
    private static float[] values(Chart<?> chart) {
        // Only the first data set is read, and getVal gives each entry's y value in index order,
        // which is day order on these charts.
        DataSet set = chart.getData().getDataSets().get(0);
        float[] v = new float[set.getEntryCount()];
        for (int i = 0; i < v.length; i++) v[i] = set.getEntryForIndex(i).getVal();
        return v;
    }

    /** Idles until the chart's worker thread has handed over what the check waits for (at most 5 s). */
    private static void await(BooleanSupplier done) {
        // Checks the condition before each idle step and stops as soon as it holds; the assert
        // after the loop fails the test if 100 steps were not enough.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) TestUtil.settle(50);
        assertTrue(done.getAsBoolean());
        TestUtil.settle(100);                            // the chart update it posts
    }

    private static float dp(float v) {
        // Turns dp into pixels with the screen density, so taps land at the same place on the
        // chart whatever density the run uses.
        return v * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    private static StatsActivity stats(Intent intent) {
        // setup brings the activity to resumed and visible; the extra settle lets its first
        // loading step finish before anything is read.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        TestUtil.settle(100);
        return stats;
    }

    private static Intent statsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), StatsActivity.class);
    }

    /** Clicks a row of the statistics menu (FragmentStats). */
    private static void section(StatsActivity stats, int row) {
        // The assertion makes sure the statistics menu is shown with its four rows before
        // clicking, so rows 0 to 3 open the category pie, the operations list, the wallets chart
        // and the expenses and income chart as used below.
        ListView sections = (ListView) stats.findViewById(R.id.fragment_stats_ListView);
        assertEquals(4, sections.getCount());
        // With a null view the row number is passed as both position and id.
        sections.performItemClick(null, row, row);
        TestUtil.settle(100);
    }

    /**
     * Finds the row of an item id in a spinner or list: Source items are matched by their own ID,
     * other items by the adapter's item id, and an id not found fails the test.
     */
    private static int position(AdapterView<?> view, long id) {
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            long itemId = item instanceof Source ? ((Source) item).getID() : view.getItemIdAtPosition(i);
            if (itemId == id) return i;
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void menuOpensStatisticsAndThePieShowsExcludesAndSwitchesSlices() {
        // Three expenses of 300, 100 and 100 from one wallet give a 500,00 total split 60, 20 and
        // 20 percent, the last one without a category.
        long now = System.currentTimeMillis();
        long w = TestUtil.addSource("Кошелёк", 0, 100000, midnight(3));
        long food = addClass("Еда", 0);
        long bus = addClass("Транспорт", 0);
        addOp(0, "Обед", 30000, now, w, 0, food, "");
        addOp(0, "Автобус", 10000, now, w, 0, bus, "");
        addOp(0, "Хлеб", 10000, now, w, 0, 0, "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item only records the started intent; it is taken from the shadow and the
        // statistics screen is built from it by hand.
        shadowOf(main).clickMenuItem(R.id.menu_activity_main_stats);
        StatsActivity stats = stats(shadowOf(main).getNextStartedActivity());
        section(stats, 0);

        // slices from 3 o'clock clockwise: Еда 60 %, Транспорт 20 %, Без категории 20 %
        PieChart pie = (PieChart) stats.findViewById(R.id.fragment_stats_category_PieChart);
        Toolbar toolbar = (Toolbar) stats.findViewById(R.id.activity_stats_toolbar);
        assertEquals("По категориям", toolbar.getSubtitle());
        assertEquals("Все расходы за все время", text(stats, R.id.fragment_stats_category_info));
        assertEquals("500,00", text(stats, R.id.fragment_stats_category_TextView_total_value));
        // 40 % across and 70 % down lies below and left of the pie's centre, inside the slice
        // drawn there; after each exclusion the slices are redrawn and that point falls in a
        // different one.
        float x = pie.getWidth() * 0.4f, below = pie.getHeight() * 0.7f;
        tap(pie, x, below);
        assertEquals("Из них 'Еда':", text(stats, R.id.fragment_stats_category_TextView_distinct_title));
        assertEquals("300,00", text(stats, R.id.fragment_stats_category_TextView_distinct_value));
        // The remove action is in the toolbar only while a slice is selected.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_activity_statistics_remove) != null);
        tap(pie, x, below);                              // the same slice again: nothing selected
        assertEquals(View.GONE, stats.findViewById(R.id.fragment_stats_category_TextView_distinct_title).getVisibility());
        assertNull(toolbar.getMenu().findItem(R.id.menu_activity_statistics_remove));

        tap(pie, x, below);
        // Excluding Еда leaves 100 + 100 = 200,00 and switches the info text to the selective
        // wording.
        shadowOf(stats).clickMenuItem(R.id.menu_activity_statistics_remove);
        TestUtil.settle(50);
        assertEquals("Выборочные расходы за все время", text(stats, R.id.fragment_stats_category_info));
        assertEquals("200,00", text(stats, R.id.fragment_stats_category_TextView_total_value));
        tap(pie, x, below);                              // now Транспорт 50 % is below
        assertEquals("Из них 'Транспорт':", text(stats, R.id.fragment_stats_category_TextView_distinct_title));
        shadowOf(stats).clickMenuItem(R.id.menu_activity_statistics_remove);
        TestUtil.settle(50);
        // With Транспорт excluded too, only the uncategorised 100,00 is left.
        assertEquals("100,00", text(stats, R.id.fragment_stats_category_TextView_total_value));
        tap(pie, x, below);                              // the last slice is not excluded
        assertEquals("Из них 'Без категории':", text(stats, R.id.fragment_stats_category_TextView_distinct_title));
        // Removing the one remaining slice does nothing, so the total stays at 100,00.
        shadowOf(stats).clickMenuItem(R.id.menu_activity_statistics_remove);
        TestUtil.settle(50);
        assertEquals("100,00", text(stats, R.id.fragment_stats_category_TextView_total_value));

        // Reset brings back every excluded slice and the full 500,00.
        shadowOf(stats).clickMenuItem(R.id.menu_activity_statistics_reset);
        TestUtil.settle(50);
        assertEquals("500,00", text(stats, R.id.fragment_stats_category_TextView_total_value));

        click(stats, R.id.fragment_stats_category_fab);  // settings: income, of which there is none
        Dialog settings = ShadowDialog.getLatestDialog();
        click(settings, R.id.dialog_stats_category_settings_RadioButton_income);
        click(settings, R.id.dialog_stats_category_settings_Button_apply);
        assertFalse(settings.isShowing());
        assertEquals("Все поступления за все время", text(stats, R.id.fragment_stats_category_info));
        assertEquals("0,00", text(stats, R.id.fragment_stats_category_TextView_total_value));
        // With no income at all the total is 0,00 and the empty view replaces the pie.
        assertEquals(View.VISIBLE, stats.findViewById(R.id.fragment_stats_category_EmptyView).getVisibility());
        assertEquals(View.GONE, pie.getVisibility());
    }

    @Test
    public void walletChartShowsDailyBalanceAndTheTappedDaysOperations() {
        // Built before any source exists; getLatestDialog is null because Robolectric clears its
        // recorded dialogs between tests, so null here means the FAB opened none.
        StatsActivity empty = stats(statsIntent());
        section(empty, 2);
        click(empty, R.id.fragment_stats_sources_fab);   // no visible source: no settings
        assertNull(ShadowDialog.getLatestDialog());

        long w = TestUtil.addSource("Карта", 0, 100000, midnight(2));
        // The wallet starts two days ago with 1 000,00, 50,00 arrive yesterday and 100,00 leave
        // today, so the daily balances are 100000, 105000 and 95000 hundredths.
        addOp(1, "Зарплата", 5000, midnight(1) + 3600000, 0, w, 0, "");
        addOp(0, "Кофе", 10000, System.currentTimeMillis(), w, 0, 0, "с молоком");

        // SOURCE_ID opens the wallets section directly for that source, as the subtitle check
        // shows.
        StatsActivity stats = stats(statsIntent().putExtra(StatsActivity.SOURCE_ID, w));
        assertEquals("Кошельки и копилки", ((Toolbar) stats.findViewById(R.id.activity_stats_toolbar)).getSubtitle());
        LineChart chart = (LineChart) stats.findViewById(R.id.fragment_stats_sources_LineChart);
        // The chart's data stays null until the worker thread hands it over.
        await(() -> chart.getData() != null);
        float[] balance = values(chart);
        assertEquals(3, balance.length);
        assertEquals(100000f, balance[0], 0);
        assertEquals(105000f, balance[1], 0);
        assertEquals(95000f, balance[2], 0);

        // 26 dp in from the right edge at half height is taken as the spot of the last point,
        // today, so the tap selects that day.
        float lastX = chart.getWidth() - dp(26), midY = chart.getHeight() / 2f;
        tap(chart, lastX, midY);                         // today
        ListView list = (ListView) stats.findViewById(R.id.fragment_stats_sources_ListView_operations);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Кофе", text(row, R.id.list_view_item_operation_name));
        View comment = row.findViewById(R.id.list_view_item_operation_comment);
        // Clicking the row shows its comment line with the stored text.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, comment.getVisibility());
        assertEquals("с молоком", text(row, R.id.list_view_item_operation_comment));

        tap(chart, lastX, midY);                         // again: the selection clears
        assertEquals(0, list.getCount());
        assertEquals("Выберите день на графике", text(stats, R.id.fragment_stats_sources_ListView_operations_emptyView));
    }

    @Test
    public void expensesAndIncomeChartSumsDaysAndFollowsItsSettings() {
        // Day sums begin on the taxi's day two days ago, not on the wallet's start five days back:
        // 50,00, nothing yesterday, 30,00 today; today's income is left out while expenses are
        // shown.
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(5));
        // The second source gets no operations at all, which the last settings step relies on.
        long w2 = TestUtil.addSource("Наличные", 2, 0, midnight(5));
        addOp(0, "Такси", 5000, midnight(2) + 3600000, w, 0, 0, "");
        addOp(0, "Кофе", 3000, System.currentTimeMillis(), w, 0, 0, "");
        addOp(1, "Зарплата", 20000, System.currentTimeMillis(), 0, w, 0, "");

        StatsActivity stats = stats(statsIntent());
        section(stats, 3);
        LineChart chart = (LineChart) stats.findViewById(R.id.fragment_stats_expenses_and_income_LineChart);
        await(() -> chart.getData() != null);
        float[] expenses = values(chart);
        assertEquals(3, expenses.length);
        assertEquals(5000f, expenses[0], 0);
        assertEquals(0f, expenses[1], 0);
        assertEquals(3000f, expenses[2], 0);

        float lastX = chart.getWidth() - dp(26), midY = chart.getHeight() / 2f;
        tap(chart, lastX, midY);
        ListView list = (ListView) stats.findViewById(R.id.fragment_stats_expenses_and_income_ListView_operations);
        assertEquals(1, list.getCount());                // today's expense, not the income
        assertEquals("Кофе", text(list.getChildAt(0), R.id.list_view_item_operation_name));
        tap(chart, lastX, midY);
        assertEquals(0, list.getCount());

        click(stats, R.id.fragment_stats_expenses_and_income_fab);
        Dialog settings = ShadowDialog.getLatestDialog();
        click(settings, R.id.dialog_stats_expenses_and_income_settings_RadioButton_income);
        // The old data object is kept so await can tell when the worker hands over a new one.
        LineData before = chart.getData();
        click(settings, R.id.dialog_stats_expenses_and_income_settings_Button_apply);
        await(() -> chart.getData() != before);
        float[] income = values(chart);
        // Income has only today's 200,00, so the series is one point long.
        assertEquals(1, income.length);
        assertEquals(20000f, income[0], 0);

        click(stats, R.id.fragment_stats_expenses_and_income_fab);  // one wallet without operations
        settings = ShadowDialog.getLatestDialog();
        // Toggling the all-sources box lets one source be chosen in the spinner, here the empty
        // second one.
        click(settings, R.id.dialog_stats_expenses_and_income_settings_CheckBox_all_sources);
        Spinner sources = (Spinner) settings.findViewById(R.id.dialog_stats_expenses_and_income_settings_Spinner_source);
        sources.setSelection(position(sources, w2));
        click(settings, R.id.dialog_stats_expenses_and_income_settings_Button_apply);
        await(() -> chart.getData().getDataSets().isEmpty());     // the chart shows its no-data text
    }

    @Test
    public void operationsListGroupsByNameForAllOrOneCategory() {
        long now = System.currentTimeMillis();
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(5));
        // Three coffees of 100,00 on the last three days and one taxi of 200,00: grouped by name
        // that is Кофе (3) at 300,00, 60 % of 500,00, then Такси; the income is not counted among
        // expenses.
        for (int i = 0; i < 3; i++) addOp(0, "Кофе", 10000, now - i * DAY, w, 0, 0, "");
        addOp(0, "Такси", 20000, now, w, 0, 0, "");
        addOp(1, "Зарплата", 50000, now, 0, w, 0, "");

        StatsActivity stats = stats(statsIntent());
        section(stats, 1);
        ListView list = (ListView) stats.findViewById(R.id.fragment_stats_operations_listView);
        assertEquals(2, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("1. Кофе (3)", text(first, R.id.list_view_stats_operations_item_TextView_description));
        assertEquals("300,00", text(first, R.id.list_view_stats_operations_item_TextView_sum));
        assertEquals("60,0 %", text(first, R.id.list_view_stats_operations_item_TextView_percentage));
        assertEquals("2. Такси (1)", text(list.getChildAt(1), R.id.list_view_stats_operations_item_TextView_description));
        assertEquals("500,00", text(stats, R.id.fragment_stats_operations_TextView_total_value));
        assertEquals("Все расходы во всех категориях за все время", text(stats, R.id.fragment_stats_operations_TextView_info));

        shadowOf(stats).clickMenuItem(R.id.menu_fragment_stats_operations_settings);
        Dialog settings = ShadowDialog.getLatestDialog();   // no categories: only "all categories"
        assertEquals(View.GONE, settings.findViewById(R.id.dialog_stats_operations_settings_RadioButton_withoutCategory).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.dialog_stats_operations_settings_RadioButton_distinctCategory).getVisibility());
        click(settings, R.id.dialog_stats_operations_settings_RadioButton_income);
        click(settings, R.id.dialog_stats_operations_settings_Button_apply);
        // Switched to income, only the 500,00 salary is listed.
        assertEquals(1, list.getCount());
        assertEquals("1. Зарплата (1)", text(list.getChildAt(0), R.id.list_view_stats_operations_item_TextView_description));
        assertEquals("500,00", text(stats, R.id.fragment_stats_operations_TextView_total_value));

        long food = addClass("Еда", 0);                 // one category, as a category row opens it
        addOp(0, "Обед", 120000, now, w, 0, food, "");
        addOp(0, "Кофе", 10000, now, w, 0, food, "");
        // CATEGORY_ID with CATEGORY_TYPE 0 limits the list to that category's expenses: Обед 1
        // 200,00 and the new Кофе 100,00 give 1 300,00, while the earlier uncategorised coffees
        // stay out.
        StatsActivity one = stats(statsIntent().putExtra(StatsActivity.CATEGORY_ID, food)
                .putExtra(StatsActivity.CATEGORY_TYPE, 0));
        list = (ListView) one.findViewById(R.id.fragment_stats_operations_listView);
        assertEquals(2, list.getCount());
        assertEquals("1. Обед (1)", text(list.getChildAt(0), R.id.list_view_stats_operations_item_TextView_description));
        assertEquals("2. Кофе (1)", text(list.getChildAt(1), R.id.list_view_stats_operations_item_TextView_description));
        assertEquals("1" + NB + "300,00", text(one, R.id.fragment_stats_operations_TextView_total_value));
        assertEquals("Все расходы в категории \"Еда\" за все время", text(one, R.id.fragment_stats_operations_TextView_info));
        // Back from a screen opened for one category closes the activity instead of returning to
        // the statistics menu.
        one.onBackPressed();
        assertTrue(one.isFinishing());
    }

    @Test
    public void operationsSettingsKeepTheCategoryTheScreenWasOpenedFor() {
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(5));
        addClass("Авто", 0);                              // the spinner's first row
        long food = addClass("Еда", 0);
        addOp(0, "Обед", 30000, System.currentTimeMillis(), w, 0, food, "");
        StatsActivity one = stats(statsIntent().putExtra(StatsActivity.CATEGORY_ID, food)
                .putExtra(StatsActivity.CATEGORY_TYPE, 0));
        shadowOf(one).clickMenuItem(R.id.menu_fragment_stats_operations_settings);
        // Applying the dialog unchanged must keep Еда rather than whatever the category spinner
        // lists first.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_stats_operations_settings_Button_apply);
        assertEquals("Все расходы в категории \"Еда\" за все время", text(one, R.id.fragment_stats_operations_TextView_info));
        assertEquals("300,00", text(one, R.id.fragment_stats_operations_TextView_total_value));
    }

    @Test
    public void rotatedStatisticsKeepOneScreenAndTheirBackStack() {
        ActivityController<StatsActivity> chooser = Robolectric.buildActivity(StatsActivity.class, statsIntent()).setup();
        TestUtil.settle(100);
        section(chooser.get(), 1);
        // recreate runs the destroy and rebuild a rotation causes; the restored activity must
        // neither add a second fragment nor show the menu list again over the chosen section.
        chooser.recreate();
        TestUtil.settle(100);
        FragmentManager manager = chooser.get().getSupportFragmentManager();
        assertNull(chooser.get().findViewById(R.id.fragment_stats_ListView));   // no menu over the list
        assertEquals(1, manager.getFragments().size());
        assertEquals(1, manager.getBackStackEntryCount());

        long food = addClass("Еда", 0);
        ActivityController<StatsActivity> one = Robolectric.buildActivity(StatsActivity.class,
                statsIntent().putExtra(StatsActivity.CATEGORY_ID, food)).setup();
        TestUtil.settle(100);
        one.recreate();
        TestUtil.settle(100);
        assertEquals(1, one.get().getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Операции по категориям", ((Toolbar) one.get().findViewById(R.id.activity_stats_toolbar)).getSubtitle());
        one.get().onBackPressed();
        assertTrue(one.get().isFinishing());
    }


    private static String search(SearchActivity search) {
        ((android.support.v4.view.ViewPager) search.findViewById(R.id.activity_search_container)).setCurrentItem(0, false);
        click(search, R.id.activity_search_fab);
        return String.valueOf(search.getToolbar().getSubtitle());
    }

    @Test
    public void searchFiltersByEachCriterionWithTotals() {
        SearchActivity bare = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestUtil.settle(50);                              // no sources, no categories: no choices for them
        assertEquals(View.GONE, bare.findViewById(R.id.fragment_search_clause_radioButton_source_distinct).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.fragment_search_clause_radioButton_category_none).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.fragment_search_clause_radioButton_category_distinct).getVisibility());

        long now = System.currentTimeMillis();
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(20));
        long w2 = TestUtil.addSource("Наличные", 0, 100000, midnight(20));
        long food = addClass("Еда", 0);
        // Four operations over two sources: a categorised coffee, a lunch ten days back from the
        // second source, an income whose comment contains кофе, and a transfer from the first
        // source to the second.
        addOp(0, "Кофе", 10000, now - 3 * 3600000, w, 0, food, "утро");
        addOp(0, "Обед", 30000, now - 10 * DAY, w2, 0, 0, "");
        addOp(1, "Зарплата", 100000, now - 2 * 3600000, 0, w, 0, "за кофе");
        addOp(2, "transfer", 5000, now - 3600000, w, w2, 0, "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_activity_main_search);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestUtil.settle(50);
        // All four are found; the transfer counts in neither total, so expenses are 100,00 +
        // 300,00 = 400,00 and income 1 000,00.
        assertEquals("Найдено: 4", search(s));
        assertEquals("1" + NB + "000,00", text(s, R.id.fragment_search_results_TextView_income));
        assertEquals("400,00", text(s, R.id.fragment_search_results_TextView_expenses));

        TextView name = (TextView) s.findViewById(R.id.fragment_search_clause_operation_name);
        name.setText("оф");                               // name or comment
        // оф matches the name Кофе and the income's comment, and only the coffee adds to expenses.
        assertEquals("Найдено: 2", search(s));
        assertEquals("100,00", text(s, R.id.fragment_search_results_TextView_expenses));
        name.setText("");

        click(s, R.id.fragment_search_clause_radioButton_date_interval);  // the last 7 days
        // Only the lunch ten days back falls outside the interval, leaving three.
        assertEquals("Найдено: 3", search(s));
        click(s, R.id.fragment_search_clause_radioButton_date_any);

        click(s, R.id.fragment_search_clause_radioButton_source_distinct);
        Spinner sources = (Spinner) s.findViewById(R.id.fragment_search_clause_Spinner_source);
        sources.setSelection(position(sources, w2));
        // The second source is where the lunch came from and where the transfer went, so two
        // operations match.
        assertEquals("Найдено: 2", search(s));
        click(s, R.id.fragment_search_clause_radioButton_source_any);

        // Without a category every operation but the coffee matches; the chosen category matches
        // only the coffee.
        click(s, R.id.fragment_search_clause_radioButton_category_none);
        assertEquals("Найдено: 3", search(s));
        click(s, R.id.fragment_search_clause_radioButton_category_distinct);
        assertEquals("Найдено: 1", search(s));
        click(s, R.id.fragment_search_clause_radioButton_category_any);

        // The type box enables the type spinner, whose second row is income; pressing it again
        // afterwards switches that filter off.
        click(s, R.id.fragment_search_clause_CheckBox_type);
        ((Spinner) s.findViewById(R.id.fragment_search_clause_Spinner_type)).setSelection(1);  // income
        assertEquals("Найдено: 1", search(s));
        assertEquals("1" + NB + "000,00", text(s, R.id.fragment_search_results_TextView_income));
        click(s, R.id.fragment_search_clause_CheckBox_type);

        click(s, R.id.fragment_search_clause_CheckBox_comment);
        // With the comment box on, two are found, the same count as the operations that carry a
        // non-empty comment.
        assertEquals("Найдено: 2", search(s));
    }

    /** Checks exactly the given rows of the results list and returns the CAB menu. */
    private static Menu select(SearchActivity s, int... positions) {
        ListView list = (ListView) s.findViewById(R.id.fragment_search_results_ListView_operations);
        // Earlier checks are cleared first, since setItemChecked only sets the rows it is given.
        for (int i = 0; i < list.getCount(); i++) list.setItemChecked(i, false);
        for (int p : positions) list.setItemChecked(p, true);
        TestUtil.settle(50);
        return s.fragment_searchResults.CAB.getMenu();
    }

    @Test
    public void foundOperationsCanBeEditedCommentedAndDeleted() {
        long now = System.currentTimeMillis();
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(20));
        long lunch = addOp(0, "Обед", 30000, now - 10 * DAY, w, 0, 0, "");
        long coffee = addOp(0, "Кофе", 10000, now - 3600000, w, 0, 0, "утро");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestUtil.settle(50);
        assertEquals("Найдено: 2", search(s));            // by date: Обед, Кофе

        // Row 1 is the coffee, as the results are listed by date.
        select(s, 1).performIdentifierAction(R.id.context_menu_operations_edit, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        click(edit, R.id.dialog_edit_operation_CheckBox_rename);
        ((TextView) edit.findViewById(R.id.dialog_edit_operation_EditText)).setText("Капучино");
        click(edit, R.id.dialog_edit_operation_CheckBox_change_sum);
        ((TextView) edit.findViewById(R.id.dialog_edit_operation_EditText_rub)).setText("150");
        click(edit, R.id.dialog_edit_operation_Button_apply);
        assertEquals("Капучино", column(coffee, "name"));
        assertEquals("15000", column(coffee, "sum"));
        assertEquals("450,00", text(s, R.id.fragment_search_results_TextView_expenses));

        select(s, 0, 1).performIdentifierAction(R.id.context_menu_operations_edit_comment, 0);
        // Comment editing takes exactly one operation; with two checked it only shows a toast.
        assertEquals("Выберите одну операцию, чтобы изменить комментарий", ShadowToast.getTextOfLatestToast());

        select(s, 1).performIdentifierAction(R.id.context_menu_operations_edit_comment, 0);
        Dialog comment = ShadowDialog.getLatestDialog();
        TextView field = (TextView) comment.findViewById(R.id.dialog_edit_operation_comment_EditText);
        assertEquals("утро", field.getText().toString());
        field.setText("вечер");
        click(comment, R.id.dialog_edit_operation_comment_button_ok);
        assertEquals("вечер", column(coffee, "comment"));

        // Deleting row 0 removes the lunch from the table, so column returns null, and the results
        // drop to one.
        select(s, 0).performIdentifierAction(R.id.context_menu_operations_delete, 0);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_delete_operations_Button_delete);
        assertNull(column(lunch, "name"));
        assertEquals("Найдено: 1", String.valueOf(s.getToolbar().getSubtitle()));
    }

    @Test
    public void searchStillRunsAfterTheScreenIsRecreated() {
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(20));
        addOp(0, "Кофе", 10000, System.currentTimeMillis(), w, 0, 0, "");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        controller.recreate();                            // as on rotation
        TestUtil.settle(50);
        // The recreated screen's FAB must still run the search.
        assertEquals("Найдено: 1", search(controller.get()));
    }

    @Test
    public void pickedEndDayIsIncludedInTheInterval() {
        long w = TestUtil.addSource("Карта", 0, 100000, midnight(20));
        // The operation lies one hour into the day two days ago, after that day's midnight.
        addOp(0, "Кофе", 10000, midnight(2) + 3600000, w, 0, 0, "");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestUtil.settle(50);
        click(s, R.id.fragment_search_clause_radioButton_date_interval);
        click(s, R.id.fragment_search_clause_Button_date_end);
        Dialog pick = ShadowDialog.getLatestDialog();
        MaterialCalendarView calendar = (MaterialCalendarView) pick.findViewById(R.id.dialog_date_picker_planning_MaterialCalendarView);
        // The end day is picked as that midnight, so the search finds the operation only if the
        // whole end day is included.
        calendar.setSelectedDate(new Date(midnight(2)));
        click(pick, R.id.dialog_date_picker_planning_Button_select);
        // The end button shows the picked day in the short date format.
        assertEquals("по " + Helper.DateF_Short.format(new Date(midnight(2))), text(s, R.id.fragment_search_clause_Button_date_end));
        assertEquals("Найдено: 1", search(s));

        click(s, R.id.fragment_search_clause_Button_date_end);  // opens on the picked day again
        calendar = (MaterialCalendarView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_date_picker_planning_MaterialCalendarView);
        // Reopening the picker must preselect the picked end day at its midnight.
        assertEquals(midnight(2), calendar.getSelectedDate().getDate().getTime());
    }
}
