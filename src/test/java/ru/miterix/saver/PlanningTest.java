/*
 * Robolectric tests for the planning screen and its daily-allowance sum, the planned income and
 * expense lists, the new-plan form and the categories screen, including the gate that opens
 * category statistics. Each test first seeds the shared test database through TestUtil.db() and
 * the "planning_preferences" file, and only then starts the activity, because the screens read
 * that state when they start. Later changes are made visible by pause().resume() or by opening a
 * new activity. The tests drive real clicks, dialogs and list action modes, then read back view
 * text and rows in the database. All sums are whole kopecks and are shown with a comma, so 3000
 * reads "30,00".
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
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

import java.util.Calendar;

import ru.miterix.saver.fragments.categories.Fragment_CategoriesExpenses;
import ru.miterix.saver.fragments.categories.Fragment_CategoriesIncome;

/** Planning period, daily allowance, plans and categories (with the statistics' and search's category gate). */
@RunWith(RobolectricTestRunner.class)
public class PlanningTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); periods are built as a midnight plus n × DAY.
     */
    private static final long DAY = 86400000L;

    // ------------------------------------------------------------------ planning screen

    @Test
    public void menuOpensPlanningAndThePickedDaysBecomeThePeriod() {
        // The intent comes from the main menu, so this also checks that the menu item targets
        // PlanningActivity; with no stored period the start button reads "Не задано".
        PlanningActivity planning = start(PlanningActivity.class, fromMainMenu(R.id.menu_activity_main_planning));
        assertEquals("Не задано", text(planning, R.id.activity_planning_Button_start));

        // Each pick opens the date dialog, sets the day and presses select; the helper asserts
        // that the dialog then closes.
        pickPlanningDay(planning, R.id.activity_planning_Button_start, 2024, Calendar.JUNE, 1);
        pickPlanningDay(planning, R.id.activity_planning_Button_end, 2024, Calendar.JUNE, 11);

        // The stored value is the local midnight of the picked day, and -1 only marks a missing
        // key; so the activity stores the start of the day, not the moment of the click.
        assertEquals(midnight(2024, Calendar.JUNE, 1), planning().getLong(PlanningActivity.PREFERENCES_START_DATE, -1));
        assertEquals(midnight(2024, Calendar.JUNE, 11), planning().getLong(PlanningActivity.PREFERENCES_END_DATE, -1));
        // The buttons show the stored days as day.month.two-digit year.
        assertEquals("01.06.24", text(planning, R.id.activity_planning_Button_start));
        assertEquals("11.06.24", text(planning, R.id.activity_planning_Button_end));
        // 1 June to 11 June is 10 days; with no sources and no plans the allowance works out to
        // 0,00.
        assertTrue(text(planning, R.id.activity_planning_TextView_CHECK).contains("/10 = 0,00"));
        // A valid period with a zero result is not an error, so the error line stays hidden.
        assertEquals(View.GONE, planning.findViewById(R.id.activity_planning_TextView_error).getVisibility());
    }

    @Test
    public void overviewShowsPlansSavedAndTheDailyAllowanceWithItsExplanation() {
        long start = today();
        // A ten-day period that starts today at midnight.
        period(start, start + 10 * DAY);
        // Both sources are dated a day before the period; the explanation below expects the
        // activity to count them as a starting amount of 80,00.
        TestUtil.addSource("Карта", 0, 10000, start - DAY);
        TestUtil.addSource("Копилка", 1, 2000, start - DAY);
        // 3000 kopecks is the 30,00 of planned income.
        plan(1, "Зарплата", 3000, 0);
        plan(0, "Врач", 1000, start + 2 * DAY);
        plan(0, "Потом", 50000, start + 20 * DAY);                      // dated after the period: left out
        // Спорт is paid inside the period, yet it still counts toward planned expenses: 14,00 =
        // Врач 10,00 + Спорт 4,00.
        long gym = plan(0, "Спорт", 400, 0);
        long paid = operation(3, 400, start + DAY, gym);
        link(gym, paid);
        // 1000 kopecks becomes the 10,00 in the "saved" field and is subtracted from the
        // allowance.
        planning().edit().putLong(PlanningActivity.PREFERENCES_SAVED, 1000).commit();

        PlanningActivity planning = start(PlanningActivity.class, null);
        assertEquals("30,00", text(planning, R.id.activity_planning_TextView_planned_income));
        assertEquals("14,00", text(planning, R.id.activity_planning_TextView_planned_expenses));
        assertEquals("10,00", text(planning, R.id.activity_planning_TextView_saved));
        // (80 + 30 - 14 - 10) / 10 = 8,60 a day
        assertEquals("8,60", text(planning, R.id.activity_planning_TextView_SSR));
        // A non-negative allowance is shown in green; the error test expects red.
        assertEquals(color(R.color.GREEN_800), ((TextView) planning.findViewById(R.id.activity_planning_TextView_SSR)).getCurrentTextColor());
        String check = text(planning, R.id.activity_planning_TextView_CHECK);
        // Only plans inside the period are listed in the explanation, each with its sum; Потом, at
        // 500,00 and dated after the end, is absent.
        assertTrue(check, check.contains("\t- Врач (10,00);\n\t- Спорт (4,00)."));
        assertFalse(check, check.contains("Потом"));
        assertTrue(check, check.contains("Решено сберечь: 10,00."));
        assertTrue(check, check.contains("(80,00 + 30,00 - 14,00 - 10,00)/10 = 8,60"));
        // The day count in the text is declined by number: "10 дней" here, "21 день" in the next
        // test.
        assertTrue(check, check.contains("10 дней"));
    }

    @Test
    public void savedSumIsSetInItsDialogAndTheExplanationFollowsAdvancedMode() {
        long start = today();
        period(start, start + 21 * DAY);
        // A plain controller without the advanced flag: the saved row is hidden, and the
        // explanation leaves out the saved sum.
        ActivityController<PlanningActivity> basic = Robolectric.buildActivity(PlanningActivity.class).setup();
        assertEquals(View.GONE, basic.get().findViewById(R.id.activity_planning_LinearLayout_saved).getVisibility());
        assertFalse(text(basic.get(), R.id.activity_planning_TextView_CHECK).contains("Решено сберечь"));
        assertTrue(text(basic.get(), R.id.activity_planning_TextView_CHECK).contains("21 день"));

        // The flag is read from the default preferences when the activity starts, so a new
        // activity is started after committing it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ADVANCED_USER", true).commit();
        PlanningActivity planning = start(PlanningActivity.class, null);
        assertEquals(View.VISIBLE, planning.findViewById(R.id.activity_planning_LinearLayout_saved).getVisibility());
        assertTrue(text(planning, R.id.activity_planning_TextView_CHECK).contains("Решено сберечь: 0,00."));

        // The dialog splits roubles and kopecks: 12 and 50 give 12 × 100 + 50 = 1250 kopecks in
        // PREFERENCES_SAVED.
        planning.findViewById(R.id.activity_planning_Button_saved).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.dialog_change_saved_EditText_rub, "12");
        type(dialog, R.id.dialog_change_saved_EditText_kop, "50");
        dialog.findViewById(R.id.dialog_change_saved_button_save).performClick();

        // Saving closes the dialog and refreshes both the field and the explanation without
        // restarting the activity.
        assertFalse(dialog.isShowing());
        assertEquals(1250, planning().getLong(PlanningActivity.PREFERENCES_SAVED, -1));
        assertEquals("12,50", text(planning, R.id.activity_planning_TextView_saved));
        assertTrue(text(planning, R.id.activity_planning_TextView_CHECK).contains("Решено сберечь: 12,50."));
    }

    @Test
    public void planningErrorsShowOneAtATimeInRed() {
        ActivityController<PlanningActivity> controller = Robolectric.buildActivity(PlanningActivity.class).setup();
        // With no stored period the length is zero, and that message is shown.
        assertError(controller.get(), R.string.activity_planning_error_zero_length);          // no period yet

        long start = today();
        // The end lies three days before the start, which gives the negative-length message once
        // pause().resume() makes the activity read the preferences again.
        period(start, start - 3 * DAY);
        assertError(controller.pause().resume().get(), R.string.activity_planning_error_negative_length);

        period(start, start + 5 * DAY);
        // With this pair of sources the test expects the negative-start message rather than any
        // later one.
        TestUtil.addSource("Карта", 0, 1000, start - DAY);
        long saver = TestUtil.addSource("Копилка", 1, 3000, start - DAY);
        assertError(controller.pause().resume().get(), R.string.activity_planning_error_negative_start);

        // Removing the second source clears the negative-start case, so the check moves on to the
        // allowance itself.
        TestUtil.db().delete("SOURCES", "_id=?", new String[]{String.valueOf(saver)});
        plan(0, "Ремонт", 2000, 0);
        assertError(controller.pause().resume().get(), R.string.activity_planning_error_negative_SSR);
        // The allowance stays on screen as a negative figure; -2,00 matches (10,00 - 20,00)/5 for
        // the remaining source and the undated 20,00 plan over five days.
        assertEquals("-2,00", text(controller.get(), R.id.activity_planning_TextView_SSR));
    }

    @Test
    public void planningClosesTheConnectionOfEachEarlierRefresh() {
        ActivityController<PlanningActivity> controller = Robolectric.buildActivity(PlanningActivity.class).setup();
        // DB is the activity's open connection; picking a day refreshes the screen, which replaces
        // it.
        SQLiteDatabase first = controller.get().DB;
        pickPlanningDay(controller.get(), R.id.activity_planning_Button_start, 2024, Calendar.JUNE, 1);
        // The connection from the earlier refresh must be closed once the new one is in use.
        assertFalse(first.isOpen());
        SQLiteDatabase last = controller.get().DB;
        assertTrue(last.isOpen());
        controller.pause().stop().destroy();
        // Destroying the activity closes the last connection too.
        assertFalse(last.isOpen());
    }

    // ------------------------------------------------------------------ plans

    @Test
    public void plannedListsShowEachPlanWithItsState() {
        long start = today();
        period(start, start + 10 * DAY);
        plan(0, "Аренда", 5000, 0);
        // A dated plan shows its date in the details line; an undated one says no date is set.
        long doctor = start + 2 * DAY;
        plan(0, "Врач", 3000, doctor);
        long cinema = plan(0, "Кино", 2000, 0);
        // Кино is linked to an expense of 21,00, so its row shows the actual amount and date and
        // counts as done.
        link(cinema, operation(3, 2100, start + DAY, cinema));
        long gone = plan(0, "Старый", 1000, 0);
        // Operation 999 does not exist, so the link dangles.
        link(gone, 999);
        plan(1, "Зарплата", 7000, 0);

        PlanningActivity planning = start(PlanningActivity.class, null);
        planning.findViewById(R.id.activity_planning_Button_planned_expenses).performClick();
        PlannedExpensesActivity expenses = start(PlannedExpensesActivity.class, shadowOf(planning).getNextStartedActivity());
        // The subtitle joins the period's start and end in the short date format.
        assertEquals(" c " + Helper.DateF_Short.format(start) + " до " + Helper.DateF_Short.format(start + 10 * DAY),
                expenses.getSupportActionBar().getSubtitle());
        ListView list = plans(expenses);
        assertEquals(4, list.getCount());
        assertRow(list, 0, "Аренда", "50,00", "Ожидается расход (дата не задана)", "План ожидает выполнения");
        assertRow(list, 1, "Врач", "30,00", "Запланировано на " + Helper.DateF_Long.format(doctor), "План ожидает выполнения");
        assertRow(list, 2, "Кино", "20,00", "Фактически потрачено: 21,00\n" + Helper.DateF_Long.format(start + DAY),
                "План выполнен в текущем периоде");
        assertRow(list, 3, "Старый", "10,00", "Ожидается расход (дата не задана)", "План ожидает выполнения");
        // Showing the list resets the dangling operation_id to 0, and the row reads as still
        // pending.
        assertEquals(0, longOf("SELECT operation_id FROM PLANS WHERE _id=?", gone));   // dangling link cleared

        planning.findViewById(R.id.activity_planning_Button_planned_income).performClick();
        PlannedIncomeActivity income = start(PlannedIncomeActivity.class, shadowOf(planning).getNextStartedActivity());
        // Only the income plan (category 1) appears on the income screen.
        ListView incomeList = plans(income);
        assertEquals(1, incomeList.getCount());
        assertRow(incomeList, 0, "Зарплата", "70,00", "Ожидается поступление (дата не задана)", "План ожидает выполнения");
    }

    @Test
    public void newPlanIsAddedWithOrWithoutADate() {
        PlannedExpensesActivity expenses = start(PlannedExpensesActivity.class, null);
        expenses.findViewById(R.id.activity_planned_expenses_fab).performClick();
        NewPlanActivity form = start(NewPlanActivity.class, shadowOf(expenses).getNextStartedActivity());

        type(form, R.id.activity_new_plan_EditText_sum_rub, "150");
        // Saving without a name shows a toast, writes no row and keeps the form open.
        form.findViewById(R.id.activity_new_plan_fab).performClick();
        assertEquals("Введите название", ShadowToast.getTextOfLatestToast());
        assertEquals(0, longOf("SELECT COUNT(*) FROM PLANS"));
        assertFalse(form.isFinishing());

        type(form, R.id.activity_new_plan_EditText_name, "Отпуск");
        // A kopeck field of "5" is read as 5 kopecks: 150 × 100 + 5 = 15005.
        type(form, R.id.activity_new_plan_EditText_sum_kop, "5");
        form.findViewById(R.id.activity_new_plan_fab).performClick();
        assertTrue(form.isFinishing());
        // A new expense plan has category 0, state 0, no date (0) and no linked operation.
        assertEquals("Отпуск|0|15005|0|0|0", planRow("Отпуск"));

        PlannedIncomeActivity income = start(PlannedIncomeActivity.class, null);
        income.findViewById(R.id.activity_planned_income_fab).performClick();
        form = start(NewPlanActivity.class, shadowOf(income).getNextStartedActivity());
        type(form, R.id.activity_new_plan_EditText_name, "Премия");
        type(form, R.id.activity_new_plan_EditText_sum_rub, "300");
        form.findViewById(R.id.activity_new_plan_Button_date).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker_material_plans_datePicker)).updateDate(2024, Calendar.MAY, 20);
        dialog.findViewById(R.id.dialog_date_picker_material_plans_Button_select).performClick();
        // After selecting, the date button shows the long form of the day.
        assertEquals("20 мая 2024", text(form, R.id.activity_new_plan_Button_date));
        form.findViewById(R.id.activity_new_plan_fab).performClick();
        // The stored date may carry a time of day, so only its calendar day is compared.
        long date = longOf("SELECT planning_date FROM PLANS WHERE name=?", "Премия");
        assertEquals(midnight(2024, Calendar.MAY, 20), startOfDay(date));
        // Income plans are saved with category 1; 300 roubles gives 30000.
        assertEquals("Премия|1|30000|0|" + date + "|0", planRow("Премия"));
    }

    @Test
    public void plansAreDeletedOrUnlinkedFromTheirOperations() {
        long start = today();
        period(start, start + 10 * DAY);
        long rent = plan(0, "Аренда", 5000, 0);
        // The expense operation is created with plan_id set to rent, and link() sets the reverse
        // side.
        long rentPaid = operation(3, 5000, start, rent);
        link(rent, rentPaid);
        long keep = plan(0, "Врач", 3000, 0);
        long salary = plan(1, "Зарплата", 9000, 0);
        long salaryGot = operation(4, 9000, start, salary);
        link(salary, salaryGot);

        PlannedExpensesActivity expenses = start(PlannedExpensesActivity.class, null);
        // Position 1 is Аренда here, the only row the assertions below show as removed.
        Dialog dialog = cab(plans(expenses), R.id.context_menu_plans_delete, 1);
        dialog.findViewById(R.id.dialog_delete_plans_Button_delete).performClick();
        assertEquals(0, longOf("SELECT COUNT(*) FROM PLANS WHERE _id=?", rent));
        assertEquals(1, longOf("SELECT COUNT(*) FROM PLANS WHERE _id=?", keep));
        // Deleting the plan keeps its operation but clears plan_id, and the type code changes from
        // 3 to 0.
        assertEquals("0|0", operationRow(rentPaid));
        // The list refreshes to the single remaining plan.
        assertEquals(1, plans(expenses).getCount());

        PlannedIncomeActivity income = start(PlannedIncomeActivity.class, null);
        dialog = cab(plans(income), R.id.context_menu_plans_delete, 0);
        // This button keeps the plan but clears its link: state and operation_id go back to 0.
        dialog.findViewById(R.id.dialog_delete_plans_Button_removeConnections).performClick();
        assertEquals("Зарплата|1|9000|0|0|0", planRow("Зарплата"));
        // The income operation stays and its type code changes from 4 to 1, with plan_id 0.
        assertEquals("1|0", operationRow(salaryGot));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkedPlansGetANewSumAndName() {
        plan(0, "Аренда", 5000, 0);
        plan(0, "Врач", 3000, 0);
        plan(0, "Кино", 1000, 0);

        PlannedExpensesActivity expenses = start(PlannedExpensesActivity.class, null);
        Dialog dialog = cab(plans(expenses), R.id.context_menu_plans_edit, 0, 1);
        // The sum fields stay hidden until the change-sum box is ticked.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_edit_plans_EditText_rub).getVisibility());
        dialog.findViewById(R.id.dialog_edit_plans_CheckBox_change_sum).performClick();
        dialog.findViewById(R.id.dialog_edit_plans_CheckBox_rename).performClick();
        type(dialog, R.id.dialog_edit_plans_EditText_rub, "7");
        // 7 roubles and "05" kopecks give 705.
        type(dialog, R.id.dialog_edit_plans_EditText_kop, "05");
        type(dialog, R.id.dialog_edit_plans_EditText_rename, "Разное");
        dialog.findViewById(R.id.dialog_edit_plans_Button_apply).performClick();

        // Only the two checked plans change, and both get the new name and sum.
        assertEquals(2, longOf("SELECT COUNT(*) FROM PLANS WHERE name='Разное' AND sum=705"));
        assertEquals("Кино|0|1000|0|0|0", planRow("Кино"));
        // The list re-reads the plans after the dialog applies them.
        assertEquals("Разное", rowText(plans(expenses), 1, R.id.list_view_item_income_plan_name));
    }

    @Test
    public void checkedPlansGetADateOrLoseIt() {
        long rent = plan(0, "Аренда", 5000, 0);
        long doctor = plan(0, "Врач", 3000, 0);

        PlannedExpensesActivity expenses = start(PlannedExpensesActivity.class, null);
        Dialog dialog = cab(plans(expenses), R.id.context_menu_plans_date, 0, 1);
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker_material_plans_datePicker)).updateDate(2024, Calendar.JULY, 15);
        dialog.findViewById(R.id.dialog_date_picker_material_plans_Button_select).performClick();
        // The stored dates may have a time part, so they are compared as calendar days.
        assertEquals(midnight(2024, Calendar.JULY, 15), startOfDay(longOf("SELECT planning_date FROM PLANS WHERE _id=?", rent)));
        assertEquals(midnight(2024, Calendar.JULY, 15), startOfDay(longOf("SELECT planning_date FROM PLANS WHERE _id=?", doctor)));

        dialog = cab(plans(expenses), R.id.context_menu_plans_date, 1);
        // Reset sets the date of the checked plan (Врач at position 1) back to 0 and leaves the
        // other date alone.
        dialog.findViewById(R.id.dialog_date_picker_material_plans_Button_reset).performClick();
        assertEquals(0, longOf("SELECT planning_date FROM PLANS WHERE _id=?", doctor));
        assertTrue(longOf("SELECT planning_date FROM PLANS WHERE _id=?", rent) != 0);
    }

    // ------------------------------------------------------------------ categories

    @Test
    public void menuOpensCategoriesAndNewOnesGoToTheShownTab() {
        CategoriesActivity categories = start(CategoriesActivity.class, fromMainMenu(R.id.menu_activity_main_categories));
        // The first tab is expenses, so the dialog title is for an expense category.
        categories.findViewById(R.id.activity_categories_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Новая категория расходов", text(dialog.findViewById(R.id.dialog_new_category_title)));
        dialog.findViewById(R.id.dialog_new_category_button_save).performClick();
        // An empty name gives a toast and leaves the dialog open, with nothing saved.
        assertEquals("Введите название категории", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, longOf("SELECT COUNT(*) FROM CLASSES"));

        type(dialog, R.id.dialog_new_category_EditText_name, "Еда");
        dialog.findViewById(R.id.dialog_new_category_button_save).performClick();
        assertFalse(dialog.isShowing());
        // Categories made from the expense tab get kind 0.
        assertEquals(0, longOf("SELECT category FROM CLASSES WHERE name=?", "Еда"));
        // The fragment list refreshes through posted work, so the looper is run before reading it.
        idle();
        assertEquals("Еда", rowText(categoryList(categories, Fragment_CategoriesExpenses.class), 0, R.id.list_view_item_category_name));

        ((ViewPager) categories.findViewById(R.id.activity_categories_container)).setCurrentItem(1);
        categories.findViewById(R.id.activity_categories_fab).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Новая категория доходов", text(dialog.findViewById(R.id.dialog_new_category_title)));
        type(dialog, R.id.dialog_new_category_EditText_name, "Зарплата");
        dialog.findViewById(R.id.dialog_new_category_button_save).performClick();
        // Categories made from the income tab get kind 1.
        assertEquals(1, longOf("SELECT category FROM CLASSES WHERE name=?", "Зарплата"));
        idle();
        assertEquals("Зарплата", rowText(categoryList(categories, Fragment_CategoriesIncome.class), 0, R.id.list_view_item_category_name));
    }

    @Test
    public void checkedCategoriesAreRenamed() {
        long car = category(0, "Авто");
        long food = category(0, "Еда");
        category(0, "Кафе");

        CategoriesActivity categories = start(CategoriesActivity.class, null);
        ListView list = categoryList(categories, Fragment_CategoriesExpenses.class);
        // Авто and Еда are rows 0 and 1 in the sorted list; both are checked and renamed together.
        Dialog dialog = cab(list, R.id.context_menu_categories_edit, 0, 1);
        type(dialog, R.id.dialog_edit_categories_EditText_rename, "Транспорт");
        dialog.findViewById(R.id.dialog_edit_categories_Button_apply).performClick();

        // Both checked rows get the same new name, so duplicate names are allowed.
        assertEquals("Транспорт", stringOf("SELECT name FROM CLASSES WHERE _id=?", car));
        assertEquals("Транспорт", stringOf("SELECT name FROM CLASSES WHERE _id=?", food));
        assertEquals("Кафе", rowText(list, 0, R.id.list_view_item_category_name));    // re-sorted by name
    }

    @Test
    public void deletedCategoryLeavesItsOperationsAndTemplatesWithoutCategory() {
        long rent = category(1, "Аренда");
        long salary = category(1, "Зарплата");
        long op = operation(1, 500, System.currentTimeMillis(), 0);
        // The operation is tied to the Зарплата category through its class column.
        TestUtil.db().execSQL("UPDATE OPERATIONS SET class=? WHERE _id=?", new Object[]{salary, op});
        // A template is tied to the same category through its own class column.
        long template = insert("TEMPLATES", "category", 1, "name", "Аванс", "class", salary);

        CategoriesActivity categories = start(CategoriesActivity.class, null);
        ((ViewPager) categories.findViewById(R.id.activity_categories_container)).setCurrentItem(1);
        idle();
        ListView list = categoryList(categories, Fragment_CategoriesIncome.class);
        // Sorted by name, Аренда comes before Зарплата, so position 1 is Зарплата.
        Dialog dialog = cab(list, R.id.context_menu_categories_delete, 1);
        dialog.findViewById(R.id.dialog_delete_categories_Button_delete).performClick();

        assertEquals(0, longOf("SELECT COUNT(*) FROM CLASSES WHERE _id=?", salary));
        assertEquals(1, longOf("SELECT COUNT(*) FROM CLASSES WHERE _id=?", rent));
        // Deleting a category keeps its operations and templates but sets their class to 0.
        assertEquals(0, longOf("SELECT class FROM OPERATIONS WHERE _id=?", op));
        assertEquals(0, longOf("SELECT class FROM TEMPLATES WHERE _id=?", template));
        assertEquals(1, list.getCount());
    }

    @Test
    public void categoryStatisticsOpenOnlyInTheTrialOrFullVersion() {
        long food = category(0, "Еда");
        long salary = category(1, "Зарплата");
        CategoriesActivity categories = start(CategoriesActivity.class, null);
        ListView expenses = categoryList(categories, Fragment_CategoriesExpenses.class);

        // Robolectric's firstInstallTime starts at 0, far in the past.
        tap(expenses, 0);                                                    // firstInstallTime 0: trial over
        assertEquals("Просмотр статистики недоступен в базовой версии.", ShadowToast.getTextOfLatestToast());
        // When the gate refuses, no activity is started.
        assertNull(shadowOf(categories).getNextStartedActivity());

        // Thirteen days after install the statistics open, carrying the tapped category's id and
        // kind.
        installedDaysAgo(categories, 13);
        tap(expenses, 0);
        assertStats(shadowOf(categories).getNextStartedActivity(), food, 0);

        ((ViewPager) categories.findViewById(R.id.activity_categories_container)).setCurrentItem(1);
        idle();
        tap(categoryList(categories, Fragment_CategoriesIncome.class), 0);
        // The income tab sends kind 1 with the income category's id.
        assertStats(shadowOf(categories).getNextStartedActivity(), salary, 1);

        installedDaysAgo(categories, 15);
        // At 15 days the full-version flag is also set, and with it the statistics open.
        PreferenceManager.getDefaultSharedPreferences(categories).edit().putBoolean("PREFERENCES_IS_FULL_VERSION", true).commit();
        tap(expenses, 0);
        assertStats(shadowOf(categories).getNextStartedActivity(), food, 0);
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity up to visible; idle then runs work it posted, such as filling
        // lists.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent fromMainMenu(int itemId) {
        // Only the intent the menu click would start is returned; that activity is not launched
        // here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle() {
        // Runs every task queued on the main looper so that posted UI updates take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences planning() {
        // The same preferences file that PlanningActivity reads; 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("planning_preferences", 0);
    }

    private static void period(long start, long end) {
        // commit() writes synchronously, so an activity started right after sees both dates.
        planning().edit().putLong(PlanningActivity.PREFERENCES_START_DATE, start)
                .putLong(PlanningActivity.PREFERENCES_END_DATE, end).commit();
    }

    /**
     * clear() zeroes every field, including the time, so the result is local midnight; month is
     * the 0-based Calendar constant.
     */
    private static long midnight(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    /**
     * Drops the time of day in the default zone: 20 May 2024 at 14:30 becomes 20 May 2024 at
     * 00:00.
     */
    private static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return midnight(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static long today() {
        return startOfDay(System.currentTimeMillis());
    }

    /**
     * pairs alternate column name and value, and every value is stored as its string form. An odd
     * count throws ArrayIndexOutOfBoundsException. The result is the new row id, or -1 if the
     * insert fails.
     */
    private static long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return TestUtil.db().insert(table, null, values);
    }

    private static long plan(int category, String name, long sum, long date) {
        // A new plan starts as not done (state 0) with no operation; a date of 0 means undated.
        return insert("PLANS", "category", category, "name", name, "sum", sum, "state", 0, "planning_date", date,
                "operation_id", 0);
    }

    private static void link(long planId, long operationId) {
        // Marks the plan done and stores the operation id without checking that the operation
        // exists.
        TestUtil.db().execSQL("UPDATE PLANS SET operation_id=?, state=1 WHERE _id=?", new Object[]{operationId, planId});
    }

    /** An operation of the given type code, from/to source 0 (no wallet needed for these jobs). */
    private static long operation(int category, long sum, long date, long planId) {
        // The type code goes in the category column; class 0 leaves the operation without a
        // category, and plan_id links it back to a plan.
        return insert("OPERATIONS", "category", category, "name", "", "date", date, "adding_date", -date, "sum", sum,
                "from_source", 0, "to_source", 0, "class", 0, "comment", "", "plan_id", planId);
    }

    private static long category(int kind, String name) {
        // Kind 0 puts the category on the expense tab and kind 1 on the income tab.
        return insert("CLASSES", "category", kind, "name", name);
    }

    private static long longOf(String sql, Object... args) {
        // A NULL column comes back as null from the cursor, and parsing it throws
        // NumberFormatException.
        return Long.parseLong(stringOf(sql, args));
    }

    private static String stringOf(String sql, Object... args) {
        // Arguments are turned into strings because rawQuery takes only string selection
        // arguments.
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++)
            strings[i] = String.valueOf(args[i]);
        Cursor c = TestUtil.db().rawQuery(sql, strings);
        try {
            // Fails the test with the SQL as its message if no row matches, and otherwise returns
            // the first column of the first row.
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        } finally {
            // The cursor is closed even when the assertion fails.
            c.close();
        }
    }

    /** "name|category|sum|state|planning_date|operation_id" */
    private static String planRow(String name) {
        // Concatenating the columns in SQL lets a whole row be compared as one string.
        return stringOf("SELECT name||'|'||category||'|'||sum||'|'||state||'|'||planning_date||'|'||operation_id"
                + " FROM PLANS WHERE name=?", name);
    }

    /** "category|plan_id" */
    private static String operationRow(long id) {
        return stringOf("SELECT category||'|'||plan_id FROM OPERATIONS WHERE _id=?", id);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Works for buttons as well, since Button extends TextView.
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private static int color(int id) {
        // Resolves the colour from the app's resources for comparison with getCurrentTextColor().
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static void pickPlanningDay(PlanningActivity planning, int button, int year, int month, int day) {
        planning.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker_material_planning_datePicker)).updateDate(year, month, day);
        dialog.findViewById(R.id.dialog_date_picker_material_planning_Button_select).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void assertError(PlanningActivity planning, int message) {
        TextView error = (TextView) planning.findViewById(R.id.activity_planning_TextView_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(planning.getString(message), error.getText().toString());
        assertEquals(color(R.color.RED_800), ((TextView) planning.findViewById(R.id.activity_planning_TextView_SSR)).getCurrentTextColor());
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
        // current data even without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(View list, int position, int id) {
        return text(row((ListView) list, position).findViewById(id));
    }

    private static void assertRow(ListView list, int position, String name, String sum, String details, String hint) {
        View row = row(list, position);
        assertEquals(name, text(row.findViewById(R.id.list_view_item_income_plan_name)));
        assertEquals(sum, text(row.findViewById(R.id.list_view_item_income_plan_sum)));
        assertEquals(details, text(row.findViewById(R.id.list_view_item_income_plan_details)));
        assertEquals(hint, text(row.findViewById(R.id.list_view_item_income_plan_hint)));
    }

    /** Checks the rows (which opens the list's action mode), picks the menu item and returns the dialog it opens. */
    private static Dialog cab(ListView list, int itemId, int... positions) {
        for (int position : positions)
            list.setItemChecked(position, true);
        // ListView keeps the multi-choice action mode in a private field, which is read by
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Comparing the latest dialog before and after proves that the menu item opened a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        mode.getMenu().performIdentifierAction(itemId, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    private static ListView plans(Activity activity) {
        // Income and expense screens use different list ids.
        return (ListView) activity.findViewById(activity instanceof PlannedIncomeActivity
                ? R.id.activity_planned_income_ListView : R.id.activity_planned_expenses_ListView);
    }

    private static void installedDaysAgo(Activity activity, int days) {
        // Changes the install time that the package manager reports for this app, which the
        // statistics gate checks.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
    }

    private static ListView categoryList(CategoriesActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the type that already has a view; one without a view has
        // no list yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getView() != null)
                return (ListView) fragment.getView().findViewById(R.id.fragment_categories_listView);
        // Fails when no such fragment has been created.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void tap(ListView list, int position) {
        // Goes through the list's item-click listener with the row, position and adapter id, as a
        // real tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static void assertStats(Intent intent, long categoryId, int type) {
        // The intent must target StatsActivity and carry the category's id and kind; the defaults
        // 0 and -1 expose a missing extra.
        assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(categoryId, intent.getLongExtra("CATEGORY_ID", 0));
        assertEquals(type, intent.getIntExtra("CATEGORY_TYPE", -1));
    }
}
