/*
 * Records a transfer of money between two sources as one row in the OPERATIONS table. onCreate
 * binds the views and reads the operation date from the intent. onResume opens the database and
 * loads the sources for that date into one adapter that both spinners share. The floating button
 * checks the input, builds the row, inserts it, refreshes widgets and finishes with RESULT_OK. The
 * calculator screen can fill the sum fields through onActivityResult, and onStop starts the usage
 * recount service and closes the database.
 */
package ru.miterix.saver;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

public class NewOperation_TRANSFER_Activity extends AppCompatActivity
{

	/**
	 * DB and DBHelper are set in onResume and closed in onStop, so the save handler can use DB
	 * only while the activity is resumed.
	 */
	SQLiteDatabase DB;
	SaverDBHelper DBHelper;
	Helper helper;

	/**
	 * Rebuilt on every onResume; the save handler reads items from it by spinner position.
	 */
	ArrayList<Source> Sources;
	/**
	 * One adapter backs both spinners, so a given position means the same Source in either
	 * spinner.
	 */
	SpinnerSourceArrayAdapter adapter;
	Date date;
	Calendar calendar;

	EditText EditText_comment;
	EditText EditText_sum_rub, EditText_sum_kop;
	Spinner Spinner_from_source, Spinner_to_source;
	CheckBox CB_comment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_operation_transfer_coordinator);

		EditText_comment = (EditText) findViewById(R.id.activity_new_operation_EditText_comment);

		CB_comment = (CheckBox) findViewById(R.id.activity_new_operation_CheckBox_comment);
		// The checkbox starts unchecked, so the comment field stays hidden until the user checks
		// it, and an unchecked box means the saved comment is "".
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

		EditText_sum_rub = (EditText) findViewById(R.id.activity_new_operation_transfer_EditText_sum_rub);
		EditText_sum_kop = (EditText) findViewById(R.id.activity_new_operation_transfer_EditText_sum_kop);

		Spinner_from_source = (Spinner) findViewById(R.id.activity_new_operation_transfer_Spinner_from_source);
		Spinner_to_source = (Spinner) findViewById(R.id.activity_new_operation_transfer_Spinner_to_source);
		// The date is read from the "extra_date" extra in milliseconds and falls back to the
		// current time. The same value is shown as the subtitle, passed to fillSourcesArray and
		// stored as the operation date.
		date = new Date(getIntent().getLongExtra("extra_date", new Date().getTime()));

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_new_transfer_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.activity_new_operation_title_transfer));
		getSupportActionBar().setSubtitle(Helper.DateF_Long.format(date));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_transfer_fab);
		// The listener reads Sources, adapter, DB and helper, which are filled in onResume; a
		// click can only come after the activity resumes, so they are set by then.
		fab.setOnClickListener(onFABclick);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		DBHelper = new SaverDBHelper(this);
		DB = DBHelper.getReadableDatabase();

		helper = new Helper(this);

		Sources = new ArrayList<>();
		// Sources are reloaded for the operation date on each resume, so changes made while this
		// screen was stopped appear in both spinners.
		Sources = helper.fillSourcesArray(date, 0);

		adapter = new SpinnerSourceArrayAdapter(this, R.layout.spinner_item_source, R.layout.spinner_item_source_dropdown, Sources);

		Spinner_from_source.setAdapter(adapter);
		// When the list is empty, the Spinner shows this TextView in its place.
		Spinner_from_source.setEmptyView((TextView) findViewById(R.id.activity_new_operation_transfer_Spinner_from_source_emptyView));

		Spinner_to_source.setAdapter(adapter);
		Spinner_to_source.setEmptyView((TextView) findViewById(R.id.activity_new_operation_transfer_Spinner_to_source_emptyView));

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Runs on every stop, including the stop that follows finish() after a save.
		Intent updateUsages = new Intent(NewOperation_TRANSFER_Activity.this, RecountSourcesUsage.class);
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


		// One listener serves both buttons and branches on the view id. "More" cancels the dialog
		// before opening FullVersionActivity.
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
		// The calculator returns a total in kopecks, which is split across the two fields. For
		// example, 1205 gives "12" rubles and "5" kopecks, and 1200 gives "12" and "0"; the kopeck
		// text is not zero-padded.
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
			// The checks run in this order: no sources, same source, empty fields, zero sum. The
			// empty-list test comes first because with no items there is no selected position to
			// pass to getItem.
			if (Sources.size() == 0)
			{
				Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSources, Snackbar.LENGTH_SHORT).show();
			} else if (adapter.getItem(Spinner_from_source.getSelectedItemPosition()).getID() == adapter.getItem(Spinner_to_source.getSelectedItemPosition()).getID())
			{
				// Both spinners start at position 0 of the same adapter, so this message shows
				// until one selection is changed; with only one source it always shows.
				Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_sameSources, Snackbar.LENGTH_SHORT).show();
			} else if (EditText_sum_rub.getText().length() == 0 && EditText_sum_kop.getText().length() == 0)
			{
				// Only both fields empty stops here; one filled field is enough to go on.
				Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_noSum, Snackbar.LENGTH_SHORT).show();
			} else
			{
				// sum is stored in kopecks
				long sum = 0;
				if (EditText_sum_rub.getText().length() != 0)
				{
					// For example, rubles "12" and kopecks "5" give 12*100+5 = 1205. Rubles "3"
					// alone gives 300, and kopecks "150" alone gives 150, because the kopeck value
					// is added as is.
					sum = Long.valueOf(EditText_sum_rub.getText().toString()) * 100;
				}
				if (EditText_sum_kop.getText().length() != 0)
				{
					sum += Long.valueOf(EditText_sum_kop.getText().toString());
				}
				if (sum == 0)
				{
					// Inputs such as "0" or "00" pass the empty check but add up to 0, and they
					// are caught here.
					Snackbar.make(v, R.string.activity_new_operation_expenses_Toast_zeroSum, Snackbar.LENGTH_SHORT).show();
				} else
				{
					ContentValues operation = new ContentValues();
					// The transfer row has category 2 and name "transfer". Both source IDs come
					// from the spinners' current positions, and plan_id and class are 0.
					operation.put("category", 2);
					operation.put("name", "transfer");
					operation.put("date", date.getTime());
					operation.put("sum", sum);
					operation.put("from_source", adapter.getItem(Spinner_from_source.getSelectedItemPosition()).getID());
					operation.put("to_source", adapter.getItem(Spinner_to_source.getSelectedItemPosition()).getID());
					operation.put("plan_id", 0);
					// The column holds the current time negated. For example, a clock reading of
					// 1000 ms is stored as -1000.
					operation.put("adding_date", -new Date().getTime());
					operation.put("class", 0);
					// The comment column always gets a string: the typed text only when the box is
					// checked and the text is non-empty, otherwise "".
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
