package ru.miterix.saver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;

/** Shared by the tests: waits for the app's worker threads, and writes rows straight into the app's database. */
public final class TestUtil {

    private TestUtil() {
    }

    /** Lets worker threads run and the main looper (and its animations) catch up, for about the given time. */
    public static void settle(int millis) {
        for (int waited = 0; waited < millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static SQLiteDatabase db() {
        return SaverApplication.getInstance().getDatabase();
    }

    /** Inserts a SOURCES row (category 0 wallet, 1 saver, 2 inactive wallet) and returns its _id. */
    public static long addSource(String name, int category, long startSum, long addingDate) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("start_sum", startSum);
        values.put("adding_date", addingDate);
        values.put("order_number", 0);
        values.put("visibility", 0);
        values.put("aim_sum", 0);
        return db().insert("SOURCES", null, values);
    }
}
