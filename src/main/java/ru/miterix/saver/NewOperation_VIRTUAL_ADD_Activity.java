/*
 * Records money put into one source as a single "virtual_add" row in the OPERATIONS table, with no
 * source it comes from. onCreate binds the views, reads the operation date from the intent and
 * hides the hint when the SHOW_HINTS preference is false. onResume opens the database, loads the
 * sources for that date into the spinner and preselects the source whose ID came in the "_id"
 * extra. The floating button checks the sum, inserts the row, refreshes widgets and finishes with
 * RESULT_OK. onStop starts the usage recount service and closes the database.
 */
package ru.miterix.saver;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Source;
import ru.miterix.saver.services.RecountSourcesUsage;

public class NewOperation_VIRTUAL_ADD_Activity extends AppCompatActivity
{

	/**
	 * DB and DBHelper are set in onResume and closed in onStop; the save handler uses DB in
	 * between.
	 */
	SQLiteDatabase DB;
	SaverDBHelper DBHelper;
	Helper helper;

	Activity activity;

	/**
	 * Rebuilt on every onResume; checkForGivenSource and the save handler both index it by spinner
	 * position.
	 */
	ArrayList<Source> Sources;
	SpinnerSourceArrayAdapter adapter;
	Date date;
	Calendar calendar;

