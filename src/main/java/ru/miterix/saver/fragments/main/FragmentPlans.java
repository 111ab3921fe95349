/*
 * Shows the plan rows for the period given by Helper, grouped under one date heading per day, and
 * then rows with no planning date under a heading of their own. onCreateView and
 * onConditionsChanged each start a background thread that polls FLAG_IS_FRAGMENT_PREPARED.
 * onResume sets that flag after the views and helpers are assigned, and onPause clears it. Once
 * the thread sees the flag, it runs prepareData and posts refresh through handler, which onResume
 * created on the main thread, so updateGUI rebuilds the views there. plansCount, filled by
 * fillViewWithPlans, decides whether the empty text or the scroll view is shown.
 */
package ru.miterix.saver.fragments.main;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.interfaces.ClientFragment;
import ru.miterix.saver.interfaces.HostActivity;

public class FragmentPlans extends Fragment implements ClientFragment{
	
	LinearLayout LL, LL_base_version;
	ScrollView SV;
	TextView TV_empty;

	/**
	 * Total rows found by the last fillViewWithPlans call; it is reset to zero at the start of
	 * each rebuild, so counts never pile up across refreshes.
	 */
	private volatile int plansCount;

	LayoutInflater layoutInflater;

	HostActivity hostActivity;
	SQLiteDatabase DB;
	@SuppressWarnings("unused")
	private final String TAG = "FRAGMENT_PLANS";
	/**
	 * Written on the main thread and polled by refresh threads; volatile so the polling loop sees
	 * each change without other synchronisation.
	 */
	private volatile boolean FLAG_IS_FRAGMENT_PREPARED = false;

	Helper helper;

	/**
	 * Created with no Looper argument in onResume, so it is bound to the main thread and refresh
	 * runs there.
	 */
	Handler handler;


	/**
	 * The views are looked up on every resume, as the fragment may have been given a new view, and
	 * the other fields once. The flag is set last so a waiting refresh thread starts only after
	 * every field is assigned.
	 */
	@Override
    public void onResume() {
        super.onResume();
        SV = (ScrollView) getView().findViewById(R.id.fragment_plans_scrollView);
        
        LL = (LinearLayout) getView().findViewById(R.id.fragment_plans_LinearLayout);
        
        TV_empty = (TextView) getView().findViewById(R.id.fragment_plans_TextView_emptyView);
        
        LL_base_version = (LinearLayout) getView().findViewById(R.id.fragment_plans_LinearLayout_base_version);
        
        // These null checks keep the same instances across resumes; only the views above are
        // looked up again each time.
        if (handler == null) {
        	handler = new Handler();
		}
        
        if (layoutInflater == null) {
        	layoutInflater = LayoutInflater.from(getActivity());
        }

		if (hostActivity == null) {
			hostActivity =(HostActivity) getActivity();
		}

		if (helper == null) {
            helper = new Helper(getActivity(), SaverApplication.getInstance().getDatabase());
		}

		if (DB == null) {
			DB = SaverApplication.getInstance().getDatabase();
		}

		FLAG_IS_FRAGMENT_PREPARED = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		FLAG_IS_FRAGMENT_PREPARED = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_plans, container, false);

		// getView() is still null until this method returns, so the thread waits for onResume
		// instead of filling the views here.
		Thread refreshThread = new Thread(waitForFragmentToUpdate);
		refreshThread.start();

