/*
 * Runs the app's main screen, the watch screen and the economy widget under Robolectric with
 * native graphics. Each test first builds its view and calls settle so background loading and
 * posted work can finish. It then passes the root view to show, which lays it out at a fixed pixel
 * size, prints every visible non-empty text and writes a PNG into target/.
 */
package ru.miterix.saver;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

import ru.miterix.saver.services.DataToWearService;
import ru.miterix.saver.widgets.WidgetEconomy;

/**
 * The start commands (README): each runs a screen under Robolectric, prints the texts it shows and saves
 * it as a picture in target/. The normal test run leaves them out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The phone's main screen. */
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();       // the tabs load on worker threads
        show(activity.getTitle(), activity.getWindow().getDecorView(), 720, 1280, "start-screen.png");
    }

    /** The watch screen, as the watch's launcher starts it; the phone's system runs the service it asks for. */
    @Test
    public void watch() throws Exception {
        WearSourcesActivity activity = Robolectric.buildActivity(WearSourcesActivity.class).setup().get();
        settle();
        // WearSourcesActivity only asks for DataToWearService, and Robolectric records that intent
        // without running the service, so the service is built and started from it by hand with
        // flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DataToWearService.class, started).create().startCommand(0, 1);
        settle();
        show(activity.getTitle(), activity.getWindow().getDecorView(), 320, 320, "watch-screen.png");
    }

    /** The economy widget, as the home screen places it. */
    @Test
    public void widget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(WidgetEconomy.class, R.layout.widget_economy);
        settle();
        show("WidgetEconomy", widgets.getViewFor(id), 720, 240, "widget.png");
    }

    /**
     * Alternates 100 ms of real sleep, which lets worker threads progress, with idling the main
     * looper by 200 ms of virtual time, which runs what they posted; 30 rounds give about 3 s of
     * wall time and 6 s of looper time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }

    private static void show(CharSequence title, View root, int width, int height, String file) throws Exception {
        // Exact specs force the given pixel size, and layout has to follow measure before draw, or
        // the views have no size and the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("=== " + title + " ===");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/" + file);
    }

    /**
     * Walks the tree depth first; a view that is INVISIBLE or GONE is skipped together with all
     * its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
