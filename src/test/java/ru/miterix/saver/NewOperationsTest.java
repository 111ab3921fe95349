/*
 * Runs the money-saving app's screens for new operations end to end under Robolectric. Each test
 * seeds the app database through TestUtil and insert(), builds activities with the intents the app
 * itself sends, taps views looked up by resource-id name, and reads the stored rows back with
 * values(). The tests share the database, the default and planning SharedPreferences, and the
 * players list that a media-player create listener fills before each test. Forms are reached
 * through chooser() and form(), which start NewOperationActivity on the fixed DATE; save() types a
 * sum, taps the FAB and returns the Snackbar text. Rejected input is checked by that text together
 * with an unchanged row count, and click(), snackbar(), settle and await run queued work before
 * anything is asserted.
 */
package ru.miterix.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.miterix.saver.elements.Source;
import ru.miterix.saver.fragments.operations.FragmentNewOperation;
import ru.miterix.saver.services.RecountSourcesUsage;

/** New operations, calculator, voice input, suggestions, templates, new sources. */
@RunWith(RobolectricTestRunner.class)
public class NewOperationsTest {

    /** The day the chooser hands to the forms. */
    private static final long DATE = new GregorianCalendar(2024, Calendar.MARCH, 15, 10, 30).getTimeInMillis();
    /**
     * One day in milliseconds (24 × 3600 × 1000). Plan dates and the planning period are placed a
     * whole number of these before or after DATE.
     */
    private static final long DAY = 86400000L;
    /**
     * Column list that values() reads from OPERATIONS. Expected strings name the nine values in
     * this order joined by '|', e.g. "0|Хлеб|1205|<wallet>|0|<food>|0|к ужину|<date>". An empty
     * comment shows as "||".
     */
    private static final String OP = "category,name,sum,from_source,to_source,class,plan_id,comment,date";

