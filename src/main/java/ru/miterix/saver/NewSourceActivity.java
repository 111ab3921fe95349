/*
 * Shows a form for creating a wallet (MODE extra 1) or a saver (MODE extra 2) and saves it as one
 * row in the SOURCES table. onCreate reads the mode once and uses it to choose titles and hint
 * texts. For savers it hides the category radio buttons and, unless the ADVANCED_USER preference
 * is set, the start-sum fields. The today field holds the chosen adding date: it starts at local
 * midnight, the date dialog overwrites it in place, and addSource stores its millisecond value.
 * The floating button calls addSource, which checks the name, inserts the row, closes the database
 * and finishes with RESULT_OK.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.database.SaverDBHelper;

public class NewSourceActivity extends AppCompatActivity {
    Helper helper;

    TextView TV_adding_date, TV_adding_date_hint, TV_category_hint, TV_category_title;
    Button Button_adding_date;
    EditText EditText_name, EditText_start_sum_rub, EditText_start_sum_kop;
    RadioButton RB_active, RB_inactive;
    LinearLayout LL_start_sum;
    Calendar today_calendar;
    /**
     * Adding date shown in TV_adding_date. It is set to midnight in onCreate, changed in place by
     * the date dialog's select button and saved by addSource as epoch milliseconds.
     */
    Date today;

    /* 1 - новый кошелёк, 2 - новая копилка */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_source_coordinator);

        // A missing extra gives 0, which matches neither mode: no date hint is set, the toolbar
        // shows the fallback title, and addSource stores category 0.
        mode = getIntent().getIntExtra("MODE", 0);

        helper = new Helper(this);

        TV_adding_date = (TextView) findViewById(R.id.activity_new_source_TextView_adding_date);
        TV_adding_date_hint = (TextView) findViewById(R.id.activity_new_source_TextView_adding_date_hint);
        if (mode == 1)
            TV_adding_date_hint.setText(getString(R.string.activity_new_source_TextView_adding_date_hint_wallets));
        else if (mode == 2)
            TV_adding_date_hint.setText(getString(R.string.activity_new_source_TextView_adding_date_hint_savers));

        TV_category_title = (TextView) findViewById(R.id.activity_new_source_TextView_title_category);

        TV_category_hint = (TextView) findViewById(R.id.activity_new_source_TextView_hint_category);
        RB_active = (RadioButton) findViewById(R.id.activity_new_source_RadioButton_active);
        RB_inactive = (RadioButton) findViewById(R.id.activity_new_source_RadioButton_inactive);
        // The check listener is attached only near the end of onCreate, so this initial check does
        // not replace the category hint text.
        RB_active.setChecked(true);

        EditText_name = (EditText) findViewById(R.id.activity_new_source_EditText_name);
        EditText_start_sum_rub = (EditText) findViewById(R.id.activity_new_source_EditText_start_sum_rub);
        EditText_start_sum_kop = (EditText) findViewById(R.id.activity_new_source_EditText_start_sum_kop);

        Button_adding_date = (Button) findViewById(R.id.activity_new_source_Button_adding_date);
        Button_adding_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click, starting from the current value of today.
                pickDateDialog().show();
            }
        });

        LL_start_sum = (LinearLayout) findViewById(R.id.activity_new_source_LinearLayout_start_sum);

        today = new Date();
        // Clears the time of day so the stored adding date is local midnight; for example,
        // 14:37:05.123 on some day becomes 00:00:00.000 of that same day.
        today_calendar = Calendar.getInstance();
        today_calendar.setTime(today);
        today_calendar.set(Calendar.HOUR_OF_DAY, 0);
        today_calendar.set(Calendar.MINUTE, 0);
        today_calendar.set(Calendar.SECOND, 0);
        today_calendar.set(Calendar.MILLISECOND, 0);
        today = today_calendar.getTime();
        TV_adding_date.setText(Helper.DateF_Long.format(today));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_source_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        if (mode == 1)
            ab.setTitle(getString(R.string.activity_new_source_Title_new_wallet));
        else if (mode == 2)
            ab.setTitle(getString(R.string.activity_new_source_Title_new_saver));
        else ab.setTitle("Ошибочка :(");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_source_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSource();
            }
        });

        // One listener serves both radio buttons. It only acts for the button that became checked,
        // because the button being unchecked also fires, with isChecked false.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()){
                    case R.id.activity_new_source_RadioButton_active:
                        if (isChecked) TV_category_hint.setText(getString(R.string.activity_new_source_TextView_category_active_hint));
                        break;
                    case R.id.activity_new_source_RadioButton_inactive:
                        if (isChecked) TV_category_hint.setText(getString(R.string.activity_new_source_TextView_category_inactive_hint));
                        break;
                }
            }
        };
        RB_active.setOnCheckedChangeListener(listener);
        RB_inactive.setOnCheckedChangeListener(listener);

        // Savers always get category 1 in addSource, so the category choice is hidden. Without the
        // ADVANCED_USER preference the start-sum block is hidden too. The name field's keyboard
        // action then becomes Done, since the start-sum fields are gone.
        if (mode == 2) {
            TV_category_title.setVisibility(View.GONE);
            TV_category_hint.setVisibility(View.GONE);
            RB_active.setVisibility(View.GONE);
            RB_inactive.setVisibility(View.GONE);

            SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(this);
                if (!Pref.getBoolean("ADVANCED_USER", false)){
                    LL_start_sum.setVisibility(View.GONE);
                    EditText_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
        }

    }

    /**
     * Builds, but does not show, a date dialog set to today. Picker changes go into the local
     * calendar selected_date and are copied into today only when the select button is pressed;
     * cancelling the dialog leaves today unchanged.
     */
    private Dialog pickDateDialog(){
        final Dialog pickDateDialog = new Dialog(this, R.style.dialog);
        pickDateDialog.setContentView(R.layout.dialog_date_picker_material_new_source);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = pickDateDialog.getWindow();
        // Copies the current window attributes before overriding the size so the other attributes
        // are kept; the dialog then spans the full width and wraps its height.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final Calendar selected_date = Calendar.getInstance();
        // Starts from today, which is at midnight, and later only year, month and day are changed,
        // so the picked date also stays at midnight.
        selected_date.setTime(today);

        final DatePicker DP_datePicker = (DatePicker) pickDateDialog.findViewById(R.id.dialog_date_picker_material_new_source_datePicker);
        Button B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_new_source_Button_select);

        pickDateDialog.setCancelable(true);

		/* До Lollipop: календарь вместо спиннеров, первый день недели по локали */
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DP_datePicker.setSpinnersShown(false);
            // getCalendarView is only called from HONEYCOMB_MR1 on; the first weekday comes from
            // the default locale's Calendar.
            if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                DP_datePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
            }
        }

		/* Слушатель изменения даты */
        DatePicker.OnDateChangedListener DP_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is copied without
                // adjustment.
                selected_date.set(Calendar.YEAR, year);
                selected_date.set(Calendar.MONTH, monthOfYear);
                selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };

		/* И обработчики */
        View.OnClickListener B_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 21 and 22 the date is read straight from the picker at click time instead
                // of relying on what the change listener collected.
                if (SDK_INT == Build.VERSION_CODES.LOLLIPOP | SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) /* на этих версиях дату берём прямо из DatePicker */
                {
                    selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
                    selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
                    selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
                }

                // Only B_select is given this listener, so the check passes whenever the listener
                // runs here.
                if (v.getId() == R.id.dialog_date_picker_material_new_source_Button_select) {/* Если кнопка выбора даты */
                    today.setTime(selected_date.getTimeInMillis()); /* то запишем выбранную дату */
                    TV_adding_date.setText(Helper.DateF_Long.format(today)); /* и обновим текст на кнопке */
                    pickDateDialog.cancel(); /* и закрываем диалоговое окно */
                }
            }
        };

		/*
		Вызов init(год, месяц, день, OnDateChangedListener) инициализирует
		DatePicker с заданной датой и OnDateChangedListener'ом
		 */
        DP_datePicker.init(selected_date.get(Calendar.YEAR), selected_date.get(Calendar.MONTH), selected_date.get(Calendar.DAY_OF_MONTH), DP_listener);

		/* Теперь вешаем обработчик на кнопку */
        B_select.setOnClickListener(B_listener);
        return pickDateDialog;
    }

    public void addSource(){
        // An empty name stops the save with a snackbar and leaves the screen open; a name of only
        // spaces passes because only the length is tested.
        if (EditText_name.getText().toString().length() == 0){
            Snackbar.make(EditText_name, R.string.activity_new_source_Toast_noName, Snackbar.LENGTH_SHORT).show();
        }
        else {
            ContentValues new_source = new ContentValues();
            new_source.put("name", EditText_name.getText().toString());

            long rub = 0;
            long kop = 0;
            // Amounts are stored as a single count of kopecks: rubles times 100 plus the kopeck
            // field as entered, so 12 and 50 give 1250. An empty field counts as 0.
            if (EditText_start_sum_rub.getText().length() != 0) rub = Long.valueOf(EditText_start_sum_rub.getText().toString()) * 100;
            if (EditText_start_sum_kop.getText().length() != 0) kop = Long.valueOf(EditText_start_sum_kop.getText().toString());
            new_source.put("start_sum", rub + kop);

            // Category codes written here: active wallet 0, inactive wallet 2, saver 1, and 0 for
            // an unknown mode.
            if (mode == 1) {
                if (RB_active.isChecked())
                    new_source.put("category", 0);
                else if (RB_inactive.isChecked())
                    new_source.put("category", 2);
                else //такого условия никогдф не должно быть
                    new_source.put("category", 0);
            }
            else if (mode == 2)
                new_source.put("category", 1);
            else
                new_source.put("category", 0);

            new_source.put("adding_date", today.getTime());

            // New rows start with order_number 0, visibility 0 and aim_sum 0, with aim_sum put as
            // a long.
            new_source.put("order_number", 0);
            new_source.put("visibility", 0);
            new_source.put("aim_sum", 0L);

            // The database helper is opened just for this insert and closed right after, before
            // the widgets are updated.
            SaverDBHelper DBHelper = new SaverDBHelper(this);
            DBHelper.getWritableDatabase().insert("SOURCES", null, new_source);
            DBHelper.close();

            helper.updateWidgets();

            // RESULT_OK tells the calling activity that a row was inserted; the screen closes only
            // on this path.
            setResult(RESULT_OK);
            finish();
        }
    }
}
