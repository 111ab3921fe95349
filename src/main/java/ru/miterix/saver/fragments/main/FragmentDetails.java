/*
 * Shows a money summary for the date chosen by the host activity: sums of each source type at the
 * start and end of the period, totals, operation sums, and figures that are shown only while that
 * date lies inside the period. onCreateView and onConditionsChanged each start a background thread
 * running waitForFragmentToUpdate. That thread spins until onResume has set
 * FLAG_IS_FRAGMENT_PREPARED, then runs prepareData off the main thread and posts refresh to the
 * main-thread handler, which calls updateGUI. The value fields are written by that thread and read
 * on the main thread, and only the flag is volatile.
 */
package ru.miterix.saver.fragments.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.interfaces.ClientFragment;
import ru.miterix.saver.interfaces.HostActivity;

public class FragmentDetails extends Fragment implements ClientFragment {

	private final String TAG = "FRAGMENT_DETAILS";

	// FRAGMENT VIEWS
	TextView TV_TOTAL;
	TextView TV_INCOME;
	TextView TV_EXPENSES;
	TextView TV_VIRTUAL_GET;
	TextView TV_VIRTUAL_ADD;
	TextView TV_ACTIVE_CHANGES;
	TextView TV_VIRTUAL_CHANGES;
	TextView TV_INACTIVE_CHANGES;
	TextView TV_AVAILABLE_CHANGES_FULL;
	TextView TV_AVAILABLE_CHANGES;
	TextView TV_SSR;
	TextView TV_SE;
	TextView TV_Saved;
	TextView TV_PLANNED_PLUS;
	TextView TV_PLANNED_MINUS;
	TextView TV_DAYS_LEFT;
	TextView TV_future_income;
	TextView TV_future_expenses;

	TextView TV_SSR_title;
	TextView TV_SE_title;
	TextView TV_Saved_title;
	TextView TV_PLANNED_PLUS_title;
	TextView TV_PLANNED_MINUS_title;
	TextView TV_DAYS_LEFT_title;
	TextView TV_future_income_title;
	TextView TV_future_expenses_title;
	TextView TV_AVAILABLE_CHANGES_title;
	TextView TV_period_title;
	TextView TV_daily_title;

	// VALUES
	long ACTIVE_START;
	long ACTIVE_END;
	long VIRTUAL_START;
	long VIRTUAL_END;
	long INACTIVE_START;
	long INACTIVE_END;
	long TOTAL_START;
	long TOTAL_END;
	long AVAILABLE_START;
	long AVAILABLE_END;
	long AVAILABLE_CHANGES;
	long SSR;
	long SE;
	long Saved;
	long INCOME;
	long EXPENSES;
	long VIRTUAL_GET;
	long VIRTUAL_ADD;
	long DaysLeft;
	long FutureIncome;
	long FutureExpenses;
	long PlannedPlus;
	long PlannedMinus;

	// OTHER
	HostActivity hostActivity;
	Date date;
	Date start;
	Date end;
	Helper helper;
	/**
	 * Set true only as the last step of onResume, after views, handler, helper and hostActivity
	 * are assigned, and set false in onPause. It is volatile so the spinning background thread
	 * sees the change.
	 */
	private volatile boolean FLAG_IS_FRAGMENT_PREPARED = false;
	/**
	 * Created in onResume on the main thread, so a refresh posted through it runs updateGUI on the
	 * main thread.
	 */
	Handler handler;

