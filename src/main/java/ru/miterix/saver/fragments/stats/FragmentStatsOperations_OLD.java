/*
 * Shows a bar chart of expense or income totals per group from the local SQLite database. The data
 * is filtered by type, category mode, an optional date period and a list of excluded group names.
 * The private settings fields are written by the settings dialog and the date-picker dialog and
 * read by refresh(). refresh() rebuilds the header text, asks Helper for the total and the
 * per-group stats, and redraws the chart. Tapping a bar stores the entry and rebuilds the options
 * menu so an exclude action appears; choosing that action adds the bar's name to EXCLUDED and
 * refreshes. The database is opened in onCreate and closed in onDestroy, and refresh runs on every
 * onResume.
 */
package ru.miterix.saver.fragments.stats;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Stats;

/**
 * The fragment registers itself as the chart's selection listener, so bar taps arrive in
 * onValueSelected and onNothingSelected below.
 */
public class FragmentStatsOperations_OLD
		extends Fragment
		implements
			OnChartValueSelectedListener{
	
	// Ссылки на глобальные переменные
	SaverDBHelper DBHelper;
	/**
	 * Readable database opened in onCreate and used for the category name lookup and the spinner
	 * cursor; onDestroy closes it together with the helper.
	 */
	SQLiteDatabase DB;
	BarChart BC;
	TextView TV_total_title;
	TextView TV_total;
	TextView TV_empty;
	TextView TV_info;
	Typeface tf;
	
	// Набор полей для хранения пользовательских настроек
	private int TYPE;
	/**
	 * START and END bound the period only while IS_FOR_ALL_TIME is false; TYPE is 0 for expenses
	 * and 1 for income, as refresh reads it.
	 */
	private Date START;
	private Date END;
	/**
	 * Holds one of the three mode constants below; CATEGORY_ID is read only in DISTINCT_CATEGORY
	 * mode.
	 */
	private int CATEGORY;
	public boolean IS_FOR_ALL_TIME;
	/**
	 * The _id of a row in CLASSES, taken from the spinner on Apply; until then it keeps the
	 * default 0.
	 */
	private long CATEGORY_ID;
	
	// Коллекция для хранения исключаемых при переборах объектов категорий
	ArrayList<String> EXCLUDED;
	
	// Список констант для определния режима диаграммы
	public static final int ALL_CATEGORIES  = 0;
	public static final int WITHOUT_CATEGORY = 1;
	public static final int DISTINCT_CATEGORY = 2;
	
	// Полезные значения
	boolean IS_ENTRY_SELECTED;
	/**
	 * Set as a side effect of getDataForBarChart, so it is current only after the chart data has
	 * been rebuilt.
	 */
	long TOTAL;
	/**
	 * The bar last tapped; its data object is the group name that getDataForBarChart attached,
	 * which removeEntry reads back.
	 */
	Entry SELECTED_ENTRY;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stats_operations_old, null);
		
		// Ссылки на переменные из xml
		BC = (BarChart) view.findViewById(R.id.fragment_stats_operations_bar_chart);
		// Below API 18 the chart is drawn without hardware acceleration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BC.setHardwareAccelerationEnabled(false);
		}
		TV_total = (TextView) view.findViewById(R.id.fragment_stats_operations_TextView_total_value);
		TV_total_title = (TextView) view.findViewById(R.id.fragment_stats_operations_TextView_total_title);
		TV_empty = (TextView) view.findViewById(R.id.fragment_stats_operations_EmptyView);
		TV_info = (TextView) view.findViewById(R.id.fragment_stats_operations_info);
		
		BC.setOnChartValueSelectedListener(this);
		// Gives the chart an empty data object, so it has data before the first refresh runs in
		// onResume.
		BC.setData(new BarData());
		
		
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fragment_stats_operations_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new dialog from the current fields rather than reusing an
				// earlier one.
				settingsDialog().show();
			}
		});
		
		initializeBarChart();
		// Needed so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are called.
		setHasOptionsMenu(true);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Ссылки на переменные
		DBHelper = new SaverDBHelper(getActivity());
		DB = DBHelper.getReadableDatabase();
		
		TYPE = 0;
		
		IS_FOR_ALL_TIME = true;
		
		// END is now plus one day (86,400,000 ms), and START is 31 days before END. For example,
		// if it is now 12:00 on day 10, END is 12:00 on day 11 and START is 12:00 thirty-one days
		// before that. These defaults are used only if the user switches to period mode.
		END = new Date(new Date().getTime() + 86400000L);
		long day_length = 1000 * 60 * 60 * 24;
		START = new Date(END.getTime() - (31 * day_length));
		
		CATEGORY = ALL_CATEGORIES;
		
		EXCLUDED = new ArrayList<>();
		
	}
	
	/**
	 * Both Y axes, the description and the legend are hidden, so bars are identified only by their
	 * x labels and value text.
	 */
	private void initializeBarChart() {
		BC.getAxisRight().setEnabled(false);
		BC.getAxisLeft().setEnabled(false);
		BC.setDescription("");
		BC.getLegend().setEnabled(false);
		BC.setExtraTopOffset(10);
		
	}
	
	// По ID находит категорию и возвращает её имя
	private String getSelectedCategoryName() {
    	String name = "";
    	String[] selection = new String[] { "name" };
    	String where = "_id=" + CATEGORY_ID;
    	// Looks up the category row by its numeric id; if no row matches, the method returns an
    	// empty string.
    	Cursor cursor = DB.query("CLASSES", selection, where, null, null, null, null);
    	if (cursor.moveToNext()) {
    		name = cursor.getString(cursor.getColumnIndex("name"));
    	}
    	cursor.close();
    	return name;
    }
	
	public void refresh() {
		
		// Настройка TextView
		StringBuilder builder = new StringBuilder();
		// Builds the header: the first line says all or selective expenses or income depending on
		// whether EXCLUDED is empty, then the category mode and the period are appended; a TYPE
		// other than 0 or 1 adds no first line.
		if ((TYPE == 0) & EXCLUDED.size() ==0) builder.append("Все расходы");
		if ((TYPE == 1) & EXCLUDED.size() ==0) builder.append("Все поступления");
		if ((TYPE == 0) & EXCLUDED.size() !=0) builder.append("Выборочные расходы");
		if ((TYPE == 1) & EXCLUDED.size() !=0) builder.append("Выборочные поступления");
		if (CATEGORY == ALL_CATEGORIES) builder.append("\nво всех категориях");
		if (CATEGORY == WITHOUT_CATEGORY) builder.append("\nбез категории");
		if (CATEGORY == DISTINCT_CATEGORY) builder.append("\nв категории \"" + getSelectedCategoryName() + "\"");
		
		if (IS_FOR_ALL_TIME) {
			builder.append(" за все время");
		} else {
			builder.append(" за период с \n" + Helper.DateF_Long.format(START) + " по " + Helper.DateF_Long.format(END) );
		}
		TV_info.setText(builder.toString());
		
		// Установка данных в диаграмму
		if (TYPE == 0) {
			TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_expenses));
			TV_total.setTextColor(getResources().getColor(R.color.RED_800));
		}
		if (TYPE == 1) {
			TV_total_title.setText(getString(R.string.activity_statistics_TextView_total_title_income));
			TV_total.setTextColor(getResources().getColor(R.color.GREEN_800));
		}
		
		// getDataForBarChart also recomputes TOTAL, so the total text set further down matches the
		// bars.
		BC.setData(getDataForBarChart());
		BC.notifyDataSetChanged();
		// At most six bars are shown at once and at least one; the view is then scrolled to the
		// first bar and zoomed out step by step.
		BC.setVisibleXRangeMaximum(6);
		BC.setVisibleXRangeMinimum(1);
		BC.invalidate();
		BC.animateY(3000);
		BC.centerViewTo(0, 0, YAxis.AxisDependency.LEFT);
		
		BC.zoomOut();
		BC.zoomOut();
		BC.zoomOut();
		BC.zoomOut();
		BC.zoomOut();
		BC.zoomOut();
		
		// Изменение значение итоговой суммы
		TV_total.setText(Helper.formatLongValue(TOTAL));
		
		// Data set 0 always exists because getDataForBarChart builds exactly one set, possibly
		// with no entries; an empty set swaps the chart for the empty-state text.
		if (BC.getData().getDataSetByIndex(0).getEntryCount() == 0) {
			TV_empty.setVisibility(View.VISIBLE);
			BC.setVisibility(View.GONE);
		
		}
		else {
			TV_empty.setVisibility(View.GONE);
			BC.setVisibility(View.VISIBLE);
		}
		
	}
	
	private BarData getDataForBarChart() {
		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<BarEntry> yVals1 = new ArrayList<>();

		Helper helper = new Helper(getActivity());
		// The same filter arguments go to both calls, so the total and the bars describe the same
		// selection of operations.
		TOTAL = helper.getTotal(TYPE, EXCLUDED, CATEGORY, CATEGORY_ID, IS_FOR_ALL_TIME, START, END);
		ArrayList<Stats> stats = helper.getStats(TYPE, EXCLUDED, CATEGORY, CATEGORY_ID, IS_FOR_ALL_TIME, START, END);

		int i = 0;
		for (Stats temp : stats) {
			xVals.add(temp.getName());
			// Each bar gets the stat's total as its value, its list position as the x index, and
			// its name as attached data; for example, the third stat becomes x index 2.
			yVals1.add(new BarEntry(temp.getTotal(), i, temp.getName()));
			i++;
		}

		BarDataSet set1 = new BarDataSet(yVals1, "");

		ArrayList<Integer> colors = new ArrayList<>();
		// Bars take colours from this list in order; the chart library cycles through it when
		// there are more bars than colours.
		for (int clr : Helper.MATERIAL_DESIGN_COLORS) {
			colors.add(clr);
		}

		set1.setColors(colors);

		// The names double as x-axis labels, in the same order as the entries.
		BarData data = new BarData(xVals, set1);
		data.setValueFormatter(new BarChartFormat());
		data.setValueTextSize(12f);
		data.setValueTextColor(Color.BLACK);
		data.setValueTypeface(tf);

		return data;
	}

	/**
	 * Value labels cast the float to long before formatting, so 1234.7 is shown as
	 * formatLongValue(1234).
	 */
	class BarChartFormat implements ValueFormatter {

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			long sum = (long)value;
			return Helper.formatLongValue(sum);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_activity_statistics, menu);
		// The exclude item comes with the inflated menu but is removed here; onPrepareOptionsMenu
		// adds it back only while a bar is selected.
		menu.removeItem(R.id.menu_activity_statistics_remove);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		if (IS_ENTRY_SELECTED) {
			// The null check keeps repeated menu preparation from adding a second exclude item.
			if (menu.findItem(R.id.menu_activity_statistics_remove) == null) {
				menu.add(Menu.NONE, R.id.menu_activity_statistics_remove, 1, "Исключить");
				menu.findItem(R.id.menu_activity_statistics_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.findItem(R.id.menu_activity_statistics_remove).setIcon(R.drawable.ic_clear_white_48dp);
			}
		}
		else {
			menu.removeItem(R.id.menu_activity_statistics_remove);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean temp = true;
		
		if (item.getItemId() == R.id.menu_activity_statistics_reset) {
			reset();
			// reset clears the selection, so the menu is rebuilt to drop the exclude action.
			getActivity().invalidateOptionsMenu();
		}
		else if (item.getItemId() == R.id.menu_activity_statistics_remove) {
			removeEntry();
		}
		else {
			temp = super.onOptionsItemSelected(item);
		}
		return temp;
	}
	
	/**
	 * Reached only from the exclude action, which exists only while a bar is selected, so
	 * SELECTED_ENTRY has been set by then.
	 */
	public void removeEntry() {
		
		// Последнюю оставшуюся запись исключить нельзя
		if (BC.getData().getDataSetByIndex(0).getEntryCount() != 1) {
			// Exclusions pile up by name until reset or Apply clears the list; each refresh passes
			// the whole list to Helper.
			EXCLUDED.add((String)SELECTED_ENTRY.getData());
			// Убираем подсветку
			BC.highlightValue(null);
			// Clearing the flag together with the highlight keeps the menu in step with what is
			// shown as selected.
			IS_ENTRY_SELECTED = false;
			
			// Установка данных
			refresh();
			// Обновление информации в ActionBar
			getActivity().invalidateOptionsMenu();
		
		}
	}


	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		IS_ENTRY_SELECTED = true;
		SELECTED_ENTRY = e;
		// The menu is rebuilt so onPrepareOptionsMenu can add the exclude action.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onNothingSelected() {
		IS_ENTRY_SELECTED = false;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Undoes exclusions and the selection only; type, category mode and period stay as they are.
	 */
	private void reset() {
		// Изменяем состояние полей
		EXCLUDED = new ArrayList<>();
		
		// Убираем подсветку
		BC.highlightValue(null);
		IS_ENTRY_SELECTED = false;
		
		// Установка данных
		refresh();
	}
	
	public Dialog settingsDialog() {
    	
    	// The widgets start from the current fields, and nothing is written back until Apply is
    	// pressed, except for the period flag set by the date buttons.
    	final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(R.layout.dialog_stats_operations_settings);
		dialog.setCancelable(true);
		
		LinearLayout LL = (LinearLayout) dialog.findViewById(R.id.dialog_stats_operations_settings_LilearLayout);
		
		RadioButton RB_allTime = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_allTime);
		RadioButton RB_period = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_Period);
		RadioButton RB_expenses = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_expenses);
		RadioButton RB_income = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_income);
		RadioButton RB_allCategories = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_allCategories);
		RadioButton RB_withoutCategory = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_withoutCategory);
		RadioButton RB_distinctCategory = (RadioButton) dialog.findViewById(R.id.dialog_stats_operations_settings_RadioButton_distinctCategory);
		
		Spinner S_categories = (Spinner) dialog.findViewById(R.id.dialog_stats_operations_settings_Spinner_category);
		
		Button B_start = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_start);
		Button B_end = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_end);
		Button B_cancel = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_cancel);
		Button B_apply = (Button) dialog.findViewById(R.id.dialog_stats_operations_settings_Button_apply);
		
		// Установка параметров виджетов
		if (TYPE == 0) RB_expenses.setChecked(true);
		if (TYPE == 1) RB_income.setChecked(true);
		
		// Настройка адаптера для Спиннера
		String[] columns = new String[] { "_id", "name", "category" };
		// Ordered by category, then by name. The cursor is handed to the adapter, which reads from
		// it while the spinner is shown, and is closed when the dialog goes.
		Cursor categories = DB.query("CLASSES", columns, null, null, null, null, "category, name");
		// The adapter is registered as a content observer on the cursor, so it is notified if the
		// cursor's content changes.
		SpinnerCategoriesCursorAdapter categories_adapter = new SpinnerCategoriesCursorAdapter(getActivity(), categories, SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		S_categories.setAdapter(categories_adapter);
		
		// Both date buttons show the stored bounds even in all-time mode, where the row that holds
		// them is hidden.
		B_start.setText(Helper.DateF_Short.format(START));
		B_end.setText(Helper.DateF_Short.format(END));
		
		if (IS_FOR_ALL_TIME) {
			RB_allTime.setChecked(true);
			LL.setVisibility(View.GONE);
		} else {
			RB_period.setChecked(true);
			LL.setVisibility(View.VISIBLE);
		}
		
		/*
		 * Категории
		 *  - Если нет ни одной категории, выбор категории скрывается
		 *  - Режим работы со всеми категориями / вне категорий / в конкретной категории
		 */
		if (categories.getCount() == 0) {
			// With no categories, only the all-categories option is left visible.
			RB_distinctCategory.setVisibility(View.GONE);
			S_categories.setVisibility(View.GONE);
			RB_withoutCategory.setVisibility(View.GONE);
		}
		if (CATEGORY == DISTINCT_CATEGORY) {
			RB_distinctCategory.setChecked(true);
			S_categories.setVisibility(View.VISIBLE);
			// The spinner starts on the category shown, so Apply keeps it unless another is picked.
			for (int i = 0; i < categories_adapter.getCount(); i++) {
				// Row ids from the _id column are distinct, so at most one position matches; if
				// none does, the spinner keeps its first position.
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
		
		
		// Опишем поведение виджетов
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_stats_operations_settings_Button_start:
					// A date button closes this dialog and opens the picker, which later opens a
					// new settings dialog, so radio choices not yet applied are lost. The period
					// flag is set at once so the new dialog opens in period mode.
					dialog.cancel();
					IS_FOR_ALL_TIME = false;
					pickDateDialog(R.id.dialog_stats_operations_settings_Button_start).show();
					break;
				case R.id.dialog_stats_operations_settings_Button_end:
					dialog.cancel();
					IS_FOR_ALL_TIME = false;
					pickDateDialog(R.id.dialog_stats_operations_settings_Button_end).show();
					break;
				case R.id.dialog_stats_operations_settings_Button_cancel:
					dialog.cancel();
					break;
				case R.id.dialog_stats_operations_settings_Button_apply:
					// Apply always clears the exclusions, since names excluded under the old
					// filters may not apply to the new ones.
					EXCLUDED = new ArrayList<>();
					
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
						// For a cursor-backed adapter the selected item id is the row's _id, the
						// same value getSelectedCategoryName queries by.
						CATEGORY_ID = S_categories.getSelectedItemId();
					}
					
					// Cancelling dismisses the dialog, which fires the dismiss listener below and
					// closes the spinner's cursor before refresh runs.
					dialog.cancel();
					
					refresh();
					
					break;

				default:
					break;
				}
			}
		};
		
		CompoundButton.OnCheckedChangeListener RB_listener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.dialog_stats_operations_settings_RadioButton_allCategories:
					// These handlers only show or hide the spinner and the period row; the fields
					// change only on Apply.
					if (isChecked) S_categories.setVisibility(View.GONE);
					break;
				case R.id.dialog_stats_operations_settings_RadioButton_withoutCategory:
					if (isChecked) S_categories.setVisibility(View.GONE);
					break;
				case R.id.dialog_stats_operations_settings_RadioButton_distinctCategory:
					if (isChecked) S_categories.setVisibility(View.VISIBLE);
					break;
				case R.id.dialog_stats_operations_settings_RadioButton_allTime:
					if (isChecked) LL.setVisibility(View.GONE);
					break;
				case R.id.dialog_stats_operations_settings_RadioButton_Period:
					if (isChecked) LL.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		};
		
		// Регистрация обработчиков
    	B_start.setOnClickListener(listener);
    	B_end.setOnClickListener(listener);
    	B_cancel.setOnClickListener(listener);
    	B_apply.setOnClickListener(listener);
    	RB_allTime.setOnCheckedChangeListener(RB_listener);
    	RB_period.setOnCheckedChangeListener(RB_listener);
    	RB_allCategories.setOnCheckedChangeListener(RB_listener);
    	RB_withoutCategory.setOnCheckedChangeListener(RB_listener);
    	RB_distinctCategory.setOnCheckedChangeListener(RB_listener);
    	// Every way of closing the dialog, whether Cancel, Apply, a date button or the back key,
    	// passes through dismiss, so the cursor is closed once per dialog.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
    		public void onDismiss(DialogInterface d) {
    			categories.close();
    		}
    	});
    	
    	return dialog;

    }
	
	private Dialog pickDateDialog(int buttonID) {
    	
    	final int ID = buttonID;
    	final Dialog pickDateDialog = new Dialog(getActivity(), R.style.dialog);
		pickDateDialog.setContentView(R.layout.dialog_date_picker_planning);
		
		// The picker window stretches to the full screen width and wraps its height.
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
				// The picked day is cut to local midnight, so 15:42 on a given day becomes 00:00
				// of that day. The default END keeps the current time of day until the user picks
				// a new end date.
				Date newDate = CV.getSelectedDate().getDate();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(newDate);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				newDate = calendar.getTime();
				
				if (ID == R.id.dialog_stats_operations_settings_Button_start) START = newDate;
				if (ID == R.id.dialog_stats_operations_settings_Button_end) END = newDate;
				pickDateDialog.cancel();
				// After storing the date, a new settings dialog opens showing it; the choice takes
				// effect in the chart only after Apply.
				settingsDialog().show();
			}
		});
		
		// The current date is used only if the id matches neither date button.
		Date oldDate = new Date();
		switch (ID) {
		case R.id.dialog_stats_operations_settings_Button_start:
			oldDate = START;
			break;
		case R.id.dialog_stats_operations_settings_Button_end:
			oldDate = END;
			break;
		default:
			break;
		}
		
		// The calendar both selects the stored date and opens on its month.
		CV.setSelectedDate(oldDate);
		CV.setCurrentDate(oldDate);
	    
	    pickDateDialog.setCancelable(true);
	    
	    return pickDateDialog;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume rebuilds the chart from the current settings and database
		// contents.
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database that was opened in onCreate, before the helper that created it.
		DB.close();
		DBHelper.close();
	}
}
