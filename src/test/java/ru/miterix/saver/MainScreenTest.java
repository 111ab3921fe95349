package ru.miterix.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.miterix.saver.fragments.operations.FragmentNewOperation;

/** The main screen: its four tabs, day navigation and the history's edit actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void dayButtonsStepTheShownDayAndEveryTabFollows() {
        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        op(0, "Хлеб", day(-1) + 1000, 5000, wallet, 0, 0, "", 0);
        op(0, "Кофе", day(0) + 1000, 2000, wallet, 0, 0, "", 0);
        start();
        assertTrue(Math.abs(activity.getDate().getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(list("Кофе"), texts(history(), R.id.list_view_item_operation_name));
        assertEquals(list("930,00"), texts(sources(), R.id.list_view_item_source_cut_TextView_CURRENT_SUM));

        Date today = activity.getDate();
        activity.findViewById(R.id.fragment_history_ImageButton_previous).performClick();
        assertEquals(today.getTime() - 86400000L, activity.getDate().getTime(), 3600000L);   // one day (DST aside)
        TestUtil.settle(500);
        assertEquals(list("Хлеб"), texts(history(), R.id.list_view_item_operation_name));
        assertEquals(list("950,00"), texts(sources(), R.id.list_view_item_source_cut_TextView_CURRENT_SUM));
        View next = activity.findViewById(R.id.fragment_history_ImageButton_next);
        assertTrue(next.isEnabled() && next.getVisibility() == View.VISIBLE);    // back after the animation

        next.performClick();
        TestUtil.settle(500);
        assertEquals(today.getTime(), activity.getDate().getTime());
        assertEquals(list("Кофе"), texts(history(), R.id.list_view_item_operation_name));

        // FAB → new operation for the day shown; a saved operation brings the user back with RESULT_OK
        activity.findViewById(R.id.activity_main_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOperationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(today.getTime(), intent.getLongExtra("extra_date", 0));
        assertEquals(1, intent.getIntExtra(FragmentNewOperation.REAL_SOURCES, -1));
        op(0, "Чай", day(0) + 2000, 1000, wallet, 0, 0, "", 0);
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        TestUtil.settle(500);
        assertEquals(list("Чай", "Кофе"), texts(history(), R.id.list_view_item_operation_name));
        assertEquals(list("920,00"), texts(sources(), R.id.list_view_item_source_cut_TextView_CURRENT_SUM));
        assertTrue(next.isEnabled() && next.getVisibility() == View.VISIBLE);
    }

    @Test
    public void historyShowsTheDaysOperationsWithEconomyAndSaved() {
        period(day(-2), day(3));                                        // 5 days, today is day 3
        long wallet = TestUtil.addSource("Кошелёк", 0, 1000000, day(-10));
        long saver = TestUtil.addSource("Копилка", 1, 0, day(-10));
        long food = klass("Еда", 0);
        op(0, "Кофе", day(0) + 1000, 5000, wallet, 0, food, "с молоком", 0);
        op(1, "Зарплата", day(0) + 2000, 20000, 0, wallet, 0, "", 0);
        op(6, "virtual_add", day(0) + 3000, 30000, 0, saver, 0, "", 0);
        op(0, "Вчера", day(-1) + 1000, 1000, wallet, 0, 0, "", 0);
        start();
        TestUtil.settle(400);                                           // the counters run 1000 ms

        ListView history = history();
        assertEquals(3, history.getCount());
        assertEquals(list("", "Зарплата", "Кофе"), texts(history, R.id.list_view_item_operation_name));   // newest first
        assertEquals(list("+ 300,00", "+ 200,00", "- 50,00"), texts(history, R.id.list_view_item_operation_sum));
        assertEquals(list("В копилку: 'Копилка'", " Куда: 'Кошелёк'", "Откуда: 'Кошелёк'\nКатегория расходов: Еда"),
                texts(history, R.id.list_view_item_operation_details));
        // SSR = 10 000,00 / 5 = 2 000,00; the day's available money changes by -50 + 200 - 300
        assertEquals("+" + Helper.formatLongValue(185000), text(R.id.fragment_history_TextView_SE));
        assertEquals(Helper.formatLongValue(3 * 200000 - 15000 - 1000), text(R.id.fragment_history_TextView_Saved));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_history_TextView_Out_of_Period).getVisibility());

        // a tap shows the comment, a second tap hides it
        View row = history.getChildAt(2);
        View comment = row.findViewById(R.id.list_view_item_operation_comment);
        history.performItemClick(row, 2, history.getItemIdAtPosition(2));
        assertEquals(View.VISIBLE, comment.getVisibility());
        assertEquals("с молоком", ((TextView) comment).getText().toString());
        history.performItemClick(row, 2, history.getItemIdAtPosition(2));
        assertEquals(View.GONE, comment.getVisibility());
    }

    @Test
    public void editDialogRenamesRecategorisesResumsAndMovesAnOperation() {
        long a = TestUtil.addSource("A", 0, 100000, day(-10));
        long b = TestUtil.addSource("B", 0, 100000, day(-10));
        klass("Премия", 1);
        long food = klass("Еда", 0);
        long id = op(0, "Кофе", day(0) + 1000, 5000, a, 0, 0, "", 0);
        start();

        history().setItemChecked(0, true);
        cab(R.id.context_menu_operations_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.dialog_edit_operation_CheckBox_rename);
        ((EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText)).setText("Капучино");
        click(dialog, R.id.dialog_edit_operation_CheckBox_change_category);
        select(dialog, R.id.dialog_edit_operation_Spinner_category, food);
        click(dialog, R.id.dialog_edit_operation_CheckBox_change_sum);
        ((EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText_rub)).setText("12");
        ((EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText_kop)).setText("50");
        click(dialog, R.id.dialog_edit_operation_CheckBox_change_source);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_edit_operation_Spinner_from_source).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_edit_operation_Spinner_to_source).getVisibility());
        select(dialog, R.id.dialog_edit_operation_Spinner_from_source, b);
        click(dialog, R.id.dialog_edit_operation_Button_apply);

        assertEquals(list("Капучино", "" + food, "1250", "" + b, "0"),
                row("SELECT name, class, sum, from_source, to_source FROM OPERATIONS WHERE _id=" + id));
        assertFalse(dialog.isShowing());
        assertEquals(0, history().getCheckedItemCount());
        TestUtil.settle(500);
        assertEquals(list("- 12,50"), texts(history(), R.id.list_view_item_operation_sum));
        assertEquals(list("Капучино"), texts(history(), R.id.list_view_item_operation_name));
    }

    @Test
    public void editRefusesATransferIntoTheSameWallet() {
        long a = TestUtil.addSource("A", 0, 100000, day(-10));
        long b = TestUtil.addSource("B", 0, 100000, day(-10));
        long id = op(2, "transfer", day(0) + 1000, 3000, a, b, 0, "", 0);
        start();

        history().setItemChecked(0, true);
        cab(R.id.context_menu_operations_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.dialog_edit_operation_CheckBox_rename);
        ((EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText)).setText("X");
        click(dialog, R.id.dialog_edit_operation_CheckBox_change_source);     // both spinners start at the same wallet
        click(dialog, R.id.dialog_edit_operation_Button_apply);

        assertEquals(activity.getString(R.string.activity_new_operation_expenses_Toast_sameSources),
                ShadowToast.getTextOfLatestToast());
        assertEquals(list("transfer", "" + a, "" + b),
                row("SELECT name, from_source, to_source FROM OPERATIONS WHERE _id=" + id));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void deleteRemovesTheCheckedOperationsAndReopensTheirPlan() {
        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        long plan = plan("Кредит", 0, 10000, 1, 0, 0);
        long planned = op(3, "Кредит", day(0) + 1000, 10000, wallet, 0, 0, "", plan);
        TestUtil.db().execSQL("UPDATE PLANS SET operation_id=? WHERE _id=?", new Object[]{planned, plan});
        op(0, "Кофе", day(0) + 2000, 2000, wallet, 0, 0, "", 0);
        op(0, "Хлеб", day(-1) + 1000, 5000, wallet, 0, 0, "", 0);
        start();

        history().setItemChecked(0, true);
        history().setItemChecked(1, true);
        cab(R.id.context_menu_operations_delete);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_delete_operations_Button_delete);

        assertEquals(list("Хлеб"), column("SELECT name FROM OPERATIONS"));
        assertEquals(list("0", "0"), row("SELECT state, operation_id FROM PLANS WHERE _id=" + plan));
        TestUtil.settle(500);
        assertEquals(0, history().getCount());
        // the day is empty but OPERATIONS is not: the "no operations" text, not the help image
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_history_ListView_operations_emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_history_ListView_operations_helpEmptyView).getVisibility());
    }

    @Test
    public void commentOfOneOperationIsSetAndDeleted() {
        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        long id = op(0, "Кофе", day(0) + 2000, 2000, wallet, 0, 0, "старый", 0);
        op(0, "Чай", day(0) + 1000, 1000, wallet, 0, 0, "", 0);
        start();

        history().setItemChecked(0, true);
        cab(R.id.context_menu_operations_edit_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.dialog_edit_operation_comment_EditText);
        assertEquals("старый", field.getText().toString());
        field.setText("новый");
        click(dialog, R.id.dialog_edit_operation_comment_button_ok);
        assertEquals(list("новый"), row("SELECT comment FROM OPERATIONS WHERE _id=" + id));
        assertFalse(dialog.isShowing());

        cab(R.id.context_menu_operations_edit_comment);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.dialog_edit_operation_comment_button_delete);
        assertEquals(list(""), row("SELECT comment FROM OPERATIONS WHERE _id=" + id));

        // two rows checked: only a Toast
        history().setItemChecked(1, true);
        cab(R.id.context_menu_operations_edit_comment);
        assertEquals(activity.getString(R.string.toast_select_one_operation_to_edit_comments),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == dialog && !dialog.isShowing());
    }

    @Test
    public void walletsTabListsBalancesOfTheDayAndOpensStatistics() {
        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        long saver = TestUtil.addSource("Копилка", 1, 50000, day(-10));
        TestUtil.db().execSQL("UPDATE SOURCES SET aim_sum=200000 WHERE _id=" + saver);
        long old = TestUtil.addSource("Старый", 2, 0, day(-10));
        long hidden = TestUtil.addSource("Скрытый", 0, 0, day(-10));
        TestUtil.db().execSQL("UPDATE SOURCES SET visibility=1 WHERE _id=" + hidden);
        TestUtil.addSource("Будущий", 0, 0, day(1));
        op(0, "Кофе", day(0) + 1000, 30000, wallet, 0, 0, "", 0);
        op(0, "Долг", day(0) + 1000, 1000, old, 0, 0, "", 0);
        op(0, "Завтра", day(1) + 1000, 7000, wallet, 0, 0, "", 0);
        start();

        ListView list = sources();
        assertEquals(list("'Кошелёк'", "'Копилка'", "'Старый'"), texts(list, R.id.list_view_item_source_cut_TextView_NAME));
        assertEquals(list("700,00", "500,00", "-10,00"), texts(list, R.id.list_view_item_source_cut_TextView_CURRENT_SUM));
        assertEquals(activity.getResources().getColor(R.color.RED_800),
                ((TextView) list.getChildAt(2).findViewById(R.id.list_view_item_source_cut_TextView_CURRENT_SUM)).getCurrentTextColor());
        assertEquals("25%", ((TextView) list.getChildAt(1).findViewById(R.id.list_view_item_source_cut_TextView_Progress)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(saver, intent.getLongExtra("SOURCE_ID", 0));
    }

    @Test
    public void plansTabListsThePeriodsPendingPlansByDay() {
        period(day(-1), day(2));
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_plans_TextView_emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_plans_scrollView).getVisibility());

        plan("Аренда", 0, 300000, 0, day(0) + 36000000, 0);
        plan("Свет", 0, 5000, 0, day(1), 0);
        plan("Аванс", 1, 100000, 0, day(1) + 1000, 0);
        plan("Подарок", 0, 2000, 0, 0, 0);
        plan("Оплачен", 0, 9000, 1, 0, 7);
        plan("Далёкий", 0, 9000, 0, day(10), 0);
        comeBack();                                                     // NEW_DAY reloads the tab

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_plans_scrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_plans_TextView_emptyView).getVisibility());
        assertEquals(list(Helper.DateF_Long.format(new Date(day(0))), "Аренда", money(300000),
                        Helper.DateF_Long.format(new Date(day(1))), "Аванс", money(100000), "Свет", "50,00",
                        activity.getString(R.string.fragment_plans_TextView_date_indeterminate), "Подарок", "20,00"),
                texts(activity.findViewById(R.id.fragment_plans_LinearLayout), 0));
    }

    @Test
    public void detailsTabShowsTheDaysAndThePeriodsFigures() {
        period(day(-2), day(1));                                        // 3 days, today is the last
        long wallet = TestUtil.addSource("Кошелёк", 0, 900000, day(-10));
        long saver = TestUtil.addSource("Копилка", 1, 0, day(-10));
        TestUtil.addSource("Старый", 2, 50000, day(-10));
        plan("Аванс", 1, 60000, 0, 0, 0);
        plan("Аренда", 0, 60000, 0, 0, 0);
        op(0, "Кофе", day(0) + 1000, 5000, wallet, 0, 0, "", 0);
        op(1, "Зарплата", day(0) + 1000, 20000, 0, wallet, 0, "", 0);
        op(6, "virtual_add", day(0) + 1000, 30000, 0, saver, 0, "", 0);
        start();

        assertEquals(money(950000) + " \u2192 " + money(965000), text(R.id.fragment_details_TextView_all_money));
        assertEquals(money(900000) + " \u2192 " + money(915000), text(R.id.fragment_details_TextView_active_changes));
        assertEquals(money(0) + " \u2192 " + money(30000), text(R.id.fragment_details_TextView_virtual_changes));
        assertEquals(money(900000) + " \u2192 " + money(885000), text(R.id.fragment_details_TextView_available_changes));
        assertEquals(list("50,00", "200,00", "300,00", "0,00"), list(text(R.id.fragment_details_TextView_operations_expenses),
                text(R.id.fragment_details_TextView_operations_income), text(R.id.fragment_details_TextView_operations_virtual_add),
                text(R.id.fragment_details_TextView_operations_virtual_get)));
        // SSR = (9 000 + 600 - 600) / 3 = 3 000,00
        assertEquals(money(300000), text(R.id.fragment_details_TextView_SSR));
        assertEquals("+" + money(285000), text(R.id.fragment_details_TextView_SE));
        assertEquals(money(885000), text(R.id.fragment_details_TextView_Saved));
        assertEquals("-150,00", text(R.id.fragment_details_TextView_AVAILABLE_CHANGES));
        assertEquals("0", text(R.id.fragment_details_TextView_days_left));
        assertEquals("600,00", text(R.id.fragment_details_TextView_future_income));

        activity.findViewById(R.id.fragment_history_ImageButton_next).performClick();   // tomorrow: past the period
        TestUtil.settle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_details_TextView_SSR).getVisibility());
        assertEquals(money(965000) + " \u2192 " + money(965000), text(R.id.fragment_details_TextView_all_money));
        assertEquals("0,00", text(R.id.fragment_details_TextView_operations_expenses));
    }

    @Test
    public void historyHelpImageOnlyWhileThereAreNoOperations() {
        start();                                                        // no period, no operations
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_history_TextView_Out_of_Period).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_history_TextView_SE).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_history_ListView_operations_helpEmptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_history_ListView_operations_emptyView).getVisibility());

        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        op(0, "Хлеб", day(-1) + 1000, 5000, wallet, 0, 0, "", 0);
        comeBack();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_history_ListView_operations_helpEmptyView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_history_ListView_operations_emptyView).getVisibility());
    }

    @Test
    public void tabsFillTheirNewViewsWhenThePagerRebuildsThem() {
        period(day(-1), day(2));
        long wallet = TestUtil.addSource("Кошелёк", 0, 100000, day(-10));
        op(0, "Кофе", day(0) + 1000, 5000, wallet, 0, 0, "", 0);
        plan("Аренда", 0, 300000, 0, day(0) + 36000000, 0);
        start();
        // the pager's default limit: pages two tabs away lose their views and get new ones on return
        ((ViewPager) activity.findViewById(R.id.activity_main_container)).setOffscreenPageLimit(1);

        for (int i = 1; i <= 3; i++) tab(i);                            // Plans and Details are rebuilt
        assertEquals(list(Helper.DateF_Long.format(new Date(day(0))), "Аренда", money(300000)),
                texts(activity.findViewById(R.id.fragment_plans_LinearLayout), 0));
        assertEquals(money(100000) + " \u2192 " + money(95000), text(R.id.fragment_details_TextView_all_money));
        for (int i = 2; i >= 0; i--) tab(i);                            // Sources and History are rebuilt
        assertEquals(list("950,00"), texts(sources(), R.id.list_view_item_source_cut_TextView_CURRENT_SUM));
        assertEquals(list("Кофе"), texts(history(), R.id.list_view_item_operation_name));
    }

    // ------------------------------------------------------------------ helpers

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestUtil.settle(500);
    }

    /** Back from another screen: MainActivity fires NEW_DAY once. */
    private void comeBack() {
        controller.pause().stop().restart().resume();
        TestUtil.settle(500);
    }

    /** A tap on the tab. */
    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.activity_main_tabs)).getTabAt(position).select();
        TestUtil.settle(500);
    }

    private ListView history() {
        return (ListView) activity.findViewById(R.id.fragment_history_ListView_operations);
    }

    private ListView sources() {
        return (ListView) activity.findViewById(R.id.fragment_sources_ListView_sources);
    }

    /** Picks a history CAB item as a tap in the action mode started by setItemChecked would. */
    private void cab(int itemId) {
        ActionMode mode = ReflectionHelpers.getField(history(), "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }

    private static void click(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
    }

    private static void select(Dialog dialog, int spinnerId, long itemId) {
        Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemIdAtPosition(i) == itemId)
                spinner.setSelection(i);
        assertEquals(itemId, spinner.getSelectedItemId());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Texts of the TextViews with the id (0 = all) under root, depth first. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<String>();
        if (root instanceof TextView && (id == 0 || root.getId() == id))
            out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    private static List<String> list(String... items) {
        List<String> out = new ArrayList<String>();
        for (String item : items)
            out.add(item);
        return out;
    }

    private static String money(long kopecks) {
        return Helper.formatLongValue(kopecks);
    }

    /** Local midnight, offset days from today. */
    private static long day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis();
    }

    private static void period(long start, long end) {
        RuntimeEnvironment.getApplication().getSharedPreferences("planning_preferences", 0).edit()
                .putLong("PREFERENCES_START_DATE", start).putLong("PREFERENCES_END_DATE", end).commit();
    }

    private static long op(int category, String name, long date, long sum, long from, long to, long cls, String comment,
                           long planId) {
        ContentValues v = new ContentValues();
        v.put("category", category);
        v.put("name", name);
        v.put("date", date);
        v.put("adding_date", -date);
        v.put("sum", sum);
        v.put("from_source", from);
        v.put("to_source", to);
        v.put("class", cls);
        v.put("comment", comment);
        v.put("plan_id", planId);
        return TestUtil.db().insert("OPERATIONS", null, v);
    }

    private static long klass(String name, int category) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("category", category);
        return TestUtil.db().insert("CLASSES", null, v);
    }

    private static long plan(String name, int category, long sum, int state, long planningDate, long operationId) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("category", category);
        v.put("sum", sum);
        v.put("state", state);
        v.put("planning_date", planningDate);
        v.put("operation_id", operationId);
        return TestUtil.db().insert("PLANS", null, v);
    }

    private static List<String> row(String sql) {
        Cursor c = TestUtil.db().rawQuery(sql, null);
        try {
            assertTrue(c.moveToFirst());
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < c.getColumnCount(); i++)
                out.add(c.getString(i));
            return out;
        } finally {
            c.close();
        }
    }

    private static List<String> column(String sql) {
        Cursor c = TestUtil.db().rawQuery(sql, null);
        try {
            List<String> out = new ArrayList<String>();
            while (c.moveToNext())
                out.add(c.getString(0));
            return out;
        } finally {
            c.close();
        }
    }
}
