/*
 * Overwrites the app's open database file with the file whose path is the first parameter, on a
 * worker thread while holding the database object's monitor. The activity's copying flag is raised
 * for the whole run. After a successful copy, a fixed-length counter is shown in the given
 * layout's text view. A cancelled run ends with the application creating a new database. A run
 * that is not cancelled refreshes the activity whatever the copy result.
 */
package ru.miterix.saver.asynctasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.SourcesActivity;

public class AsyncCopyDatabase extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "AsyncCopyDatabase";

	LinearLayout LL_progress;
	TextView TV_progress;

    String DB_PATH;
    String NEW_DB_PATH;

    SourcesActivity activity;

	/**
	 * The progress text view is looked up inside the given layout, so that layout must contain it.
	 */
	public AsyncCopyDatabase(SourcesActivity activity, LinearLayout layout_progress) {
		this.LL_progress = layout_progress;
        this.activity = activity;
		this.TV_progress = (TextView)layout_progress.findViewById(R.id.activity_sources_TextView_progress);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {

        // Other code synchronizing on the same database object waits while the file beneath it is
        // replaced.
        synchronized (SaverApplication.getInstance().getDatabase()) {

            activity.setFLAG_IS_DATABASE_COPYING_IN_PROGRESS(true);

            DB_PATH = SaverApplication.getInstance().getDatabase().getPath();

            NEW_DB_PATH = params[0];

            File currentDB = new File(DB_PATH);
            File newDB = new File(NEW_DB_PATH);

            FileChannel src = null;
            FileChannel dst = null;
            boolean copied = false;
            try {

                // The source is the parameter's file and the destination is the current database
                // path, so the database file is overwritten in place.
                src = new FileInputStream(newDB).getChannel();
                dst = new FileOutputStream(currentDB).getChannel();
                // Copy errors are logged, and the task then returns false.
                dst.transferFrom(src, 0, src.size());
                copied = true;

            } catch (FileNotFoundException e) {
                Log.d(TAG, e.toString());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            } finally {
                try {
                    // Each channel closes in its own try, so a failure closing the source still
                    // lets the destination close.
                    if (src != null) src.close();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
                try {
                    if (dst != null) dst.close();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }

            // Progress is time-based, not tied to the copy: 100 steps of 30 ms, about 3 seconds.
            // It runs only after a completed copy and stops early if the task is cancelled.
            int value = 0;
            while (copied && value < 100 && !isCancelled()) {
                try {
                    publishProgress(value);
                    value++;
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.d(TAG, e.toString());
                }
            }

            activity.setFLAG_IS_DATABASE_COPYING_IN_PROGRESS(false);

            // This is checked after the flag is cleared. Cancellation at any point before here,
            // during or after the copy, leads to a new database.
            if (isCancelled()) {
                SaverApplication.getInstance().createNewDBAfterCorruption();
            }

            return copied;

        }
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// The counter runs from 0 to 99, because the loop stops before publishing 100.
		TV_progress.setText("Копирование базы данных: " + Integer.toString(values[0]) + " %");
	}

    @Override
    protected void onCancelled() {
    }

    @Override
	protected void onPostExecute(Boolean aBoolean) {

        // AsyncTask calls this only for runs that were not cancelled, and the copy result is not
        // used here.
        activity.refresh();

	}
}
