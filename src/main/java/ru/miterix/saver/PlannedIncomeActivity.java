/*
 * Lists the PLANS rows whose category is 1 and lets the user act on several of them at once.
 * onCreate opens a readable database, binds a cursor adapter to the list and sets the toolbar
 * subtitle from the planning period stored in shared preferences. onResume re-runs the query, and
 * each dialog action calls onResume directly so the list refreshes after Helper changes the data.
 * Long-press multi-select starts a contextual action bar, saved in CAB, whose items open dialogs
 * that delete plans, edit their sums or names, or set their planning date. The floating button
 * opens NewPlanActivity for a new income plan.
 */
package ru.miterix.saver;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.ListViewPlanCursorAdapter;
import ru.miterix.saver.database.SaverDBHelper;

public class PlannedIncomeActivity extends AppCompatActivity {

	SaverDBHelper DBHelper;
	SQLiteDatabase DB;
	ListViewPlanCursorAdapter adapter;
	Helper helper;

	ListView LV_Plans;
	TextView TV_EmptyView;
	/**
	 * Set in onCreateActionMode and finished by every dialog button. Dialogs open only from action
	 * items, so this is set by the time a button uses it.
	 */
	ActionMode CAB;
	ActionBar actionBar;

	/**
	 * The same projection and filter serve the first query and every re-query in onResume, so a
	 * change here affects both.
	 */
	String[] columns = {"_id", "category", "name", "sum", "operation_id", "state", "planning_date"};
	String selection = "category=1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planned_income_coordinator);

		SharedPreferences planning_pref = getSharedPreferences("planning_preferences", MODE_PRIVATE);
		// Missing keys default to 0, so the subtitle then shows the epoch date instead of failing.
		Date start = new Date(planning_pref.getLong("PREFERENCES_START_DATE", 0));
		Date end = new Date(planning_pref.getLong("PREFERENCES_END_DATE", 0));

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_planned_income_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(R.string.title_activity_planned_income);
		// Built once here, because onResume does not touch the subtitle; a changed period shows
		// only after the activity is recreated.
		getSupportActionBar().setSubtitle(" c " + Helper.DateF_Short.format(start) + " до " + Helper.DateF_Short.format(end));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		DBHelper = new SaverDBHelper(this);
		// Kept open for the whole activity lifetime and closed through DBHelper.close in
		// onDestroy.
		DB = DBHelper.getReadableDatabase();

		helper = new Helper(this);

		LV_Plans = (ListView) findViewById(R.id.activity_planned_income_ListView);
		TV_EmptyView = (TextView) findViewById(R.id.activity_planned_income_ListView_emptyView);

		// onResume always runs after onCreate and replaces this cursor, so the order the user sees
		// is the one in onResume, not operation_id.
		Cursor cursor = DB.query("PLANS", columns, selection, null, null, null, "operation_id");

