/*
 * Supplies the rows of a collection widget that lists money sources from the SOURCES table. The
 * factory keeps one shared cursor over the sources. It opens the cursor in onCreate, replaces it
 * in onDataSetChanged and closes it in onDestroy. getViewAt reads the row at a position and
 * derives the live balance by replaying the OPERATIONS rows that touch that source. The stored
 * preferences decide whether hidden sources are listed and whether any rows are shown at all.
 */
package ru.miterix.saver.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;

public class WSourcesRemoteViewsService extends RemoteViewsService {
	private final static String TAG = "WSourcesRVService";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new SourcesRemoteViewsFactory(this.getApplicationContext(),
				intent);
	}

	/**
	 * Widget hosts call onCreate first, then onDataSetChanged and getCount, and only then
	 * getViewAt, so every method below relies on cursor already being set.
	 */
	class SourcesRemoteViewsFactory implements RemoteViewsFactory {
		private Context context;
		SQLiteDatabase DB;
		Cursor cursor;

		public SourcesRemoteViewsFactory(Context context, Intent intent) {
			this.context = context;
		}

		@Override
		public void onCreate() {

			DB = SaverApplication.getInstance().getDatabase();
			String[] columns = new String[] { "_id", "category", "name",
					"start_sum", "visibility" };
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean SHOW_INVISIBLE_SOURCES = preferences.getBoolean(
					"SHOW_INVISIBLE_SOURCES", false);
			// Only rows with visibility 0 are listed unless SHOW_INVISIBLE_SOURCES is true; a null
			// selection makes the query return every source.
			String selection = "visibility=0";
			if (SHOW_INVISIBLE_SOURCES) {
				selection = null;
			}
			cursor = DB.query("SOURCES", columns, selection, null, null, null,
					"category");

		}

		@Override
		public void onDataSetChanged() {

			DB = SaverApplication.getInstance().getDatabase();
			String[] columns = new String[] { "_id", "category", "name",
					"start_sum", "visibility" };
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean SHOW_INVISIBLE_SOURCES = preferences.getBoolean(
					"SHOW_INVISIBLE_SOURCES", false);
			String selection = "visibility=0";
			if (SHOW_INVISIBLE_SOURCES) {
				selection = null;
			}
			// The previous cursor is closed before it is replaced, so each refresh leaves only one
			// cursor open; after a refresh the rows are ordered by category, then by order_number
			// descending.
			cursor.close();
			cursor = DB.query("SOURCES", columns, selection, null, null, null,
					"category ASC, order_number DESC");
		}

		@Override
		public void onDestroy() {
			cursor.close();
		}

		@Override
		public int getCount() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean IS_PASSWORD_SET = preferences.getBoolean(
					"IS_PASSWORD_PROTECTION_SET", false);
			// When password protection is set, the widget reports zero rows, so getViewAt is never
			// asked for a source and no names or sums are shown.
			int count = 0;
			if (!IS_PASSWORD_SET) {
				count = cursor.getCount();
			}
			return count;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Log.d(TAG, "getViewAt() in " + Thread.currentThread().toString());

			cursor.moveToPosition(position);

			String name = cursor.getString(cursor.getColumnIndex("name"));

			// The balance starts from start_sum and is adjusted by every operation that names this
			// source: for example, start 1000, an outgoing 300 and an incoming 200 give 900.
			long current = cursor.getLong(cursor.getColumnIndex("start_sum"));
			int SourceID = cursor.getInt(cursor.getColumnIndex("_id"));

			String[] columnsOperations = new String[] { "sum", "from_source",
					"to_source" };
			String selectionOperations = "from_source=" + SourceID
					+ " OR to_source=" + SourceID;
			Cursor operations = DB.query("OPERATIONS", columnsOperations,
					selectionOperations, null, null, null, null);
			// The two checks are independent, so an operation whose from_source and to_source are
			// both this source subtracts and adds the same sum and leaves the balance unchanged.
			while (operations.moveToNext() == true) {
				if (operations.getInt(operations
						.getColumnIndex("from_source")) == SourceID) {
					current -= operations.getLong(operations
							.getColumnIndex("sum"));
				}
				if (operations.getInt(operations.getColumnIndex("to_source")) == SourceID) {
					current += operations.getLong(operations
							.getColumnIndex("sum"));
				}
			}
			operations.close();

			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_sources_list_view_item);
			rv.setTextViewText(
					R.id.widget_sources_list_view_item_TextView_NAME, name);
			rv.setTextViewText(
					R.id.widget_sources_list_view_item_TextView_CURRENT_SUM,
					Helper.formatLongValue(current));
			// Categories 0, 1 and 2 each get their own colour for the sum; any other category
			// value keeps the colour from the layout.
			switch (cursor.getInt(cursor.getColumnIndex("category"))) {
			case 0:
				rv.setTextColor(
						R.id.widget_sources_list_view_item_TextView_CURRENT_SUM,
						getResources().getColor(R.color.GREEN_800));
				break;
			case 1:
				rv.setTextColor(
						R.id.widget_sources_list_view_item_TextView_CURRENT_SUM,
						getResources().getColor(R.color.AMBER_800));
				break;
			case 2:
				rv.setTextColor(
						R.id.widget_sources_list_view_item_TextView_CURRENT_SUM,
						getResources().getColor(R.color.TextSecondaryBlack));
				break;
			}

			// FILL-IN
			Intent fillInIntent = new Intent();
			// The collection widget merges this fill-in intent with the click template, so a tap
			// on the name, either layout or the sum passes this row's _id and category.
			fillInIntent.putExtra("_id", SourceID);
			fillInIntent.putExtra("category",
					cursor.getInt(cursor.getColumnIndex("category")));

			rv.setOnClickFillInIntent(
					R.id.widget_sources_list_view_item_TextView_NAME,
					fillInIntent);
			rv.setOnClickFillInIntent(
					R.id.widget_sources_list_view_item_LinearLayout_1,
					fillInIntent);
			rv.setOnClickFillInIntent(
					R.id.widget_sources_list_view_item_LinearLayout_2,
					fillInIntent);
			rv.setOnClickFillInIntent(
					R.id.widget_sources_list_view_item_TextView_CURRENT_SUM,
					fillInIntent);

			// Return the remote views object.
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the row's _id column. hasStableIds returns false, so the host does
			// not rely on these ids staying fixed across refreshes.
			cursor.moveToPosition(position);
			return cursor.getLong(cursor.getColumnIndex("_id"));
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

	}

}
