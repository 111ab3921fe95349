/*
 * Animates a TextView from one long value to another. doInBackground steps from the first
 * parameter toward the second on a worker thread and publishes each intermediate value, which the
 * UI callbacks format and color. The mode passed at construction picks the formatter, and an
 * unknown mode leaves the text alone but still sets the color. The loops publish only values short
 * of the target, and onPostExecute then writes the exact end value.
 */
package ru.miterix.saver.asynctasks;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;

import ru.miterix.saver.Helper;

public class AnimTwoValuesTask extends AsyncTask<Long, Long, Long> {

    public static final int MODE_SE = 1;
    public static final int MODE_Saved = 2;

    private int GREEN = Color.parseColor("#4CAF50");
    private int RED = Color.parseColor("#ffd20000");

    private int MODE = 0;

    TextView animatedTextView;

    public AnimTwoValuesTask(TextView view, int MODE) {
        animatedTextView = view;
        this.MODE = MODE;
    }

    @Override
    protected Long doInBackground(Long... params) {
        long startValue = params[0];
        long endValue = params[1];

        // With sleepTime starting at 4, the product 4.36 truncates back to 4, so each step sleeps
        // 4 ms.
        final double interpolator = 1.09;
        long sleepTime = 4;
        // This aims for about 100 steps: 0 to 2500 gives a step of 25, and 1000 down to 0 gives
        // -10, because integer division truncates toward zero.
        long step = (endValue - startValue)/100;
        // differences below 100 would give a zero step and never reach the end value
        if (step == 0) step = startValue < endValue ? 1 : -1;

        // Both branches add the signed step. Equal values skip both loops, so only onPostExecute
        // shows the result.
        if (startValue < endValue) {
            while (startValue < endValue) {
                publishProgress(startValue);
                startValue = startValue + step;
                sleepTime = (long) (interpolator * sleepTime);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
         } else if (startValue > endValue) {
            while (startValue > endValue) {
                publishProgress(startValue);
                startValue = startValue + step;
                sleepTime = (long) (interpolator * sleepTime);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return endValue;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (animatedTextView != null) {
            switch (MODE) {
                case MODE_SE:
                    // Zero goes through the unsigned formatter, and any other value goes through
                    // the signed one.
                    if (values[0] == 0) animatedTextView.setText(Helper.formatLongValue(values[0]));
                    else animatedTextView.setText(Helper.signedFormatLongValue(values[0]));
                    break;
                case MODE_Saved:
                    animatedTextView.setText(Helper.formatLongValue(values[0]));
                    break;
                default:
                    break;
            }

            // The color follows the sign of the shown value: zero and positive values are green,
            // negative values red.
            if (values[0] >= 0) animatedTextView.setTextColor(GREEN);
            else animatedTextView.setTextColor(RED);
        }
    }

    @Override
    protected void onPostExecute(Long resultValue) {
        if (animatedTextView != null) {
            switch (MODE) {
                case MODE_SE:
                    // This mirrors onProgressUpdate, so the final text uses the same formatting
                    // and coloring as the animated steps.
                    if (resultValue == 0) animatedTextView.setText(Helper.formatLongValue(resultValue));
                    else animatedTextView.setText(Helper.signedFormatLongValue(resultValue));
                    break;
                case MODE_Saved:
                    animatedTextView.setText(Helper.formatLongValue(resultValue));
                    break;
                default:
                    break;
            }

            if (resultValue >= 0) animatedTextView.setTextColor(GREEN);
            else animatedTextView.setTextColor(RED);
        }
    }
}
