/*
 * Draws the economy widget and keeps it current. Outside the planning period, every instance shows
 * only the out-of-period text. Inside it, the widget shows SE and Saved, coloured by sign, and a
 * day counter with a progress bar. onReceive redraws all instances when the system time changes or
 * when the custom update broadcast arrives. onEnabled schedules that broadcast daily, and
 * onDisabled cancels it with an identical PendingIntent.
 */
package ru.miterix.saver.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;

public class WidgetEconomy extends AppWidgetProvider {

	/**
	 * The custom broadcast action fired by the daily alarm; onReceive compares incoming actions
	 * with this string to redraw the widgets.
	 */
	public static final String ACTION_UPDATE_WIDGETS = "ru.miterix.saver.widgets.WidgetEconomy.ACTION_UPDATE_WIDGETS";

	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	SaverApplication APP = SaverApplication.getInstance();
    	SQLiteDatabase DB = APP.getDatabase();
    	Helper helper = new Helper(context, DB);
    	
    	boolean IS_FULL_VERSION    = helper.isFullVersion();
		boolean IS_TEST_PERIOD     = helper.isTestPeriod();
		boolean IS_IN_THE_PERIOD   = helper.isDateInThePeriod(new Date());
		
        final int N = appWidgetIds.length;
       
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
       
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_economy);
            
        	// The base-version label stays hidden in both branches; only the out-of-period label
        	// changes which views are visible.
        	if (IS_IN_THE_PERIOD == false) {
    			
    			views.setViewVisibility(R.id.widget_economy_TextView_SE, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Saved, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Out_Of_Period, View.VISIBLE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Base_Version, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_ProgressBar, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_TextView_progress, View.GONE);
    			
    		} else {
    			views.setViewVisibility(R.id.widget_economy_TextView_SE, View.VISIBLE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Saved, View.VISIBLE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Out_Of_Period, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_TextView_Base_Version, View.GONE);
    			views.setViewVisibility(R.id.widget_economy_TextView_progress, View.VISIBLE);
    			views.setViewVisibility(R.id.widget_economy_ProgressBar, View.VISIBLE);
    			
    			// The cast to long truncates any fractional part toward zero before the values are
    			// formatted and compared.
    			long SE    = (long) helper.getSE(new Date());
    			long Saved = (long) helper.getSaved(new Date());
    			
    			// A zero SE uses the plain formatter, while any other value uses the signed
    			// variant; zero and positive values are green, and only negatives are red.
    			if (SE == 0l) {
        			views.setTextViewText(R.id.widget_economy_TextView_SE, Helper.formatLongValue(SE));
    			} else {
        			views.setTextViewText(R.id.widget_economy_TextView_SE, Helper.signedFormatLongValue(SE));
    			}
    			
    			views.setTextViewText(R.id.widget_economy_TextView_Saved, Helper.formatLongValue(Saved));
    			
    			if (SE >= 0) {
    				views.setTextColor(R.id.widget_economy_TextView_SE, context.getResources().getColor(R.color.GREEN_500));
    			} else {
    				views.setTextColor(R.id.widget_economy_TextView_SE, context.getResources().getColor(R.color.RED));
    			}
    			
    			if (Saved >= 0) {
    				views.setTextColor(R.id.widget_economy_TextView_Saved, context.getResources().getColor(R.color.GREEN_500));
    			} else {
    				views.setTextColor(R.id.widget_economy_TextView_Saved, context.getResources().getColor(R.color.RED));
    			}
    			
    			SharedPreferences planning_preferences = context.getSharedPreferences("planning_preferences", Context.MODE_PRIVATE);
    			
    			// A missing start date defaults to 0, the epoch, which would make days_past very
    			// large.
    			Date start 		 = new Date(planning_preferences.getLong("PREFERENCES_START_DATE", 0l));
    			Date today 		 = helper.getToday(new Date());
    			int period_length = helper.getPeriodLength();
    			// The elapsed milliseconds are divided by one day with integer division and then
    			// shifted by one. If start is midnight two days before today, that gives 2 + 1 =
    			// 3, shown as "3/30" for a 30-day period.
    			int days_past     = (int) (  1+( today.getTime() - start.getTime() )/86400000L );
    					
    			
    			String text = Integer.toString(days_past) + "/" + Integer.toString(period_length); 
    			
    			views.setTextViewText(R.id.widget_economy_TextView_progress, text);
    			// period_length is the bar's maximum and days_past is its progress, so the bar
    			// fills as the period advances.
    			views.setProgressBar(R.id.widget_economy_ProgressBar, period_length, days_past, false);
    		}

        	// Instruct the widget manager to update the widget
        	appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }
 
    
    @Override
	public void onReceive(Context context, Intent intent) {
    	
    	// The base class first dispatches the standard widget broadcasts, such as the system
    	// update that calls onUpdate; the check below then handles the two extra actions.
    	super.onReceive(context, intent);
    	
    	if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) | intent.getAction().equals(ACTION_UPDATE_WIDGETS)) {

    		Log.v("SAVER_DEBUG", "BROADCAST received");
    		
    		AppWidgetManager manager = AppWidgetManager.getInstance(context);
    		// The provider is found by its class name, so every placed instance of this widget is
    		// redrawn, not only those in an incoming broadcast.
    		ComponentName componentName = new ComponentName(context.getPackageName(), "ru.miterix.saver.widgets.WidgetEconomy");
    		int[] appWidgetIds = manager.getAppWidgetIds(componentName);
    		
    		onUpdate (context, manager, appWidgetIds);

    	}
    }
    
    
    @Override
	public void onEnabled(Context context) {

		Intent intent = new Intent(ACTION_UPDATE_WIDGETS);
		
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar c = Calendar.getInstance();
		
		// The first trigger is set to today's midnight plus 1 ms. That time is usually already
		// past, and AlarmManager fires a past trigger promptly, then about every 24 hours.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 1);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, and the inexact repeat lets the system batch the alarm, so
		// the daily redraw can arrive late.
		manager.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(), 24*60*60*1000, alarmIntent);

	}

	@Override
	public void onDisabled(Context context) {

		Intent intent = new Intent(ACTION_UPDATE_WIDGETS);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The intent has the same action, request code 0 and flags as in onEnabled, so it matches
		// the scheduled PendingIntent and cancels it.
		manager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));

	}}
