/*
 * Robolectric tests that drive the settings, help, database export, full version and watch
 * screens, the economy widget, the plans alarm service, the schema upgrade and the backup agent.
 * Most tests reach a screen through openFromMainMenu, which picks an item from the main screen's
 * options menu and starts the activity that the click launched. TestUtil seeds rows and hands out
 * the shared database. Work posted to the main looper is run with idle, and work on other threads
 * is awaited with waitUntil. ShadowFileBackup is used only by the backup test, which clears its
 * static list first.
 */
package ru.miterix.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupDataOutput;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.miterix.saver.backup.TheBackupAgent;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.services.DataToWearService;
import ru.miterix.saver.services.PlansAlarmService;
import ru.miterix.saver.widgets.WSourcesRemoteViewsService;
import ru.miterix.saver.widgets.WidgetEconomy;

/** Settings, help, export, schema upgrade, backup, full version, widget, plans alarm and the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServicesTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place the planning period and the
     * wallet's start relative to today.
     */
    private static final long DAY = 86400000L;
    /**
     * The Robolectric application, shared by every step of a test for preferences, broadcasts,
     * permissions and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSwitchOptionsAndSetThePin() {
        Activity settings = openFromMainMenu(R.id.menu_activity_main_settings, SettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // The broadcast count before the click, so the next assert reads the first broadcast that
        // the click itself sent and ignores earlier ones.
        int sent = shadowOf(app).getBroadcastIntents().size();
        clickPreference(settings, "SHOW_INVISIBLE_SOURCES");                 // refreshes the widget
        assertEquals(WidgetEconomy.ACTION_UPDATE_WIDGETS, shadowOf(app).getBroadcastIntents().get(sent).getAction());
        clickPreference(settings, "SHOW_HINTS");
        clickPreference(settings, "ADVANCED_USER");
        assertTrue(prefs.getBoolean("SHOW_INVISIBLE_SOURCES", false));
        assertFalse(prefs.getBoolean("SHOW_HINTS", true));
        assertTrue(prefs.getBoolean("ADVANCED_USER", false));

        clickPreference(settings, "IS_PASSWORD_PROTECTION_SET");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.dialog_set_password_EditText_password);
        EditText confirmation = (EditText) dialog.findViewById(R.id.dialog_set_password_EditText_confirmation);
        // The PIN field must take digits only and mask them, so both input type flags are checked
        // together.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, password.getInputType());
        // Mismatched entries: the dialog must stay open with a toast, and no PASSWORD key may be
        // written.
        password.setText("12");
        confirmation.setText("13");
        dialog.findViewById(R.id.dialog_set_password_button_set).performClick();
        assertEquals("Пароль и подтверждение не совпадают!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("PASSWORD"));

        // With matching entries, the set button saves the PIN, turns the switch on and closes the
        // dialog once the looper has run.
        confirmation.setText("12");
        dialog.findViewById(R.id.dialog_set_password_button_set).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("12", prefs.getString("PASSWORD", "unset"));
        assertTrue(prefs.getBoolean("IS_PASSWORD_PROTECTION_SET", false));

        clickPreference(settings, "IS_PASSWORD_PROTECTION_SET");             // off: the PIN is kept
        assertFalse(prefs.getBoolean("IS_PASSWORD_PROTECTION_SET", true));
        assertEquals("12", prefs.getString("PASSWORD", "unset"));
        clickPreference(settings, "IS_PASSWORD_PROTECTION_SET");             // on again, then cancel
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_password_button_cancel).performClick();
        idle();
        // Cancelling the dialog must leave the switch off, even though the click tried to turn it
        // on.
        assertFalse(prefs.getBoolean("IS_PASSWORD_PROTECTION_SET", true));
    }

    @Test
    public void helpShowsTheChosenPage() {
        HelpActivity help = (HelpActivity) openFromMainMenu(R.id.menu_activity_main_help, HelpActivity.class);
        ViewPager pager = (ViewPager) help.findViewById(R.id.activity_help_container);
        // Before any choice the details page is the empty one.
        assertEquals(help.getString(R.string.fragment_help_details_empty_text),
                ((TextView) detailsPage(help).getView()).getText().toString());

        // Choosing the planning topic moves the pager to page 1, sets the toolbar subtitle and
        // fills the details page with the topic's text.
        help.findViewById(R.id.fragment_help_button_details_planning).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(help.getString(R.string.fragment_help_TextView_planning_title),
                ((Toolbar) help.findViewById(R.id.activity_help_toolbar)).getSubtitle().toString());
        TextView text = (TextView) detailsPage(help).getView().findViewById(R.id.fragment_help_details_TextView);
        // Both sides are compared as plain strings, so any styling in the text resource does not
        // affect the match.
        assertEquals(help.getText(R.string.fragment_help_details_planning).toString(), text.getText().toString());
    }

    @Test
    public void databaseIsExportedOnlyWithThePermission() {
        // One source is added so the database file has content and the exported copy can be
        // checked for a nonzero length.
        TestUtil.addSource("Карта", 0, 1000, 0);
        Activity screen = openFromMainMenu(R.id.menu_activity_main_database, DatabaseActivity.class);
        File exported = new File(android.os.Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_name) + "/DATABASE.db");

        // Without the write permission, the first click only asks for it; the test replays the
        // screen's own request code with a denial.
        screen.findViewById(R.id.activity_database_Button_export).performClick();
        assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.cant_write_to_external_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(exported.exists());

        // Once the permission is granted, the same click writes the file directly. The copy must
        // match the live database file byte for byte in length.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.activity_database_Button_export).performClick();
        idle();
        assertEquals(new File(TestUtil.db().getPath()).length(), exported.length());
        assertTrue(exported.length() > 0);
        TextView snackbar = (TextView) screen.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("База данных сохранена в " + exported.getPath(), snackbar.getText().toString());
    }

    @Test
    public void fullVersionStaysUnpaidAndAPurchaseFails() {
        Activity screen = openFromMainMenu(R.id.menu_activity_main_full_version, FullVersionActivity.class);
        TextView info = (TextView) screen.findViewById(R.id.activity_full_version_TextView_info);
        // A fresh screen shows no info text because nothing has been bought and no error has
        // occurred yet.
        assertEquals(View.GONE, info.getVisibility());                      // nothing bought, no error

        // Under Robolectric the purchase cannot complete, so the click must show the purchasing
        // error and keep the buy button. It must not mark the full version in preferences or start
        // any activity.
        screen.findViewById(R.id.activity_full_version_button_buy).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(screen.getString(R.string.activity_full_version_info_error_purchasing), info.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_full_version_button_buy).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFERENCES_IS_FULL_VERSION", false));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void widgetShowsTheDayOrOutOfPeriod() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Before any period is stored, the widget shows only the out-of-period text.
        int id = widgets.createWidget(WidgetEconomy.class, R.layout.widget_economy);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_economy_TextView_Out_Of_Period).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_economy_TextView_SE).getVisibility());

        Helper helper = new Helper(app);
        // The period starts two days before today and lasts ten days, so today is day 3 of 10. The
        // end date is start + 10 × DAY.
        long start = helper.getToday(new Date()).getTime() - 2 * DAY;   // today is day 3 of 10
        app.getSharedPreferences("planning_preferences", 0).edit().putLong("PREFERENCES_START_DATE", start)
                .putLong("PREFERENCES_END_DATE", start + 10 * DAY).putLong("PREFERENCES_SAVED", 0).commit();
        // The wallet starts five days before the period. The expected figures fit 100,00 a day:
        // allowed so far 3 × 100,00 = 300,00, and 300,00 − 125,00 spent gives the 175,00 saved.
        // Today's 100,00 − 125,00 gives the −25,00 in red.
        long wallet = TestUtil.addSource("Карта", 0, 100000, start - 5 * DAY);   // 100,00 a day
        addExpense(wallet, 12500, System.currentTimeMillis());
        // The widget is redrawn on request, so the stored period and the new operation become
        // visible only after this call and a looper run.
        helper.updateWidgets();
        idle();

        View view = widgets.getViewFor(id);
        TextView se = (TextView) view.findViewById(R.id.widget_economy_TextView_SE);
        TextView saved = (TextView) view.findViewById(R.id.widget_economy_TextView_Saved);
        assertEquals(View.GONE, view.findViewById(R.id.widget_economy_TextView_Out_Of_Period).getVisibility());
        assertEquals("-25,00", se.getText().toString());
        assertEquals(app.getResources().getColor(R.color.RED), se.getCurrentTextColor());
        assertEquals("175,00", saved.getText().toString());
        assertEquals(app.getResources().getColor(R.color.GREEN_500), saved.getCurrentTextColor());
        assertEquals("3/10", ((TextView) view.findViewById(R.id.widget_economy_TextView_progress)).getText().toString());
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.widget_economy_ProgressBar);
        assertEquals(10, bar.getMax());
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void widgetSourcesListClosesTheCursorItReplaces() {
        // The factory is driven by hand, calling onCreate, onDataSetChanged and onDestroy in the
        // order the framework uses.
        RemoteViewsService service = Robolectric.buildService(WSourcesRemoteViewsService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        // The private cursor is read by reflection, so the test can check afterwards that the
        // refresh closed this exact object.
        Cursor first = ReflectionHelpers.getField(factory, "cursor");
        TestUtil.addSource("Карта", 0, 1000, 0);
        factory.onDataSetChanged();                                     // as the framework does on each widget update
        assertEquals(1, factory.getCount());
        assertTrue(first.isClosed());
        factory.onDestroy();
    }

    @Test
    public void plansAlarmNotifiesOnlyOnItsAction() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Intent alarm = new Intent(PlansAlarmService.ACTION_NOTIFY_ABOUT_PLANS).setPackage(app.getPackageName());
        // The manifest must route this action to exactly one service within the app's package.
        assertEquals(1, app.getPackageManager().queryIntentServices(alarm, 0).size());

        // A start with any other action must post nothing, even after the service has had 300 to
        // work.
        Robolectric.buildService(PlansAlarmService.class, new Intent("other")).create().startCommand(0, 1);
        TestUtil.settle(300);
        assertEquals(0, shadowOf(notifications).size());

        // With the alarm action, the notification is posted asynchronously under id 1, so the test
        // polls until it appears.
        Robolectric.buildService(PlansAlarmService.class, alarm).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Здравствуйте!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Проверка работы сигнализации, без паники.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void oldDatabaseIsUpgradedOnOpen() {
        // The application's open handle is closed before its file is deleted, so the helper below
        // opens a freshly built old-format file.
        SaverApplication.getInstance().getDatabase().close();
        app.deleteDatabase(SaverDBHelper.DATABASE_NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(SaverDBHelper.DATABASE_NAME, 0, null);   // a v17 database
        old.execSQL("CREATE TABLE SOURCES (_id INTEGER PRIMARY KEY, name TEXT, category INTEGER, start_sum LONG, "
                + "aim_sum LONG, adding_date LONG)");
        old.execSQL("CREATE TABLE OPERATIONS (_id INTEGER PRIMARY KEY, category INTEGER, name TEXT, date LONG, "
                + "adding_date LONG, sum LONG, from_source INTEGER, to_source INTEGER, class INTEGER, plan_id INTEGER)");
        old.execSQL("CREATE TABLE PLANS (_id INTEGER PRIMARY KEY, category INTEGER, name TEXT, sum LONG, operation_id INTEGER)");
        old.execSQL("CREATE TABLE CLASSES (_id INTEGER PRIMARY KEY, category INTEGER, name TEXT)");
        // One ContentValues object is reused, so each insert carries the earlier keys too. The
        // operation gets name and sum 500, and both plans get name and sum. The first plan has
        // operation_id 1 and the second has 0.
        ContentValues values = new ContentValues();
        values.put("name", "Карта");
        old.insert("SOURCES", null, values);
        values.put("sum", 500);
        old.insert("OPERATIONS", null, values);
        values.put("operation_id", 1);
        old.insert("PLANS", null, values);
        values.put("operation_id", 0);
        old.insert("PLANS", null, values);
        // Version 17 makes the helper run its upgrade path on open rather than onCreate.
        old.setVersion(17);
        old.close();

        SQLiteDatabase db = new SaverDBHelper(app).getWritableDatabase();
        assertEquals(SaverDBHelper.DATABASE_VERSION, db.getVersion());
        // The expected values are the defaults the upgrade gives the new columns on old rows. A
        // plan's new state comes out as 1 for the row with an operation and 0 for the row without
        // one.
        assertEquals("1 0", firstRow(db, "SELECT order_number, visibility FROM SOURCES"));
        assertEquals("''", firstRow(db, "SELECT quote(comment) FROM OPERATIONS"));
        assertEquals("1 0, 0 0", firstRow(db, "SELECT group_concat(state || ' ' || planning_date, ', ') FROM PLANS"));
        // The upgrade must create the TEMPLATES table empty; the count query fails if the table is
        // missing.
        assertEquals("0", firstRow(db, "SELECT COUNT(*) FROM TEMPLATES"));
        db.close();
    }

    @Test
    @Config(shadows = ShadowFileBackup.class)
    public void backupAgentBacksUpTheDatabaseAndThePeriod() throws Exception {
        // The list is static and kept across tests, so it is cleared before the backup runs.
        ShadowFileBackup.files.clear();
        TestUtil.addSource("Карта", 0, 1000, 0);
        assertEquals(TheBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        TheBackupAgent agent = Robolectric.setupBackupAgent(TheBackupAgent.class);
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        File state = File.createTempFile("backup", "state");
        // Passing a null old state stands for a first backup. The new state is written to a
        // temporary file.
        agent.onBackup(null, data, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        File db = new File(TestUtil.db().getPath());
        File prefs = new File(new File(app.getDataDir(), "shared_prefs"), "planning_preferences.xml");
        // The database path must be recorded before the planning preferences file, and no other
        // files may be recorded.
        assertEquals(Arrays.asList(db.getAbsolutePath(), prefs.getAbsolutePath()), ShadowFileBackup.files);
        assertTrue(db.exists());
    }

    @Test
    public void watchScreenShowsTheWalletsThePhoneSends() {
        // Four sources are seeded: a cash one later given order_number 5, a negative card, a
        // category 1 source, and one made invisible with visibility 1. Only the first two appear
        // in the expected watch list.
        long cash = TestUtil.addSource("Наличные", 0, 25000, 0);
        TestUtil.addSource("Карта", 0, -50, 0);
        TestUtil.addSource("Копилка", 1, 700, 0);
        long hidden = TestUtil.addSource("Скрытый", 0, 300, 0);
        ContentValues values = new ContentValues();
        values.put("order_number", 5);
        TestUtil.db().update("SOURCES", values, "_id=?", new String[]{String.valueOf(cash)});
        values.clear();
        values.put("visibility", 1);
        TestUtil.db().update("SOURCES", values, "_id=?", new String[]{String.valueOf(hidden)});

        // setup runs the activity to its resumed state. Until data arrives, only the disconnected
        // text is shown.
        ActivityController<WearSourcesActivity> controller = Robolectric.buildActivity(WearSourcesActivity.class).setup();
        final WearSourcesActivity watch = controller.get();
        idle();
        assertEquals(View.VISIBLE, watch.findViewById(R.id.activity_wear_sources_TextView_disconnected).getVisibility());

        // The screen's delete started DataToWearService; Robolectric does not run it by itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataToWearService.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed, so the service gets the same extras the screen sent.
        // The list fills in asynchronously, hence the wait.
        Robolectric.buildService(DataToWearService.class, started).create().startCommand(0, 1);
        final RecyclerView list = (RecyclerView) watch.findViewById(R.id.activity_wear_sources_WearableListView);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, watch.findViewById(R.id.activity_wear_sources_TextView_disconnected).getVisibility());
        // The sums show in the same two-decimal form as the widget: 25000 gives 250,00 and −50
        // gives −0,50.
        assertEquals(Arrays.asList("Наличные 250,00", "Карта -0,50"), rows(list));
        // Pausing the screen ends the test with the activity taken through its normal lifecycle
        // past resume.
        controller.pause();
    }

    // ------------------------------------------------------------------ helpers

    /** Builds the main screen, picks the menu item from its real menu and starts the screen it opens. */
    private static Activity openFromMainMenu(int itemId, Class<? extends Activity> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The PopupMenu only supplies an empty Menu instance, so the main screen can inflate its
        // real options into it.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.activity_main_fab)).getMenu();
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull(item);
        // onOptionsItemSelected must report the item as handled and start exactly the expected
        // screen.
        assertTrue(main.onOptionsItemSelected(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        TestUtil.settle(100);
        // The target is built from the captured intent, so any extras the main screen put in it
        // reach the new screen.
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Finds the preference row whose key matches and clicks it through the list, as a tap would. A
     * wrong key fails the test instead of passing silently.
     */
    private static void clickPreference(Activity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Only Preference items are compared, so other adapter entries, such as categories without
        // a key, are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // No view is passed; the position and id are both the adapter index. The looper
                // then runs so that dialogs and saved values are in place.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /**
     * Returns the first FragmentHelpDetails the fragment manager holds. The instanceof check also
     * skips null entries, and a missing page throws.
     */
    private static Fragment detailsPage(HelpActivity help) {
        for (Fragment fragment : help.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentHelpDetails) return fragment;
        }
        throw new AssertionError("no details page");
    }

    /**
     * Inserts a spending operation from the given wallet directly into OPERATIONS, with every
     * column set and no target source, class or plan.
     */
    private static void addExpense(long wallet, long sum, long date) {
        ContentValues values = new ContentValues();
        values.put("category", 0);
        values.put("name", "");
        values.put("date", date);
        // adding_date is stored as the negated date.
        values.put("adding_date", -date);
        values.put("sum", sum);
        values.put("from_source", wallet);
        values.put("to_source", 0);
        values.put("class", 0);
        values.put("comment", "");
        values.put("plan_id", 0);
        TestUtil.db().insert("OPERATIONS", null, values);
    }

    /** "name sum" of each row the list shows. */
    private static List<String> rows(RecyclerView list) {
        // An exact 480 × 800 measure and layout makes the RecyclerView bind its children now. Only
        // rows that fit into that height are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.list_item_source_TextView_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.list_item_source_TextView_sum)).getText());
        }
        return rows;
    }

    /** The first row's columns joined with spaces. */
    private static String firstRow(SQLiteDatabase db, String sql) {
        // try-with-resources closes the cursor even if an assert fails. A query that returns no
        // rows fails at moveToFirst.
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(c.moveToFirst());
            StringBuilder row = new StringBuilder();
            // Columns are read as strings. A NULL column is appended as the word null, so a
            // missing default would show in the compared text.
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : " ").append(c.getString(i));
            return row.toString();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks, dialogs and broadcasts posted
        // there take effect before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition, settling 50 between checks. It fails once waited passes 5000, which is
     * after at most 101 settle calls (waited reaching 5050).
     */
    private static void waitUntil(BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > 5000) fail("timed out");
            TestUtil.settle(50);
        }
    }

    /** Records the files the framework's file backup would write (its native part does nothing here). */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackup {
        /**
         * Paths in the order the backup helper passed them. Because the list is static, it
         * outlives a single backup and must be cleared by the test.
         */
        static final List<String> files = new ArrayList<>();

        /**
         * Replaces the native backup step: it records every path it is given and returns 0 without
         * writing anything to the data output.
         */
        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState,
                                                  String[] paths, String[] keys) {
            files.addAll(Arrays.asList(paths));
            return 0;
        }
    }
}