		adapter = new ListViewPlanCursorAdapter(this, R.layout.list_view_item_plan, cursor, ListViewPlanCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		LV_Plans.setAdapter(adapter);

		LV_Plans.setEmptyView(TV_EmptyView);

		// Modal multiple choice makes a long press start the action mode served by listener below.
		LV_Plans.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		LV_Plans.setMultiChoiceModeListener(listener);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_planned_income_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), NewPlanActivity.class);
				intent.putExtra("PLAN_TYPE", NewPlanActivity.TYPE_INCOME);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// changeCursor closes the previous cursor, so repeated calls from the dialogs do not leak
		// cursors.
		Cursor cursor = DB.query("PLANS", columns, selection, null, null, null, "state ASC, sum DESC");
		adapter.changeCursor(cursor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the cursor closes it before the helper closes the database under it.
		adapter.changeCursor(null);
		DBHelper.close();
	}

	AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
											  long id, boolean checked) {

			// Получаем количество выбранных элементов
			int SELECTION = LV_Plans.getCheckedItemIds().length;
			// Устанавливаем заголовок панели
			mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Загрузка CAB меню
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_plans, menu);
			CAB = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Определяем действие
			switch (item.getItemId()) {
				case R.id.context_menu_plans_delete:
					// Each item opens a dialog over the currently checked IDs and returns false.
					// The action mode stays open until a dialog button finishes it, so backing out
					// of a dialog keeps the selection.
					deletePlansDialog(LV_Plans.getCheckedItemIds()).show();
					break;

				case R.id.context_menu_plans_edit:
					editPlansDialog(LV_Plans.getCheckedItemIds()).show();
					break;

				case R.id.context_menu_plans_date:
					editPlanningDateDialog(LV_Plans.getCheckedItemIds()).show();
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};

	/**
	 * Builds a cancelable dialog whose three buttons share one click listener that switches on the
	 * clicked view's id.
	 */
	private Dialog deletePlansDialog(final long[] IDs) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_delete_plans);

		Button B_cancel = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_cancel);
		Button B_delete = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_delete);
		Button B_removeConnections = (Button) dialog.findViewById(R.id.dialog_delete_plans_Button_removeConnections);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialog_delete_plans_Button_cancel:
						dialog.cancel();
						CAB.finish();
						break;

					case R.id.dialog_delete_plans_Button_delete:
						// Order matters: the data change comes first, then the action mode is
						// finished, widgets are refreshed, and onResume re-queries so the list
						// reflects the new rows.
						helper.deletePlans(IDs);
						dialog.cancel();
						CAB.finish();
						helper.updateWidgets();
						onResume();
						break;

					case R.id.dialog_delete_plans_Button_removeConnections:
						// Same closing sequence as delete, but the Helper call removes the plans'
						// connections instead of the rows.
						helper.removePlansConnections(IDs);
						dialog.cancel();
						CAB.finish();
						helper.updateWidgets();
						onResume();
						break;
				}
			}
		};

		B_cancel.setOnClickListener(listener);
		B_delete.setOnClickListener(listener);
		B_removeConnections.setOnClickListener(listener);

		return dialog;
	}

	/**
	 * Builds a bulk edit dialog where each checkbox enables one change, sum or name, applied to
	 * all checked IDs.
	 */
	private Dialog editPlansDialog(final long[] IDs) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_edit_plans);

		final CheckBox CB_change_sum = (CheckBox) dialog.findViewById(R.id.dialog_edit_plans_CheckBox_change_sum);
		final EditText ET_sum_rub = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_rub);
		final EditText ET_sum_kop = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_kop);
		final CheckBox CB_rename = (CheckBox) dialog.findViewById(R.id.dialog_edit_plans_CheckBox_rename);
		final EditText ET_rename = (EditText) dialog.findViewById(R.id.dialog_edit_plans_EditText_rename);
		Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_plans_Button_cancel);
		Button B_apply = (Button) dialog.findViewById(R.id.dialog_edit_plans_Button_apply);

		// The inputs start hidden and the checkbox listener shows them, so their visibility always
		// follows the checkbox state.
		ET_sum_rub.setVisibility(View.GONE);
		ET_sum_kop.setVisibility(View.GONE);
		ET_rename.setVisibility(View.GONE);

		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				switch (v.getId()) {
					case R.id.dialog_edit_plans_CheckBox_change_sum:
						if (isChecked) {
							ET_sum_rub.setVisibility(View.VISIBLE);
							ET_sum_kop.setVisibility(View.VISIBLE);
						} else {
							ET_sum_rub.setVisibility(View.GONE);
							ET_sum_kop.setVisibility(View.GONE);
						}
						break;

					case R.id.dialog_edit_plans_CheckBox_rename:
						if (isChecked) {
							ET_rename.setVisibility(View.VISIBLE);
						} else {
							ET_rename.setVisibility(View.GONE);
						}
						break;
				}
			}
		};

		CB_change_sum.setOnCheckedChangeListener(listener);
		CB_rename.setOnCheckedChangeListener(listener);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialog_edit_plans_Button_apply:

						// Если требуется изменить сумму
						if (CB_change_sum.isChecked()) {
							// Если поле не пустое
							long rub = 0, kop = 0;
							// Rubles are scaled to kopecks and added to the kopeck field: rub 12
							// and kop 5 give 1205, and kop 150 gives 1350. Both fields empty store
							// a sum of 0 while the checkbox is checked.
							if (ET_sum_rub.getText().length() != 0) {
								rub = Long.valueOf(ET_sum_rub.getText().toString()) * 100;
							}
							if (ET_sum_kop.getText().length() != 0) {
								kop = Long.valueOf(ET_sum_kop.getText().toString());
							}
							long sum = rub + kop;

							helper.changePlannedSums(IDs, sum);
						}

						// Если требуется задать новое имя
						if (CB_rename.isChecked()) {
							// The rename runs whenever the box is checked, including with empty
							// text.
							helper.renamePlans(IDs, ET_rename.getText().toString());
						}

						// Cancel skips the widget update and re-query because nothing was written.
						dialog.cancel();
						CAB.finish();
						helper.updateWidgets();
						onResume();
						break;

					case R.id.dialog_edit_plans_Button_cancel:
						dialog.cancel();
						CAB.finish();
						break;
				}
			}
		};

		B_apply.setOnClickListener(onClickListener);
		B_cancel.setOnClickListener(onClickListener);

		return dialog;
	}

	/**
	 * Builds a date picker dialog that writes one planning date, or 0 on reset, to every checked
	 * plan.
	 */
	private Dialog editPlanningDateDialog(final long[] IDs) {
		final Dialog pickDateDialog = new Dialog(this, R.style.dialog);
		pickDateDialog.setContentView(R.layout.dialog_date_picker_material_plans);

		// Copies the current window attributes and overrides only the size, so the dialog spans
		// the screen width.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		final Window window = pickDateDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		// Starts as the current moment, so Select without touching the picker stores today with
		// the current time of day.
		final Calendar selected_date = Calendar.getInstance();

		// Data initialization
		final DatePicker DP_datePicker;
		Button B_select, B_reset;

		DP_datePicker = (DatePicker) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_datePicker);
		B_select = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_select);
		B_reset = (Button) pickDateDialog.findViewById(R.id.dialog_date_picker_material_plans_Button_reset);

		pickDateDialog.setCancelable(true);

		// Material design DatePicker in previous SDK
		final int SDK_INT = Build.VERSION.SDK_INT;
		// Below Lollipop the spinners are hidden so only the calendar view shows. From
		// HONEYCOMB_MR1 the calendar's first day of week follows the default locale.
		if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Below Lollipop hide the spinners and show the calendar view
			DP_datePicker.setSpinnersShown(false);

			if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				DP_datePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
			}
		}

		DatePicker.OnDateChangedListener DP_listener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day are updated; the time of day taken when the dialog was
				// built stays in the stored millis.
				selected_date.set(Calendar.YEAR, year);
				selected_date.set(Calendar.MONTH, monthOfYear);
				selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};

		View.OnClickListener B_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Workaround for Lollipop DatePicker: read the date directly from the picker
				if (SDK_INT == Build.VERSION_CODES.LOLLIPOP | SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
					// Overwrites whatever the change listener recorded, so on these two versions
					// the picker's current fields decide the date.
					selected_date.set(Calendar.YEAR, DP_datePicker.getYear());
					selected_date.set(Calendar.MONTH, DP_datePicker.getMonth());
					selected_date.set(Calendar.DAY_OF_MONTH, DP_datePicker.getDayOfMonth());
				}

				switch (v.getId()) {
					case R.id.dialog_date_picker_material_plans_Button_select:
						// Set the selected date as the planning date
						helper.setPlansPlanningDate(IDs, selected_date.getTimeInMillis());
						break;

					case R.id.dialog_date_picker_material_plans_Button_reset:
						// Reset the planning date
						helper.setPlansPlanningDate(IDs, 0);
						break;
				}

				// Both buttons fall through to the same closing sequence used by the other
				// dialogs.
				pickDateDialog.cancel();
				CAB.finish();
				helper.updateWidgets();
				onResume();
			}
		};

		// Initialising with today and attaching DP_listener here is what keeps selected_date
		// tracking the picker on other versions.
		DP_datePicker.init(selected_date.get(Calendar.YEAR), selected_date.get(Calendar.MONTH),
				selected_date.get(Calendar.DAY_OF_MONTH), DP_listener);

		B_select.setOnClickListener(B_listener);
		B_reset.setOnClickListener(B_listener);

		return pickDateDialog;
	}
}
