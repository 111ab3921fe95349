/*
 * Lists rows of the SOURCES table in a ListView through a cursor adapter; clicking a row opens
 * StatsActivity with that row's id. A refresh follows the same path as the plans fragment: a
 * thread started by onCreateView or onConditionsChanged waits for the flag set in onResume, then
 * posts refresh to the main thread. refresh calls updateGUI only while the fragment is attached.
 * updateGUI queries with the host's date and a preference that decides whether hidden rows are
 * included, then hands the cursor to the adapter.
 */
package ru.miterix.saver.fragments.main;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Date;

import ru.miterix.saver.FullVersionActivity;
import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.StatsActivity;
import ru.miterix.saver.adapters.ListViewSourceCursorAdapter_cut;
import ru.miterix.saver.interfaces.ClientFragment;
import ru.miterix.saver.interfaces.HostActivity;

public class FragmentSources extends Fragment implements ClientFragment{
	
	ListViewSourceCursorAdapter_cut adapter;
	
	HostActivity hostActivity;
	SQLiteDatabase DB;
	private final String TAG = "FRAGMENT_SOURCES";
	/**
	 * Set at the end of onResume and cleared in onPause; volatile because refresh threads poll it.
	 */
	private volatile boolean FLAG_IS_FRAGMENT_PREPARED = false;
	
	ListView LV_sources;
	Helper helper;
	/**
	 * Passed to the adapter at construction and again on each changeCursor; updateGUI reloads it
	 * from the host every time.
	 */
	Date date;

	Handler handler;

	@Override
	public void onResume() {
		super.onResume();
		// The empty view, adapter and click listener are wired each time a new list is found, that
		// is on the first resume and after the fragment has been given a new view.
		if (LV_sources != getView().findViewById(R.id.fragment_sources_ListView_sources)) {
			LV_sources = (ListView) getView().findViewById(R.id.fragment_sources_ListView_sources);
			
			LV_sources.setEmptyView(getView().findViewById(R.id.fragment_sources_ListView_sources_emptyView));
			
			// The adapter starts with no cursor and gets rows only when updateGUI calls
			// changeCursor; it is kept and reattached when the list view is replaced.
			if (adapter == null) {
				adapter = new ListViewSourceCursorAdapter_cut(getActivity(),
						R.layout.list_view_item_source_cut, null, ListViewSourceCursorAdapter_cut.FLAG_REGISTER_CONTENT_OBSERVER, date);
			}
			
			LV_sources.setAdapter(adapter);
			
			LV_sources.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					
					Intent intent = new Intent(getActivity(),
							StatsActivity.class);
					// The id given to onItemClick comes from the adapter and is passed on
					// unchanged as the SOURCE_ID extra.
					intent.putExtra("SOURCE_ID", id);
					startActivity(intent);					
				}
			});
		}

		if (handler == null) {
			handler = new Handler();
		}
		
		if (hostActivity == null) {
			hostActivity =(HostActivity) getActivity();
		}
		
		if (DB == null) {
			DB = SaverApplication.getInstance().getDatabase();
		}
		
		if (date == null) {
			date = hostActivity.getDate();

		}

		if (helper == null) {
			helper = new Helper(getActivity(), SaverApplication.getInstance().getDatabase());
		}

		if (adapter == null) {
			adapter = new ListViewSourceCursorAdapter_cut(getActivity(),
					R.layout.list_view_item_source_cut, null, ListViewSourceCursorAdapter_cut.FLAG_REGISTER_CONTENT_OBSERVER, date);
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
	
		View view = inflater.inflate(R.layout.fragment_sources, container, false);

		// Update GUI in another thread
		Thread refreshThread = new Thread(waitForFragmentToUpdate);
		refreshThread.start(); // Run this thread

        return view;
    }

    @Override
    public void updateGUI() {

	    boolean SHOW_INVISIBLE_SOURCES;
	    // Reloaded on every refresh, so the list follows whatever date the host currently reports.
	    date = hostActivity.getDate();

	    // Defaults to false when the preference was never set, which limits the query to rows with
	    // visibility=0.
	    SHOW_INVISIBLE_SOURCES= PreferenceManager.getDefaultSharedPreferences(
			    getActivity()).getBoolean(
			    "SHOW_INVISIBLE_SOURCES", false);


	    Cursor cursor;
	    String[] columns = { "_id", "name", "start_sum", "category",
			    "adding_date", "aim_sum", "visibility" };
	    String where;
	    try {
		    if (SHOW_INVISIBLE_SOURCES) {
			    where = "adding_date<=" + date.getTime();
		    } else {
			    where = "adding_date<=" + date.getTime()
					    + " AND visibility=0";
		    }
	    } catch (NullPointerException e) {
		    // Reached when date is null, because date.getTime() then throws. The cutoff becomes
		    // the current time, so sources added up to now are listed.
		    if (SHOW_INVISIBLE_SOURCES) {
			    where = "adding_date<=" + (new Date()).getTime();
		    } else {
			    where = "adding_date<=" + (new Date()).getTime()
					    + " AND visibility=0";
		    }
	    }

	    // Rows are ordered by category ascending, and within a category by order_number
	    // descending.
	    cursor = DB.query("SOURCES", columns, where, null, null, null,
			    "category ASC, order_number DESC");

	    adapter.changeCursor(cursor, date);
	}

	/**
	 * Builds a cancellable dialog. Both buttons close it, and the "more" button then starts
	 * FullVersionActivity; the caller must show the returned dialog.
	 */
	private Dialog getFullVersionDialog() {

		final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(R.layout.dialog_get_full_version_for_sources_stats);
		dialog.setCancelable(true);

		Button B_cancel = (Button) dialog
				.findViewById(R.id.dialog_get_full_version_for_sources_stats_Button_cancel);
		Button B_more = (Button) dialog
				.findViewById(R.id.dialog_get_full_version_for_sources_stats_Button_more);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_get_full_version_for_sources_stats_Button_cancel:
					dialog.cancel();
					break;
				case R.id.dialog_get_full_version_for_sources_stats_Button_more:
					dialog.cancel();

					Intent intent = new Intent(getActivity(),
							FullVersionActivity.class);
					startActivity(intent);

					break;
				}
			}
		};

		B_cancel.setOnClickListener(listener);
		B_more.setOnClickListener(listener);

		return dialog;
	}

    @Override
    public void onConditionsChanged(int REASON) {

        // REASON is ignored; any change re-runs the whole query on a new thread.
        Thread refreshThread = new Thread(waitForFragmentToUpdate);
        refreshThread.start();
    }

    @Override
    public void prepareData() {

	}

	Runnable waitForFragmentToUpdate = new Runnable() {

		@Override
		public void run() {
			// Spins without sleeping; after 10000 ms without the flag it gives up, and that
			// request causes no refresh.
			long startTime  = System.currentTimeMillis();

			// wait up to 10 seconds for onResume to finish preparing the views
			while ( !FLAG_IS_FRAGMENT_PREPARED) {
				if ((System.currentTimeMillis() - startTime) > 10000 ) {
					return;
				}
			}
			prepareData();
			// Queued on the main thread through the handler made in onResume, since the adapter
			// and list may only be touched there.
			handler.post(refresh);
		}
	};

	Runnable refresh = new Runnable() {

		@Override
		public void run() {
			// The fragment may have been detached since the refresh was posted.
			if (getActivity() != null) updateGUI();
		}
	};
}