	@Override
	public void onResume() {
		super.onResume();
		// Looked up on every resume, as the fragment may have been given a new view since the last one.
		TV_TOTAL = (TextView)getView().findViewById(R.id.fragment_details_TextView_all_money);
		TV_EXPENSES  = (TextView)getView().findViewById(R.id.fragment_details_TextView_operations_expenses);
		TV_INCOME = (TextView)getView().findViewById(R.id.fragment_details_TextView_operations_income);
		TV_VIRTUAL_GET = (TextView)getView().findViewById(R.id.fragment_details_TextView_operations_virtual_get);
		TV_VIRTUAL_ADD = (TextView)getView().findViewById(R.id.fragment_details_TextView_operations_virtual_add);
		TV_ACTIVE_CHANGES = (TextView)getView().findViewById(R.id.fragment_details_TextView_active_changes);
		TV_VIRTUAL_CHANGES = (TextView)getView().findViewById(R.id.fragment_details_TextView_virtual_changes);
		TV_AVAILABLE_CHANGES = (TextView)getView().findViewById(R.id.fragment_details_TextView_AVAILABLE_CHANGES);
		TV_INACTIVE_CHANGES = (TextView)getView().findViewById(R.id.fragment_details_TextView_inactive_changes);
		TV_AVAILABLE_CHANGES_FULL = (TextView)getView().findViewById(R.id.fragment_details_TextView_available_changes);
		TV_AVAILABLE_CHANGES_title = (TextView)getView().findViewById(R.id.fragment_details_TextView_AVAILABLE_CHANGES_title);
		TV_SSR_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_SSR_title);
		TV_SSR = (TextView) getView().findViewById(R.id.fragment_details_TextView_SSR);
		TV_SE_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_SE_title);
		TV_SE = (TextView) getView().findViewById(R.id.fragment_details_TextView_SE);
		TV_Saved_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_Saved_title);
		TV_Saved = (TextView) getView().findViewById(R.id.fragment_details_TextView_Saved);
		TV_PLANNED_PLUS_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_PLANNED_PLUS_title);
		TV_PLANNED_PLUS = (TextView) getView().findViewById(R.id.fragment_details_TextView_PLANNED_PLUS);
		TV_PLANNED_MINUS_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_PLANNED_MINUS_title);
		TV_PLANNED_MINUS = (TextView) getView().findViewById(R.id.fragment_details_TextView_PLANNED_MINUS);
		TV_DAYS_LEFT = (TextView) getView().findViewById(R.id.fragment_details_TextView_days_left);
		TV_DAYS_LEFT_title = (TextView) getView().findViewById(R.id.fragment_details_TextView_days_left_title);
		TV_future_income_title = (TextView)getView().findViewById(R.id.fragment_details_TextView_future_income_title);
		TV_future_income = (TextView)getView().findViewById(R.id.fragment_details_TextView_future_income);
		TV_future_expenses_title = (TextView)getView().findViewById(R.id.fragment_details_TextView_future_expenses_title);
		TV_future_expenses = (TextView)getView().findViewById(R.id.fragment_details_TextView_future_expenses);
		TV_daily_title = (TextView)getView().findViewById(R.id.fragment_details_TextView_title_daily);
		TV_period_title = (TextView)getView().findViewById(R.id.fragment_details_TextView_title_period);

		// These three are created on the first resume only and kept across later resumes. The view
		// lookups above are repeated every time.
		if (handler == null) handler = new Handler();
		if (helper == null) helper = new Helper(getActivity(), SaverApplication.getInstance().getDatabase());
		if (hostActivity == null) hostActivity = (HostActivity)getActivity();

		// Must stay last: a waiting thread proceeds as soon as it sees true, so anything assigned
		// after this could still be null when prepareData or updateGUI reads it.
		FLAG_IS_FRAGMENT_PREPARED = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// A thread started while the fragment is paused keeps waiting until the next resume, or
		// gives up after its timeout.
		FLAG_IS_FRAGMENT_PREPARED = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_details, container, false);

		// The views are not looked up until onResume, so the thread waits on the flag instead of
		// loading data now.
		Thread refreshThread = new Thread(waitForFragmentToUpdate);
		refreshThread.start();

		return view;
	}

	/**
	 * Switches twenty views together: the period figures and their titles. The change rows, totals
	 * and operation sums are not touched, so they stay visible either way.
	 */
	private void changeViewsVisibility(boolean toTrue) {
		if (toTrue) {
			TV_SSR_title.setVisibility(View.VISIBLE);
			TV_SSR.setVisibility(View.VISIBLE);
			TV_SE_title.setVisibility(View.VISIBLE);
			TV_SE.setVisibility(View.VISIBLE);
			TV_Saved_title.setVisibility(View.VISIBLE);
			TV_Saved.setVisibility(View.VISIBLE);
			TV_PLANNED_PLUS_title.setVisibility(View.VISIBLE);
			TV_PLANNED_PLUS.setVisibility(View.VISIBLE);
			TV_PLANNED_MINUS_title.setVisibility(View.VISIBLE);
			TV_PLANNED_MINUS.setVisibility(View.VISIBLE);
			TV_DAYS_LEFT_title.setVisibility(View.VISIBLE);
			TV_DAYS_LEFT.setVisibility(View.VISIBLE);
			TV_future_expenses.setVisibility(View.VISIBLE);
			TV_future_expenses_title.setVisibility(View.VISIBLE);
			TV_future_income.setVisibility(View.VISIBLE);
			TV_future_income_title.setVisibility(View.VISIBLE);
			TV_period_title.setVisibility(View.VISIBLE);
			TV_AVAILABLE_CHANGES.setVisibility(View.VISIBLE);
			TV_daily_title.setVisibility(View.VISIBLE);
			TV_AVAILABLE_CHANGES_title.setVisibility(View.VISIBLE);
		} else {
			TV_SSR_title.setVisibility(View.GONE);
			TV_SSR.setVisibility(View.GONE);
			TV_SE_title.setVisibility(View.GONE);
			TV_SE.setVisibility(View.GONE);
			TV_Saved_title.setVisibility(View.GONE);
			TV_Saved.setVisibility(View.GONE);
			TV_PLANNED_PLUS_title.setVisibility(View.GONE);
			TV_PLANNED_PLUS.setVisibility(View.GONE);
			TV_PLANNED_MINUS_title.setVisibility(View.GONE);
			TV_PLANNED_MINUS.setVisibility(View.GONE);
			TV_DAYS_LEFT_title.setVisibility(View.GONE);
			TV_DAYS_LEFT.setVisibility(View.GONE);
			TV_future_expenses.setVisibility(View.GONE);
			TV_future_expenses_title.setVisibility(View.GONE);
			TV_future_income.setVisibility(View.GONE);
			TV_future_income_title.setVisibility(View.GONE);
			TV_period_title.setVisibility(View.GONE);
			TV_AVAILABLE_CHANGES.setVisibility(View.GONE);
			TV_daily_title.setVisibility(View.GONE);
			TV_AVAILABLE_CHANGES_title.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by both launch points, and each launch gets a new thread, so two loads can overlap
	 * and both write the same fields.
	 */
	Runnable waitForFragmentToUpdate = new Runnable() {
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			// Busy-waits without sleeping, checking elapsed time on each pass. After 10000 ms it
			// returns without loading or refreshing, for example when the fragment is never
			// resumed.
			while (!FLAG_IS_FRAGMENT_PREPARED) {
				if (System.currentTimeMillis() - startTime > 10000) return;
			}
			// Helper queries run here, on the background thread. The post then hands the view
			// updates to the main thread.
			prepareData();
			handler.post(refresh);
		}
	};

	@Override
	public void onConditionsChanged(int flag) {
		// Same path as on creation. If the fragment is already resumed, the flag is true and
		// loading starts at once.
		Thread refreshThread = new Thread(waitForFragmentToUpdate);
		refreshThread.start();
	}

	@Override
	public void prepareData() {
		// start and end are read here and compared with date in updateGUI to decide whether the
		// period views are shown.
		date = hostActivity.getDate();
		start = helper.getPeriodStartDate();
		end = helper.getPeriodEndDate();
		// arguments: date, source type, period border (1 = start, 2 = end)
		ACTIVE_START = helper.getAllSourcesSum(date, 0, 1);
		ACTIVE_END = helper.getAllSourcesSum(date, 0, 2);
		VIRTUAL_START = helper.getAllSourcesSum(date, 1, 1);
		VIRTUAL_END = helper.getAllSourcesSum(date, 1, 2);
		INACTIVE_START = helper.getAllSourcesSum(date, 2, 1);
		INACTIVE_END = helper.getAllSourcesSum(date, 2, 2);
		// Totals add active and inactive sources only. Virtual sums are left out.
		TOTAL_START = ACTIVE_START + INACTIVE_START;
		TOTAL_END = ACTIVE_END + INACTIVE_END;
		// Available money is active minus virtual at each border, queried again rather than
		// reusing the fields above. For example, start 5000 − 1200 = 3800 and end 4500 − 1000 =
		// 3500 give AVAILABLE_CHANGES = −300.
		AVAILABLE_START = helper.getAllSourcesSum(date, 0, 1) - helper.getAllSourcesSum(date, 1, 1);
		AVAILABLE_END = helper.getAllSourcesSum(date, 0, 2) - helper.getAllSourcesSum(date, 1, 2);
		AVAILABLE_CHANGES = AVAILABLE_END - AVAILABLE_START;
		SSR = (long) helper.getSSR();
		SE = (long) helper.getSE(date);
		Saved = (long) helper.getSaved(date);
		// Only the flag argument differs between these two calls: 4 feeds PlannedPlus and 3 feeds
		// PlannedMinus.
		PlannedPlus = helper.getPLANNED(date, 4);
		PlannedMinus = helper.getPLANNED(date, 3);
		DaysLeft = helper.getDaysLeft(date);
		FutureIncome = helper.getFuturePlansSum(1);
		FutureExpenses = helper.getFuturePlansSum(0);
		// The first argument picks the operation type: 0, 1, 5 and 6 fill EXPENSES, INCOME,
		// VIRTUAL_GET and VIRTUAL_ADD.
		EXPENSES = helper.getOperationsSum(0, date);
		INCOME = helper.getOperationsSum(1, date);
		VIRTUAL_GET = helper.getOperationsSum(5, date);
		VIRTUAL_ADD = helper.getOperationsSum(6, date);
	}

	@Override
	public void updateGUI() {
		// getResources throws IllegalStateException once the fragment is detached. setText calls
		// placed before the first colour lookup may already have run when that happens.
		try {
			// Each change row is painted red if either border is negative. For example, start 200
			// and end −50 give red. Otherwise it uses the row's own colour. The non-short-circuit
			// | evaluates both sides, which changes nothing here because they have no side
			// effects.
			TV_ACTIVE_CHANGES.setText(helper.getChangesString(ACTIVE_START, ACTIVE_END));
			if (ACTIVE_START < 0 | ACTIVE_END < 0) {
				TV_ACTIVE_CHANGES.setTextColor(getResources().getColor(R.color.RED_800));
			} else {
				TV_ACTIVE_CHANGES.setTextColor(getResources().getColor(R.color.GREEN_800));
			}
			TV_VIRTUAL_CHANGES.setText(helper.getChangesString(VIRTUAL_START, VIRTUAL_END));
			if (VIRTUAL_START < 0 | VIRTUAL_END < 0) {
				TV_VIRTUAL_CHANGES.setTextColor(getResources().getColor(R.color.RED_800));
			} else {
				TV_VIRTUAL_CHANGES.setTextColor(getResources().getColor(R.color.AMBER_800));
			}
			TV_INACTIVE_CHANGES.setText(helper.getChangesString(INACTIVE_START, INACTIVE_END));
			if (INACTIVE_START < 0 | INACTIVE_END < 0) {
				TV_INACTIVE_CHANGES.setTextColor(getResources().getColor(R.color.RED_800));
			} else {
				TV_INACTIVE_CHANGES.setTextColor(getResources().getColor(R.color.GREY_800));
			}
			TV_AVAILABLE_CHANGES_FULL.setText(helper.getChangesString(AVAILABLE_START, AVAILABLE_END));
			if (AVAILABLE_START < 0 | AVAILABLE_END < 0) {
				TV_AVAILABLE_CHANGES_FULL.setTextColor(getResources().getColor(R.color.RED_800));
			} else {
				TV_AVAILABLE_CHANGES_FULL.setTextColor(getResources().getColor(R.color.TextPrimaryBlack));
			}
			TV_TOTAL.setText(helper.getChangesString(TOTAL_START, TOTAL_END));
			if (TOTAL_START < 0 | TOTAL_END < 0) {
				TV_TOTAL.setTextColor(getResources().getColor(R.color.RED_800));
			} else {
				TV_TOTAL.setTextColor(getResources().getColor(R.color.TextPrimaryBlack));
			}

			TV_EXPENSES.setText(Helper.formatLongValue(EXPENSES));
			TV_INCOME.setText(Helper.formatLongValue(INCOME));
			TV_VIRTUAL_GET.setText(Helper.formatLongValue(VIRTUAL_GET));
			TV_VIRTUAL_ADD.setText(Helper.formatLongValue(VIRTUAL_ADD));

			// Both comparisons are strict, so a date equal to the period start or end counts as
			// outside and hides the period views.
			if (date.after(start) & date.before(end)) {
				TV_SSR.setText(Helper.formatLongValue(SSR));
				// A zero value goes through formatLongValue, and only a nonzero SE uses the signed
				// format. AVAILABLE_CHANGES below follows the same rule.
				if (SE == 0L) {
					TV_SE.setText(Helper.formatLongValue(SE));
				} else {
					TV_SE.setText(Helper.signedFormatLongValue(SE));
				}
				TV_Saved.setText(Helper.formatLongValue(Saved));
				TV_PLANNED_PLUS.setText(Helper.formatLongValue(PlannedPlus));
				TV_PLANNED_MINUS.setText(Helper.formatLongValue(PlannedMinus));
				// Days left is printed as a plain number, without the money formatting used for
				// the other fields.
				TV_DAYS_LEFT.setText(Long.toString(DaysLeft));
				TV_future_income.setText(Helper.formatLongValue(FutureIncome));
				TV_future_expenses.setText(Helper.formatLongValue(FutureExpenses));
				if (AVAILABLE_CHANGES == 0L) {
					TV_AVAILABLE_CHANGES.setText(Helper.formatLongValue(AVAILABLE_CHANGES));
				} else {
					TV_AVAILABLE_CHANGES.setText(Helper.signedFormatLongValue(AVAILABLE_CHANGES));
				}
				changeViewsVisibility(true);
			} else {
				changeViewsVisibility(false);
			}
		} catch (IllegalStateException ignored) {
			// fragment is no longer attached
		}
	}

	/**
	 * Posted through handler by waitForFragmentToUpdate, so updateGUI runs on the main thread
	 * after prepareData has finished on the background thread.
	 */
	Runnable refresh = new Runnable() {

		@Override
		public void run() {
			updateGUI();
		}

	};

}