	EditText EditText_comment;
	EditText EditText_sum_rub, EditText_sum_kop;
	Spinner Spinner_source;
	CheckBox CB_comment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Holds this instance and is assigned before super.onCreate runs.
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_operation_virtual_add_coordinator);

		EditText_comment = (EditText) findViewById(R.id.activity_new_operation_EditText_comment);

		CB_comment = (CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);
		// The box starts unchecked, so the comment field is hidden until the user checks it.
		CB_comment.setChecked(false);
		CB_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					EditText_comment.setVisibility(View.VISIBLE);
				} else
				{
					EditText_comment.setVisibility(View.GONE);
				}
			}
		});

		EditText_sum_rub = (EditText) findViewById(R.id.activity_new_operation_virtual_add_EditText_sum_rub);
		EditText_sum_kop = (EditText) findViewById(R.id.activity_new_operation_virtual_add_EditText_sum_kop);

		Spinner_source = (Spinner) findViewById(R.id.activity_new_operation_virtual_add_Spinner_source);
		// The date comes from the "extra_date" extra in milliseconds, or the current time if it is
		// absent. It is used for the subtitle, the source lookup and the stored operation date.
		date = new Date(getIntent().getLongExtra("extra_date", new Date().getTime()));

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_virtual_add_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_put_in_saver));
		getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_virtual_add_fab);
		fab.setOnClickListener(onFABclick);

		TextView TV_hint = (TextView) findViewById(R.id.activity_new_operation_virtual_add_hint);
		// The hint is shown by default (the preference defaults to true) and is hidden only when
		// SHOW_HINTS is stored as false.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_HINTS", true))
		{
			TV_hint.setVisibility(View.GONE);
		}


	}

	@Override
	protected void onResume()
	{
		super.onResume();

		DBHelper = new SaverDBHelper(this);
		DB = DBHelper.getReadableDatabase();

		helper = new Helper(this);

		Sources = new ArrayList<>();
		// Sources are reloaded for the operation date on each resume, so the selection below is
		// computed against the new list.
		Sources = helper.fillSourcesArray(date, 1);

		adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);

		Spinner_source.setAdapter(adapter);
		Spinner_source.setEmptyView((TextView) findViewById(R.id.activity_new_operation_virtual_add_Spinner_source_emptyView));
		// Preselection runs after setAdapter because positions refer to the new list. Since it
		// repeats on each resume, a selection the user made is reset to the given source when the
		// screen comes back.
		Spinner_source.setSelection(checkForGivenSource());
	}

	// Position of the source passed in the intent, or 0 if none was given or found
	public int checkForGivenSource()
	{
		int position = 0;
		int SourceID = getIntent().getIntExtra("_id", 0);
		if (SourceID != 0)
		{
			// The loop counts positions until an ID matches. For example, with IDs [4, 7, 9] and
			// "_id" 7 it breaks at position 1.
			for (Source temp : Sources)
			{
				if (temp.getID() == SourceID)
				{
					break;
				}
				position++;
			}
			// With no match the loop runs to the end, so position equals the list size. For
			// example, "_id" 5 over [4, 7, 9] leaves 3, which falls back to 0.
			return (position < Sources.size()) ? position : 0;

		} else return position;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Runs on every stop, including the one that follows finish() after a save.
		Intent updateUsages = new Intent(NewOperation_VIRTUAL_ADD_Activity.this, RecountSourcesUsage.class);
		startService(updateUsages);
		// The database opened by onResume is closed here, and the next onResume opens it again.
		if (DBHelper != null) DBHelper.close();
	}

	private Dialog getFullVersionForCommentsDialog()
	{
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
		dialog.setCancelable(true);

		Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
		Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);


		// One listener handles both buttons by view id. "More" cancels the dialog before opening
		// FullVersionActivity.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.dialog_get_full_version_for_operation_comments_Button_cancel:
						dialog.cancel();
						break;

					case R.id.dialog_get_full_version_for_operation_comments_Button_more:
						dialog.cancel();

						Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
						startActivity(intent);
						break;
				}
			}
		};

		B_cancel.setOnClickListener(listener);
		B_more.setOnClickListener(listener);

		return dialog;
	}


	public void startCalculator(View view)
	{
		Intent myIntent = new Intent(this, CalculatorActivity.class);
		// The same request code is checked in onActivityResult.
		startActivityForResult(myIntent, CalculatorActivity.REQUEST_CALCULATOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The calculator total is in kopecks and is split into the two fields. For example, 1205
		// gives "12" and "5", and 1200 gives "12" and "0".
		if (requestCode == CalculatorActivity.REQUEST_CALCULATOR & resultCode == Activity.RESULT_OK)
		{
			long RESULT = data.getLongExtra("CALCULATION_RESULT", 0);
			EditText_sum_rub.setText(Long.toString(RESULT / 100));
			EditText_sum_kop.setText(Long.toString(RESULT % 100));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private Dialog getFullVersionForCalculatorDialog()
	{
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.dialog_get_full_version_for_calculator);
		dialog.setCancelable(true);

		Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_cancel);
		Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_calculator_Button_more);


		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.dialog_get_full_version_for_calculator_Button_cancel:
						dialog.cancel();
						break;

					case R.id.dialog_get_full_version_for_calculator_Button_more:
						dialog.cancel();

						Intent intent = new Intent(getApplicationContext(), FullVersionActivity.class);
						startActivity(intent);
						break;
				}
			}
		};

		B_cancel.setOnClickListener(listener);
		B_more.setOnClickListener(listener);

		return dialog;
	}

	public View.OnClickListener onFABclick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The empty-list test comes first because with no items the spinner has no selected
			// position to pass to getItem.
			if (Sources.size() == 0)
			{
				Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSources, Snackbar.LENGTH_SHORT).show();
			} else if (EditText_sum_rub.getText().length() == 0 && EditText_sum_kop.getText().length() == 0)
			{
				// Only both fields empty stops here; either field alone is enough to go on.
				Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSum, Snackbar.LENGTH_SHORT).show();
			} else
			{
				// sum is stored in kopecks
				long sum = 0;
				if (EditText_sum_rub.getText().length() != 0)
				{
					// For example, rubles "12" and kopecks "5" give 1205. Kopecks "150" alone
					// gives 150, because the kopeck value is added without splitting.
					sum = Long.valueOf(EditText_sum_rub.getText().toString()) * 100;
				}
				if (EditText_sum_kop.getText().length() != 0)
				{
					sum += Long.valueOf(EditText_sum_kop.getText().toString());
				}
				if (sum == 0)
				{
					// Inputs such as "0" or "00" pass the empty check but add up to 0 and are
					// rejected here.
					Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_zeroSum, Snackbar.LENGTH_SHORT).show();
				} else
				{
					ContentValues operation = new ContentValues();
					// The row has category 6 and name "virtual_add". from_source is 0 and
					// to_source is the selected source's ID, while plan_id and class are 0.
					operation.put("category", 6);
					operation.put("name", "virtual_add");
					operation.put("date", date.getTime());
					operation.put("sum", sum);
					operation.put("from_source", 0);
					operation.put("to_source", adapter.getItem(Spinner_source.getSelectedItemPosition()).getID());
					operation.put("plan_id", 0);
					// The column holds the current time negated. For example, a clock reading of
					// 1000 ms is stored as -1000.
					operation.put("adding_date", -new Date().getTime());
					operation.put("class", 0);
					// The comment is the typed text only when the box is checked and the text is
					// non-empty; every other case stores "".
					if (CB_comment.isChecked())
					{
						String comment = EditText_comment.getText().toString();
						if (!comment.isEmpty())
						{
							operation.put("comment", comment);
						} else
						{
							operation.put("comment", "");
						}
					} else
					{
						operation.put("comment", "");
					}

					DB.insert("OPERATIONS", null, operation);

					// After the insert, widgets are refreshed and the caller gets RESULT_OK.
					// finish() then leads to onStop, which starts the recount and closes the
					// database.
					helper.updateWidgets();

					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		}
	};

}