		return view;
	}

    @Override
    public void updateGUI() {
		// Clears the rows of the previous rebuild; without this each refresh would append a second
		// copy of every plan.
		LL.removeAllViews();
		fillViewWithPlans(LL, layoutInflater);

		// LL_base_version is hidden in both branches; only the empty text and the scroll view swap
		// visibility.
		if (plansCount == 0) {
            LL_base_version.setVisibility(View.GONE);
			TV_empty.setVisibility(View.VISIBLE);
            SV.setVisibility(View.GONE);
		}
		else {
            LL_base_version.setVisibility(View.GONE);
            TV_empty.setVisibility(View.GONE);
            SV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs one query per day of the period and then one query for undated rows. For each non-empty
	 * result it adds a heading and then one inflated item per row, and it adds the row counts to
	 * plansCount.
	 */
	private void fillViewWithPlans(LinearLayout LL, LayoutInflater inflater) {

		plansCount = 0;
		Cursor cursor;
		TextView TV_date;

		// Both bounds are epoch milliseconds; the loop stops once start reaches or passes end.
		long start = helper.getPeriodStartDate().getTime();
		long end = helper.getPeriodEndDate().getTime();
		long tomorrow;
		// Steps one calendar day at a time [start, next midnight), so a daylight-saving change
		// does not shift the windows. For example, a period of exactly 3 days runs three queries,
		// and a day with no rows adds no heading.
		while (start<end) {

			tomorrow = helper.getTomorrow(new Date(start)).getTime();
			String[] columns = { "name", "sum", "category"  };
			// Numbers are concatenated straight into the clause, and each window is half-open, so
			// a row stamped exactly at tomorrow falls into the next day.
			String where = "(state=0)" + " AND " + "(planning_date>=" + start
					+ " AND " + "planning_date<" + tomorrow + ")";
			cursor = DB.query("PLANS", columns, where, null, null, null,
					"sum DESC");
			// A day with no rows closes its cursor and adds no views at all.
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			} else {

				TV_date = (TextView) inflater.inflate(R.layout.textview_title,
						LL, false);
				TV_date.setText(Helper.DateF_Long.format(new Date(
						start)));
				LL.addView(TV_date);

				cursor.moveToFirst();
				LinearLayout LL_plan;
				TextView TV_name;
				TextView TV_sum;

				// Rows alternate backgrounds starting with GREY_300, so rows 1, 2 and 3 get
				// GREY_300, GREY_200 and GREY_300. The pattern restarts for each day.
				boolean alternation = true;
				do {
					LL_plan = (LinearLayout) inflater.inflate(
							R.layout.fragment_plans_plan_item, LL, false);

					if (alternation) {
						LL_plan.setBackgroundColor(getResources().getColor(R.color.GREY_300));
					} else {
						LL_plan.setBackgroundColor(getResources().getColor(R.color.GREY_200));
					}

					TV_name = (TextView) LL_plan
							.findViewById(R.id.fragment_plans_plan_item_TextView_name);
					TV_sum = (TextView) LL_plan
							.findViewById(R.id.fragment_plans_plan_item_TextView_sum);

					TV_name.setText(cursor.getString(cursor
							.getColumnIndex("name")));
					TV_sum.setText(Helper.formatLongValue(cursor.getLong(cursor
							.getColumnIndex("sum"))));

					// A category of 1 gives a green sum and 0 a red one; any other value keeps the
					// layout's default colour.
					if (cursor.getInt(cursor.getColumnIndex("category")) == 1) {
						TV_sum.setTextColor(getResources().getColor(R.color.GREEN_800));
					}
					if (cursor.getInt(cursor.getColumnIndex("category")) == 0) {
						TV_sum.setTextColor(getResources().getColor(R.color.RED_800));
					}

					LL.addView(LL_plan);
					if (alternation == false) {
						alternation = true;
					} else {
						alternation = false;
					}
				} while (cursor.moveToNext());
				// After the do-while the cursor's count still equals the number of rows shown for
				// this day.
				plansCount += cursor.getCount();
				cursor.close();
				cursor = null;

			}
			
			// The next window begins exactly where this one ended, so no row is counted in two
			// days.
			start = tomorrow;
		}
		
		String[] columns = { "name", "sum", "category"  };
		// Undated rows are stored with planning_date 0, so the day windows do not pick them up;
		// category DESC puts category 1 rows before category 0.
		String where = "state=0" + " AND " + "planning_date=0";
		cursor = DB.query("PLANS", columns, where, null, null, null, "category DESC, sum DESC");
		if (cursor.getCount() != 0) {

			TV_date = (TextView) inflater.inflate(R.layout.textview_title,
			LL, false);
			TV_date.setText(getString(R.string.fragment_plans_TextView_date_indeterminate));
			LL.addView(TV_date);

			cursor.moveToFirst();
			LinearLayout LL_plan;
			TextView TV_name;
			TextView TV_sum;

			boolean alternation = true;
			do {
				LL_plan = (LinearLayout) inflater.inflate(
						R.layout.fragment_plans_plan_item, LL, false);

				if (alternation) {
					LL_plan.setBackgroundColor(getResources().getColor(R.color.GREY_300));
				} else {
					LL_plan.setBackgroundColor(getResources().getColor(R.color.GREY_200));
				}

				TV_name = (TextView) LL_plan
				.findViewById(R.id.fragment_plans_plan_item_TextView_name);
				TV_sum = (TextView) LL_plan
				.findViewById(R.id.fragment_plans_plan_item_TextView_sum);

				TV_name.setText(cursor.getString(cursor
						.getColumnIndex("name")));
				TV_sum.setText(Helper.formatLongValue(cursor.getLong(cursor
						.getColumnIndex("sum"))));

				if (cursor.getInt(cursor.getColumnIndex("category")) == 1) {
					TV_sum.setTextColor(getResources().getColor(R.color.GREEN_800));
				}
				if (cursor.getInt(cursor.getColumnIndex("category")) == 0) {
					TV_sum.setTextColor(getResources().getColor(R.color.RED_800));
				}

				LL.addView(LL_plan);
				if (alternation == false) {
					alternation = true;
				} else {
					alternation = false;
				}
			} while (cursor.moveToNext());
		}
		// This runs even when the query is empty, adding zero, and the cursor is closed in both
		// cases.
		plansCount += cursor.getCount();
		cursor.close();

	}
	


    @Override
    public void prepareData() {}


    @Override
    public void onConditionsChanged(int REASON) {

        // REASON is not inspected; every change triggers a full rebuild on a new thread.
        Thread refreshThread = new Thread(waitForFragmentToUpdate);
        refreshThread.start();
    }


    Runnable waitForFragmentToUpdate = new Runnable() {

	    @Override
	    public void run() {
		    // The loop spins without sleeping. If the flag stays false for more than 10000 ms, the
		    // thread returns without posting, and that request causes no rebuild.
		    long startTime  = System.currentTimeMillis();

		    // wait up to 10 seconds for onResume to finish preparing the views
		    while ( !FLAG_IS_FRAGMENT_PREPARED) {
			    if ((System.currentTimeMillis() - startTime) > 10000 ) {
				    return;
			    }
		    }
		    prepareData();
		    // View changes must happen on the main thread, so the rebuild is queued through
		    // handler rather than run here.
		    handler.post(refresh);
	    }
    };

    Runnable refresh = new Runnable() {

    @Override
    public void run() {
        updateGUI();
    }
};
}