    /**
     * Holds the shadow of each MediaPlayer created during the test. JUnit makes a new test object
     * for every test, so the list always starts empty.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Every media source reports a 60000 ms duration and a 0 ms preparation delay, so a player
        // the app prepares and starts can reach STARTED without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Called with the shadow of each new player; the expense test checks how many were made
        // and their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    // ------------------------------------------------------------------ wallets and savers, the new-operation menu

    @Test
    public void mainMenuAddsAWalletAndASaver() {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // the test can later pause, stop and restart the main screen around the form.
        ActivityController<MainActivity> mainC = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainC.get();
        TestUtil.settle(300);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_activity_main_new_wallet));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewSourceActivity.class.getName(), intent.getComponent().getClassName());
        // The wallet item passes MODE 1; the saver item below passes 2. A missing extra would read
        // as the default 0.
        assertEquals(1, intent.getIntExtra("MODE", 0));
        // Stopping the main screen while the form is on top lets the later restart() follow the
        // same path as returning to it.
        mainC.pause().stop();
        NewSourceActivity wallet = Robolectric.buildActivity(NewSourceActivity.class, intent).setup().get();
        click(wallet, "activity_new_source_fab");                        // no name
        assertEquals(str(R.string.activity_new_source_Toast_noName), snackbar(wallet));
        // The rejected save wrote nothing: SOURCES is still empty.
        assertEquals("0", values("SOURCES", null, "count(*)"));
        type(wallet, "activity_new_source_EditText_name", "Карта");
        type(wallet, "activity_new_source_EditText_start_sum_rub", "100");
        type(wallet, "activity_new_source_EditText_start_sum_kop", "50");
        click(wallet, "activity_new_source_fab");
        // Roubles and kopecks are stored as one kopeck value: 100 × 100 + 50 = 10050. adding_date
        // is local midnight of today, not DATE, because this form is not given a date. category,
        // visibility and order_number are all 0.
        assertEquals("0|10050|" + midnight(System.currentTimeMillis()) + "|0|0",
                values("SOURCES", "name='Карта'", "category,start_sum,adding_date,visibility,order_number"));
        // The wallet form reports RESULT_OK to its caller and finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        assertTrue(wallet.isFinishing());

        // The tabs are rebuilt off the main thread, so the test polls for the new wallet instead
        // of asserting at once.
        mainC.restart().resume();                                        // NEW_DAY reloads the tabs
        View tabs = main.findViewById(R.id.activity_main_container);
        // The tabs show the name in quotes. findText matches a substring, so "'Карта'" finds it
        // inside a longer text.
        await(() -> findText(tabs, "'Карта'") != null);
        // await returns silently on timeout, so this assertion is what makes a missing wallet fail
        // the test.
        assertNotNull(findText(tabs, "'Карта'"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_activity_main_new_saver));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("MODE", 0));
        NewSourceActivity saver = Robolectric.buildActivity(NewSourceActivity.class, intent).setup().get();
        // The saver form hides the start-sum block and the inactive option, so only a name is
        // typed.
        assertEquals(View.GONE, view(saver, "activity_new_source_LinearLayout_start_sum").getVisibility());
        assertEquals(View.GONE, view(saver, "activity_new_source_RadioButton_inactive").getVisibility());
        type(saver, "activity_new_source_EditText_name", "На отпуск");
        click(saver, "activity_new_source_fab");
        // The saver is stored with category 1 and start_sum 0.
        assertEquals("1|0", values("SOURCES", "name='На отпуск'", "category,start_sum"));
    }

    /**
     * The chooser gets its counts from the main screen. It blocks kinds it cannot serve with a
     * warning, shows hints on long press, and finishes with OK only after a form reports OK.
     */
    @Test
    public void mainFabOpensTheChooserWhichExplainsBlockedKindsAndReportsASave() {
        TestUtil.addSource("Карта", 0, 0, 0);
        TestUtil.addSource("Копилка", 1, 0, 0);
        // One open planned expense (category 0, state 0) makes the planned-expense count 1. There
        // is no planned income, so that count stays 0.
        insert("PLANS", "name", "Аренда", "category", 0, "sum", 50000, "state", 0, "operation_id", 0, "planning_date", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.settle(300);
        main.findViewById(R.id.activity_main_fab).performClick();
        IntentForResult started = nextForResult(main);
        Intent intent = started.intent;
        assertEquals(NewOperationActivity.class.getName(), intent.getComponent().getClassName());
        // The request code lets the main screen recognise the chooser's result later.
        assertEquals(MainActivity.REQUEST_NEW_OPERATION, started.requestCode);
        assertEquals(main.getDate().getTime(), intent.getLongExtra("extra_date", 0));
        // The counts are, in order, real sources, virtual sources, planned expenses and planned
        // income. The default -1 would expose a missing extra.
        assertEquals("1 1 1 0", intent.getIntExtra(FragmentNewOperation.REAL_SOURCES, -1) + " "
                + intent.getIntExtra(FragmentNewOperation.VIRTUAL_SOURCES, -1) + " "
                + intent.getIntExtra(FragmentNewOperation.PLANNED_EXPENSES, -1) + " "
                + intent.getIntExtra(FragmentNewOperation.PLANNED_INCOME, -1));

        NewOperationActivity chooser = Robolectric.buildActivity(NewOperationActivity.class, intent).setup().get();
        assertEquals(main.getDate(), chooser.getDate());
        // Snackbars on the chooser are attached to its coordinator layout.
        assertEquals(R.id.activity_new_operation_coordinator, chooser.getViewForSnackbar().getId());
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.activity_new_operation_container);
        // Page 1 of the pager is the templates tab; templates() depends on this index.
        assertEquals(str(R.string.activity_new_operation_tab_templates), pager.getAdapter().getPageTitle(1));

        // The hints dialog opens when SHOW_OPERATIONS_HINTS_DIALOG is unset. Ticking the box and
        // closing it stores false, which chooser() writes in advance for the other tests.
        Dialog tutorial = ShadowDialog.getLatestDialog();                // first run: the hints dialog
        tutorial.findViewById(R.id.dialog_operations_hints_checkbox).performClick();
        tutorial.findViewById(R.id.dialog_operations_hints_button).performClick();
        assertFalse(tutorial.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(chooser)
                .getBoolean(FragmentNewOperation.SHOW_OPERATIONS_HINTS_DIALOG, true));

        // With one real source, transfer is refused and explained in a dialog that warning() reads
        // and closes. A planned-income count of 0 refuses that kind the same way.
        click(chooser, "fragment_new_operation_ImageButton_transfer");   // one wallet only
        assertEquals(str(R.string.dialog_warning_add_new_operations_cant_transfer), warning());
        click(chooser, "fragment_new_operation_ImageButton_planned_income");
        assertEquals(str(R.string.dialog_warning_add_new_operations_no_planned_income), warning());
        // Neither refused tap started an activity.
        assertNull(shadowOf(chooser).getNextStartedActivity());

        // A long press only shows the kind's hint Snackbar and starts nothing.
        view(chooser, "fragment_new_operation_ImageButton_virtual_get").performLongClick();
        assertEquals(str(R.string.fragment_new_operation_hint_virtual_get), snackbar(chooser));
        // The expenses button reports itself disabled at this point; this test never taps it.
        assertFalse(view(chooser, "fragment_new_operation_ImageButton_expenses").isEnabled());

        click(chooser, "fragment_new_operation_ImageButton_virtual_get");
        // nextForResult drops the plain started-activity record first, so the form's for-result
        // record is read with its request code.
        IntentForResult form = nextForResult(chooser);
        assertEquals(NewOperation_VIRTUAL_GET_Activity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(1001, form.requestCode);
        // The chooser passes the same date on to the form.
        assertEquals(main.getDate().getTime(), form.intent.getLongExtra("extra_date", 0));

        assertTrue(shadowOf(chooser).clickMenuItem(R.id.menu_activity_new_operation_new_template));
        assertEquals(NewTemplateActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

        // A cancelled form leaves the chooser open so another kind can be picked. Only an OK
        // result finishes it, with RESULT_OK for the main screen.
        shadowOf(chooser).receiveResult(form.intent, Activity.RESULT_CANCELED, null);
        assertFalse(chooser.isFinishing());
        shadowOf(chooser).receiveResult(form.intent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    // ------------------------------------------------------------------ new operations

    @Test
    public void expenseFromTheMainScreenIsSavedAndAnnouncedWithCoins() {
        long wallet = TestUtil.addSource("Карта", 0, 100000, 0);
        // CLASSES rows with category 0 are expense categories; the form preselects this one.
        long food = insert("CLASSES", "name", "Еда", "category", 0);
        ActivityController<MainActivity> mainC = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainC.get();
        TestUtil.settle(300);
        main.findViewById(R.id.activity_main_fab).performClick();
        Intent chooserIntent = shadowOf(main).getNextStartedActivity();
        // The main screen is stopped while the chooser and form cover it, as on a device.
        mainC.pause().stop();
        NewOperationActivity chooser = Robolectric.buildActivity(NewOperationActivity.class, chooserIntent).setup().get();
        click(chooser, "fragment_new_operation_ImageButton_expenses");
        Intent formIntent = shadowOf(chooser).getNextStartedActivity();
        NewOperation_EXPENSES_Activity form =
                Robolectric.buildActivity(NewOperation_EXPENSES_Activity.class, formIntent).setup().get();

        // "0" roubles and "00" kopecks is a zero sum. It is refused with the zeroSum message, and
        // the count below proves no row was written.
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_zeroSum), save(form, "expenses", "0", "00"));
        assertEquals("0", values("OPERATIONS", null, "count(*)"));
        type(form, "activity_new_operation_expenses_EditText_name", "Хлеб");
        // Ticking the comment box is what makes the comment field take text.
        click(form, "activity_new_operation_CheckBox_comment");
        type(form, "activity_new_operation_EditText_comment", "к ужину");
        // The kopeck field "5" counts as 5 kopecks, not 50: 12 × 100 + 5 = 1205.
        save(form, "expenses", "12", "5");
        // The expense row has category 0, runs from the wallet to 0, carries the preselected
        // category, has plan 0 and the comment, and is dated the main screen's day.
        assertEquals("0|Хлеб|1205|" + wallet + "|0|" + food + "|0|к ужину|" + main.getDate().getTime(),
                values("OPERATIONS", null, OP));
        // The form stores a negative adding_date, matching what addOperation writes (-DATE).
        assertTrue(Long.parseLong(values("OPERATIONS", null, "adding_date")) < 0);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        // The form's OK finishes the chooser, whose result code is then handed to the main screen.
        shadowOf(chooser).receiveResult(formIntent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        // The main screen is restarted before it receives the result and resumed after it. Android
        // uses this order, delivering results before onResume.
        mainC.restart();
        shadowOf(main).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), null);
        mainC.resume();                                                  // NEW_OPERATION
        View history = main.findViewById(R.id.fragment_history_ListView_operations);
        // Waits for both the history row and the media player, since each appears from separate
        // asynchronous work.
        await(() -> findText(history, "Хлеб") != null && !players.isEmpty());
        assertNotNull(findText(history, "Хлеб"));
        // Exactly one player was created for the save, and it was started.
        assertEquals(1, players.size());                                 // coins_sound.mp3 opened and started
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void incomeGoesIntoTheWalletWithoutCategoryWhenTicked() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        insert("CLASSES", "name", "Зарплата", "category", 1);
        // form() goes through the chooser, so the form gets the DATE passed in its extra.
        NewOperation_INCOME_Activity form = form("income", NewOperation_INCOME_Activity.class);
        // Empty rouble and kopeck fields give the noSum message, not the zeroSum one that "0"
        // gives.
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_noSum), save(form, "income", "", ""));
        assertEquals("0", values("OPERATIONS", null, "count(*)"));
        type(form, "activity_new_operation_income_EditText_name", "Премия");
        // Ticking "no category" hides the picker, so the row is saved with class 0 although an
        // income category exists.
        click(form, "activity_new_operation_income_CheckBox_category");
        assertEquals(View.GONE, view(form, "activity_new_operation_income_Spinner_category").getVisibility());
        save(form, "income", "1", "50");
        // Income has category 1, runs from 0 into the wallet, and 1 × 100 + 50 gives 150.
        assertEquals("1|Премия|150|0|" + wallet + "|0|0||" + DATE, values("OPERATIONS", null, OP));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void transferNeedsTwoDifferentWallets() {
        TestUtil.addSource("Карта", 0, 0, 0);
        TestUtil.addSource("Наличные", 0, 0, 0);
        NewOperation_TRANSFER_Activity form = form("transfer", NewOperation_TRANSFER_Activity.class);
        // Both pickers start on the first wallet, so the sameSources message is shown and nothing
        // is stored.
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_sameSources),   // both on the first wallet
                save(form, "transfer", "3", ""));
        assertEquals("0", values("OPERATIONS", null, "count(*)"));
        Spinner to = (Spinner) view(form, "activity_new_operation_transfer_Spinner_to_source");
        // Position 1 of the to-picker is the second wallet.
        to.setSelection(1);
        save(form, "transfer", "3", "");
        Spinner from = (Spinner) view(form, "activity_new_operation_transfer_Spinner_from_source");
        // Source ids are read from the pickers' items rather than assumed from insertion order.
        // The row has category 2, the fixed name "transfer" and 3 × 100 = 300.
        assertEquals("2|transfer|300|" + id(from, 0) + "|" + id(to, 1) + "|0|0||" + DATE,
                values("OPERATIONS", null, OP));
        assertTrue(form.isFinishing());
    }

    @Test
    public void payingAPlannedExpenseClosesThePlan() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        long plan = insert("PLANS", "name", "Аренда", "category", 0, "sum", 50000, "state", 0, "operation_id", 0,
                "planning_date", 0);
        NewOperation_PLANNED_EXPENSES_Activity form = form("planned_expenses", NewOperation_PLANNED_EXPENSES_Activity.class);
        // The only open plan is preselected; 450 roubles gives 45000 kopecks.
        save(form, "planned_expenses", "450", "");
        // The operation takes the plan's name, category 3 and the plan's id in plan_id, with class
        // 0.
        assertEquals("3|Аренда|45000|" + wallet + "|0|0|" + plan + "||" + DATE, values("OPERATIONS", null, OP));
        // The plan becomes state 1, and operation_id points at the operation just written.
        assertEquals("1|" + values("OPERATIONS", null, "_id"), values("PLANS", null, "state,operation_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void receivingPlannedIncomeClosesThePlanAndClearsItsDate() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        // The planning period runs from midnight five days before DATE to midnight twenty days
        // after it. Only plans dated inside it are offered.
        RuntimeEnvironment.getApplication().getSharedPreferences("planning_preferences", 0).edit()
                .putLong("PREFERENCES_START_DATE", midnight(DATE - 5 * DAY))
                .putLong("PREFERENCES_END_DATE", midnight(DATE + 20 * DAY)).commit();
        insert("PLANS", "name", "Прошлый аванс", "category", 1, "sum", 1000, "state", 0, "operation_id", 0,
                "planning_date", DATE - 30 * DAY);                      // outside the period: not offered
        long plan = insert("PLANS", "name", "Аванс", "category", 1, "sum", 3000000, "state", 0, "operation_id", 0,
                "planning_date", DATE + DAY);
        NewOperation_PLANNED_INCOME_Activity form = form("planned_income", NewOperation_PLANNED_INCOME_Activity.class);
        // Only "Аванс", dated one day after DATE, falls inside the period.
        assertEquals(1, ((Spinner) view(form, "activity_new_operation_planned_income_Spinner_plans")).getCount());
        // 29000 × 100 = 2900000 kopecks.
        save(form, "planned_income", "29000", "");
        // Planned income has category 4 and runs from 0 into the wallet.
        assertEquals("4|Аванс|2900000|0|" + wallet + "|0|" + plan + "||" + DATE, values("OPERATIONS", null, OP));
        // Receiving the plan closes it (state 1), links the operation and sets planning_date to 0.
        assertEquals("1|" + values("OPERATIONS", null, "_id") + "|0",
                values("PLANS", "_id=" + plan, "state,operation_id,planning_date"));
    }

    @Test
    public void depositIntoASaver() {
        TestUtil.addSource("Карта", 0, 0, 0);
        long saver = TestUtil.addSource("Копилка", 1, 0, 0);
        NewOperation_VIRTUAL_ADD_Activity form = form("virtual_add", NewOperation_VIRTUAL_ADD_Activity.class);
        // The picker lists the saver (category 1) but not the wallet (category 0).
        assertEquals(1, ((Spinner) view(form, "activity_new_operation_virtual_add_Spinner_source")).getCount());
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_noSum), save(form, "virtual_add", "", ""));
        assertEquals("0", values("OPERATIONS", null, "count(*)"));
        save(form, "virtual_add", "10", "");
        // A deposit has category 6 and the fixed name "virtual_add", and runs from 0 into the
        // saver; 10 roubles gives 1000.
        assertEquals("6|virtual_add|1000|0|" + saver + "|0|0||" + DATE, values("OPERATIONS", null, OP));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void withdrawalFromASaver() {
        long saver = TestUtil.addSource("Копилка", 1, 0, 0);
        NewOperation_VIRTUAL_GET_Activity form = form("virtual_get", NewOperation_VIRTUAL_GET_Activity.class);
        // A zero sum is refused here too, leaving OPERATIONS empty.
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_zeroSum), save(form, "virtual_get", "0", ""));
        assertEquals("0", values("OPERATIONS", null, "count(*)"));
        save(form, "virtual_get", "2", "50");
        // A withdrawal has category 5 and runs from the saver to 0; 2 × 100 + 50 = 250.
        assertEquals("5|virtual_get|250|" + saver + "|0|0|0||" + DATE, values("OPERATIONS", null, OP));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /**
     * Leaving and returning to a form must not leave the "no category" box ticked while the picker
     * is hidden or shown out of step with it.
     */
    @Test
    public void categoryBoxAndPickerAgreeWhenTheFormIsLeftAndResumed() {
        TestUtil.addSource("Карта", 0, 0, 0);
        // One open plan of each direction gives both planned forms something to offer.
        insert("PLANS", "name", "Аренда", "category", 0, "sum", 100, "state", 0, "operation_id", 0, "planning_date", 0);
        insert("PLANS", "name", "Аванс", "category", 1, "sum", 100, "state", 0, "operation_id", 0, "planning_date", 0);
        String[] kinds = {"expenses", "income", "planned_expenses", "planned_income"};
        List<ActivityController<? extends Activity>> forms = new ArrayList<>();
        for (Class<? extends Activity> type : Arrays.asList(NewOperation_EXPENSES_Activity.class,
                NewOperation_INCOME_Activity.class, NewOperation_PLANNED_EXPENSES_Activity.class,
                NewOperation_PLANNED_INCOME_Activity.class))
            forms.add(Robolectric.buildActivity(type, new Intent().putExtra("extra_date", DATE)).setup());
        insert("CLASSES", "name", "Еда", "category", 0);                 // added while the forms show none
        insert("CLASSES", "name", "Зарплата", "category", 1);
        // kinds[i] names the id prefix of forms.get(i), so the two lists must stay in the same
        // order.
        for (int i = 0; i < kinds.length; i++) {
            // A full stop and restart makes each form read the categories again on its way back to
            // the screen.
            Activity form = forms.get(i).pause().stop().restart().resume().get();   // back with categories
            String prefix = "activity_new_operation_" + kinds[i];
            assertEquals(View.VISIBLE, view(form, prefix + "_CheckBox_category").getVisibility());
            assertEquals(View.VISIBLE, view(form, prefix + "_Spinner_category").getVisibility());
            click(form, prefix + "_CheckBox_category");                        // no category
            forms.get(i).pause().stop().restart().resume();                    // e.g. back from the calculator
            // After coming back, the box is unticked and the picker visible again. The save below
            // therefore uses the preselected category.
            assertFalse(((CheckBox) view(form, prefix + "_CheckBox_category")).isChecked());
            assertEquals(View.VISIBLE, view(form, prefix + "_Spinner_category").getVisibility());
            save(form, kinds[i], "1", "");
        }
        // All four saved rows carry a non-zero class.
        assertEquals("4", values("OPERATIONS", "class <> 0", "count(*)"));   // each with the category shown
    }

    // ------------------------------------------------------------------ calculator, voice input, suggestions

    @Test
    public void calculatorReturnsRoundedKopecksToTheForm() {
        TestUtil.addSource("Карта", 0, 0, 0);
        NewOperation_EXPENSES_Activity form = form("expenses", NewOperation_EXPENSES_Activity.class);
        // The calculator is opened through the view whose text contains "Калькулятор", since no id
        // is used for it here.
        findText(form.getWindow().getDecorView(), "Калькулятор").performClick();
        IntentForResult started = nextForResult(form);
        assertEquals(CalculatorActivity.class.getName(), started.intent.getComponent().getClassName());
        // The form expects the calculator's answer under request code 8542.
        assertEquals(8542, started.requestCode);

        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, started.intent).setup().get();
        // "2.3k" presses 2, dot, 3 and OK. The calculator returns 2.30 as 230 kopecks and finishes
        // with OK.
        press(calc, "2.3k");
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
        assertEquals(230, shadowOf(calc).getResultIntent().getLongExtra(CalculatorActivity.CALCULATION_RESULT, 0));

        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(calc).getResultIntent());
        // The returned 230 kopecks are split into 2 roubles and 30 kopecks, and focus moves to the
        // name field.
        assertEquals("2", text(form, "activity_new_operation_expenses_EditText_sum_rub"));
        assertEquals("30", text(form, "activity_new_operation_expenses_EditText_sum_kop"));
        assertTrue(view(form, "activity_new_operation_expenses_EditText_name").hasFocus());
    }

    @Test
    public void calculatorChainsExpressionsAndStopsOnDivisionByZero() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // 1.1 + 1.2 is shown with two decimals as 2.30.
        press(calc, "1.1+1.2=");
        assertEquals("2.30", text(calc, "activity_calculator_TextView_result"));
        // After "=", "*0.5" continues from the result. OK evaluates the pending 2.30 × 0.50 = 1.15
        // and returns 115 kopecks.
        press(calc, "*0.5k");                                            // OK on a full expression
        assertEquals("2.30 * 0.50", text(calc, "activity_calculator_TextView_info"));
        assertEquals(115, shadowOf(calc).getResultIntent().getLongExtra(CalculatorActivity.CALCULATION_RESULT, 0));

        calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // Dividing by zero shows a toast and closes the calculator.
        press(calc, "5/0=");
        assertEquals(str(R.string.toast_divided_by_zero), ShadowToast.getTextOfLatestToast());
        assertTrue(calc.isFinishing());

        calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // With nothing typed, "+" and "." are ignored, and OK on empty input finishes with
        // RESULT_CANCELED.
        press(calc, "+.k");                                              // operator and dot ignored, OK on empty
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
    }

    @Test
    public void calculatorGoesOnFromNegativeAndTinyResults() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // 1 − 3.55 = −2.55, and −2.55 + 1 = −1.55, so a negative result can start the next
        // expression.
        press(calc, "1-3.55=+1=");                                       // -2.55 + 1
        assertEquals("-1.55", text(calc, "activity_calculator_TextView_result"));
        // After the deletes the input is empty, so "+" is ignored as on empty input and 3 + 1
        // gives 4.00.
        press(calc, "dddd+3+1=");                                        // deleting -1.55 leaves nothing
        assertEquals("4.00", text(calc, "activity_calculator_TextView_result"));

        calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // 1 / 10000 = 0.0001, which is still carried into "+1". The sum is shown rounded to 1.00.
        press(calc, "1/10000+1=");
        assertEquals("1.00", text(calc, "activity_calculator_TextView_result"));
    }

    @Test
    public void voiceInputFillsTheName() {
        TestUtil.addSource("Карта", 0, 0, 0);
        NewOperation_INCOME_Activity form = form("income", NewOperation_INCOME_Activity.class);
        // The id keeps its "_desc" suffix as it stands in the layout.
        click(form, "activity_new_operation_income_ImageButton_voiceInput_desc");
        IntentForResult asked = nextForResult(form);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Exactly one recognition result is asked for, under request code 11.
        assertEquals(1, asked.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(11, asked.requestCode);

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("премия за март")));
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        // The heard text gets a capital first letter, and focus moves on to the rouble field.
        assertEquals("Премия за март", text(form, "activity_new_operation_income_EditText_name"));
        assertTrue(view(form, "activity_new_operation_income_EditText_sum_rub").hasFocus());
    }

    @Test
    public void expenseNamesAreSuggestedMostFrequentFirst() {
        // "Хлеб" is used by two rows (an expense and a planned expense) and "Молоко" by one. The
        // income and transfer names are not offered, which leaves two suggestions with the most
        // used first.
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        addOperation(0, "Молоко", wallet, 0);
        addOperation(0, "Хлеб", wallet, 0);
        addOperation(3, "Хлеб", wallet, 0);
        addOperation(1, "Зарплата", 0, wallet);
        addOperation(2, "transfer", wallet, wallet);
        NewOperation_EXPENSES_Activity form = form("expenses", NewOperation_EXPENSES_Activity.class);
        AutoCompleteTextView name = (AutoCompleteTextView) view(form, "activity_new_operation_expenses_EditText_name");
        ListAdapter suggestions = name.getAdapter();
        assertEquals(2, suggestions.getCount());
        assertEquals("Хлеб", suggestions.getItem(0));
        assertEquals("Молоко", suggestions.getItem(1));

        name.requestFocus();
        // The filter matches "Молоко" although the typed text is lower case.
        name.setText("мол");
        // AutoCompleteTextView filters on a background thread, so the count is polled.
        await(() -> suggestions.getCount() == 1);
        assertEquals("Молоко", suggestions.getItem(0));
    }

    // ------------------------------------------------------------------ templates

    @Test
    public void newTemplateIsSavedAndListed() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        long cafe = insert("CLASSES", "name", "Кафе", "category", 0);
        ActivityController<NewOperationActivity> chooserC = chooser();
        NewOperationActivity chooser = chooserC.get();
        // The chooser's menu opens the new-template form.
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.menu_activity_new_operation_new_template));
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        NewTemplateActivity form = Robolectric.buildActivity(NewTemplateActivity.class, intent).setup().get();
        TestUtil.settle(100);
        type(form, "activity_new_template_EditText_description", "Кофе");
        click(form, "activity_new_template_fab");                        // no sum
        // Here empty sum fields give the zeroSum message, unlike the operation forms, where empty
        // gives noSum.
        assertEquals(str(R.string.activity_new_operation_expenses_Toast_zeroSum), snackbar(form));
        assertEquals("0", values("TEMPLATES", null, "count(*)"));
        type(form, "activity_new_template_EditText_rub", "1");
        type(form, "activity_new_template_EditText_kop", "50");
        click(form, "activity_new_template_fab");
        // The template takes the first wallet and the only expense category as preselected, with 1
        // × 100 + 50 = 150.
        assertEquals("0|Кофе|150|" + wallet + "|0|" + cafe,
                values("TEMPLATES", null, "category,name,sum,from_source,to_source,class"));
        assertTrue(form.isFinishing());

        // Pausing and resuming the chooser makes the templates tab load its rows again.
        chooserC.pause().resume();                                       // back on the chooser: re-queried
        ListView list = templates(chooser);
        assertEquals(1, list.getCount());
        assertEquals("Кофе", text(list.getChildAt(0), "list_view_item_template_name"));
        // Expense templates show their sum with "- "; the deposit template in the deletion test
        // shows "+ ".
        assertEquals("- " + Helper.formatLongValue(150), text(list.getChildAt(0), "list_view_item_template_sum"));
    }

    @Test
    public void templateTapAddsAnOperationOnTheChooserDate() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        long cafe = insert("CLASSES", "name", "Кафе", "category", 0);
        insert("TEMPLATES", "category", 0, "name", "Кофе", "sum", 150, "from_source", wallet, "to_source", 0, "class", cafe);
        NewOperationActivity chooser = chooser().get();
        ListView list = templates(chooser);
        // Tapping a template opens a dialog to confirm the sum before the operation is written.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText rub = (EditText) dialog.findViewById(R.id.dialog_new_operation_from_template_EditText_rub);
        // The rouble hint shows the template's 150 kopecks as "1".
        assertEquals("1", rub.getHint());
        // The destination picker is hidden for a template that goes from a wallet to 0.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_new_operation_from_template_Spinner_to_source).getVisibility());
        rub.setText("0");                                                // zero: the template's sum is used
        dialog.findViewById(R.id.dialog_new_operation_from_template_Button_add).performClick();

        // The operation copies the template's fields and is dated on the chooser's DATE, with plan
        // 0 and an empty comment.
        assertEquals("0|Кофе|150|" + wallet + "|0|" + cafe + "|0||" + DATE, values("OPERATIONS", null, OP));
        // Adding from a template finishes the chooser with OK, as a saved form does.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void checkedTemplatesAreDeleted() {
        long wallet = TestUtil.addSource("Карта", 0, 0, 0);
        long saver = TestUtil.addSource("Копилка", 1, 0, 0);
        insert("TEMPLATES", "category", 0, "name", "Кофе", "sum", 150, "from_source", wallet, "to_source", 0, "class", 0);
        // A deposit template (category 6) into the saver gives the second row.
        insert("TEMPLATES", "category", 6, "name", "virtual_add", "sum", 1000, "from_source", 0, "to_source", saver,
                "class", 0);
        NewOperationActivity chooser = chooser().get();
        ListView list = templates(chooser);
        assertEquals(2, list.getCount());
        assertEquals("+ " + Helper.formatLongValue(1000), text(list.getChildAt(1), "list_view_item_template_sum"));

        list.setItemChecked(0, true);                                    // starts the selection mode
        list.setItemChecked(1, true);
        // The list's action mode is read from the framework's private field, as ListView offers no
        // getter for it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The contextual delete item asks for confirmation; pressing delete removes every checked
        // template.
        mode.getMenu().performIdentifierAction(R.id.context_menu_templates_delete, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_templates_Button_delete).performClick();
        assertEquals("0", values("TEMPLATES", null, "count(*)"));
        assertEquals(0, list.getCount());
        // With no templates left, the empty view is shown.
        assertEquals(View.VISIBLE, view(chooser, "fragment_templates_emptyView").getVisibility());
    }

    // ------------------------------------------------------------------ usage counts

    @Test
    public void leavingAFormRecountsHowOftenEachSourceIsUsed() throws Exception {
        long first = TestUtil.addSource("Карта", 0, 0, 0);
        long second = TestUtil.addSource("Наличные", 0, 0, 0);
        long saver = TestUtil.addSource("Копилка", 1, 0, 0);
        // The first wallet is used once and the second three times (expense source, income
        // destination, transfer destination); the saver is not used.
        addOperation(0, "Хлеб", second, 0);
        addOperation(1, "Зарплата", 0, second);
        addOperation(2, "transfer", first, second);
        // Stopping a form starts the recount service with an intent that the app records.
        Robolectric.buildActivity(NewOperation_TRANSFER_Activity.class, new Intent().putExtra("extra_date", DATE))
                .setup().pause().stop();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecountSourcesUsage.class.getName(), service.getComponent().getClassName());

        // The service is created but not started. Its protected onHandleIntent is then called
        // directly with the same intent, so the recount runs on the test thread.
        RecountSourcesUsage recount = Robolectric.buildService(RecountSourcesUsage.class, service).create().get();
        Method onHandleIntent = RecountSourcesUsage.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(recount, service);
        // order_number holds each source's use count: 1, 3 and 0.
        assertEquals("1", values("SOURCES", "_id=" + first, "order_number"));
        assertEquals("3", values("SOURCES", "_id=" + second, "order_number"));
        assertEquals("0", values("SOURCES", "_id=" + saver, "order_number"));
        // The most used source comes first in the list the forms are filled from.
        assertEquals(second, new Helper(recount).fillSourcesArray(new Date(DATE), 0).get(0).getID());
    }

    // ------------------------------------------------------------------ helpers

    /** The chooser as the main screen starts it on DATE, every kind available, tutorial off. */
    private static ActivityController<NewOperationActivity> chooser() {
        // Writing false keeps the hints dialog from covering the chooser.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FragmentNewOperation.SHOW_OPERATIONS_HINTS_DIALOG, false).commit();
        // The counts 2, 1, 1 and 1 leave no kind blocked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOperationActivity.class)
                .putExtra("extra_date", DATE)
                .putExtra(FragmentNewOperation.REAL_SOURCES, 2).putExtra(FragmentNewOperation.VIRTUAL_SOURCES, 1)
                .putExtra(FragmentNewOperation.PLANNED_EXPENSES, 1).putExtra(FragmentNewOperation.PLANNED_INCOME, 1);
        ActivityController<NewOperationActivity> controller =
                Robolectric.buildActivity(NewOperationActivity.class, intent).setup();
        TestUtil.settle(100);
        return controller;
    }

    /** Taps the chooser's button of this kind and opens the form it starts. */
    private static <T extends Activity> T form(String kind, Class<T> formClass) {
        NewOperationActivity chooser = chooser().get();
        click(chooser, "fragment_new_operation_ImageButton_" + kind);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        // Fails at once if the button opened some other form.
        assertEquals(formClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(formClass, intent).setup().get();
    }

    /** Types the sum into the form of this kind, taps its FAB and returns the Snackbar text shown. */
    private static String save(Activity form, String kind, String rub, String kop) {
        type(form, "activity_new_operation_" + kind + "_EditText_sum_rub", rub);
        type(form, "activity_new_operation_" + kind + "_EditText_sum_kop", kop);
        // The FAB id leaves out "operation", e.g. "activity_new_expenses_fab".
        click(form, "activity_new_" + kind + "_fab");
        // After a successful save, this is whatever Snackbar is still found, or null.
        return snackbar(form);
    }

    /** The activity the given one started last, with its request code. */
    private static IntentForResult nextForResult(Activity activity) {
        // A for-result start is also recorded in the plain started-activity queue. Popping it here
        // keeps a later getNextStartedActivity from returning the same intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static ListView templates(NewOperationActivity chooser) {
        ((ViewPager) chooser.findViewById(R.id.activity_new_operation_container)).setCurrentItem(1);
        TestUtil.settle(100);
        return (ListView) chooser.findViewById(R.id.fragment_templates_ListView);
    }

    /** Digits, . + - * / =, d (delete) and k (OK) on the calculator's keypad. */
    private static void press(CalculatorActivity calc, String keys) {
        for (char key : keys.toCharArray()) {
            String name = "0123456789".indexOf(key) >= 0 ? String.valueOf(key)
                    : new String[]{"dot", "plus", "minus", "multiply", "divide", "equals", "delete", "ok"}
                            [".+-*/=dk".indexOf(key)];
            click(calc, "activity_calculator_button_" + name);
        }
    }

    /** Lets the app's worker threads and the main looper run until the condition holds (at most 5 s). */
    private static void await(BooleanSupplier condition) {
        // Polls every 50 ms, for at most 100 rounds, and returns silently on timeout. Callers
        // assert the condition afterwards.
        for (int waited = 0; waited < 5000 && !condition.getAsBoolean(); waited += 50)
            TestUtil.settle(50);
    }

    private static View view(Activity activity, String id) {
        // The id is resolved from its name at run time. An unknown name gives 0, which matches no
        // view here.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // Runs what the click posted to the main looper, so the effects are in place before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, String id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    private static String text(Activity activity, String id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, String id) {
        // Ids are resolved in the package of the root's context.
        int res = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        return ((TextView) root.findViewById(res)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Text of the latest warning dialog of the chooser, which it then closes. */
    private static String warning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.dialog_warning_add_new_operations_content)).getText().toString();
        // Closing the dialog leaves the chooser free, so the next warning() reads a fresh dialog.
        dialog.findViewById(R.id.dialog_warning_add_new_operations_button).performClick();
        assertFalse(dialog.isShowing());
        return text;
    }

    /** Text of the newest Snackbar in the activity's window, null when none. */
    private static String snackbar(Activity activity) {
        // Idling first lets a Snackbar posted by the last action appear.
        shadowOf(Looper.getMainLooper()).idle();
        // find() returns the last match, so of several stacked Snackbars the newest text is read.
        View shown = find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text);
        return shown == null ? null : ((TextView) shown).getText().toString();
    }

    private static View findText(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** The last view of the tree (the newest, for snackbars) that matches. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order depth-first search. A later match, deeper or in a later child, replaces the
        // earlier one, so the last match in tree order is returned.
        View found = match.test(view) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = find(((ViewGroup) view).getChildAt(i), match);
            if (child != null) found = child;
        }
        return found;
    }

    private static long id(Spinner spinner, int position) {
        // The pickers hold Source objects, whose ids are the SOURCES row ids.
        return ((Source) spinner.getItemAtPosition(position)).getID();
    }

    /** The columns of the only row matching the selection, joined with '|'. */
    private static String values(String table, String selection, String columns) {
        // Columns are split on commas, so an expression such as "count(*)" works as a column. A
        // null selection matches every row.
        try (Cursor c = TestUtil.db().query(table, columns.split(","), selection, null, null, null, null)) {
            // Exactly one row must match, so a duplicate or missing row fails here rather than
            // being silently ignored.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            StringBuilder row = new StringBuilder(c.getString(0));
            // getString turns numbers into their decimal text, so the expected strings hold ids
            // and sums as digits.
            for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
            return row.toString();
        }
    }

    /** Inserts a row given as column, value, column, value... and returns its _id. */
    private static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Reads the arguments in pairs, so an odd count throws on the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // Any Number is stored as a long (ints widened); every other value is cast to String.
            if (value instanceof Number) values.put((String) columnsAndValues[i], ((Number) value).longValue());
            else values.put((String) columnsAndValues[i], (String) value);
        }
        // Returns the new row's _id, which tests use as foreign keys in later rows.
        return TestUtil.db().insert(table, null, values);
    }

    private static void addOperation(int category, String name, long from, long to) {
        // Every such row has sum 100, date DATE, adding_date −DATE, class 0, plan 0 and an empty
        // comment. Only kind, name and the two sources vary.
        insert("OPERATIONS", "category", category, "name", name, "date", DATE, "adding_date", -DATE, "sum", 100,
                "from_source", from, "to_source", to, "class", 0, "comment", "", "plan_id", 0);
    }

    private static long midnight(long ms) {
        // Start of the local day holding the instant, e.g. DATE at 10:30 on 15 March gives 00:00
        // on 15 March in the system zone.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
