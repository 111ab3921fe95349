/*
 * Binds account rows with a balance calculated for a chosen date, plus a progress display toward
 * the account's aim_sum. The date is a field set in the constructor and replaced through
 * changeCursor(Cursor, Date). Every bindView call reads that field and asks Helper.getCurrentSum
 * for the row's _id at that date. The category picks a green, amber or secondary text colour for
 * the balance, and a negative balance turns it red.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.database.SaverDBHelper;

//Адаптер используется для отрисовки списка счетов с текущей суммой на заданную дату

public class ListViewSourceCursorAdapter_cut extends ResourceCursorAdapter
{
    SaverDBHelper DBHelper;
    SQLiteDatabase DB;
    /**
     * Date that every bound row's balance is calculated for; it is shared by all rows until the
     * next changeCursor(Cursor, Date).
     */
    Date date;
    Helper helper;

    public ListViewSourceCursorAdapter_cut(Context context, int layout, Cursor c, int flags, Date _date)
    {
        super(context, layout, c, flags);
        DBHelper = new SaverDBHelper(context);
        DB = DBHelper.getReadableDatabase();
        date = _date;
        helper = new Helper(context);
    }

    /**
     * The date is stored before the cursor is swapped, so any rebinding caused by the new cursor
     * already sees the new date.
     */
    public void changeCursor(Cursor cursor, Date _date)
    {
        date = _date;
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        LinearLayout LL = (LinearLayout) view.findViewById(R.id.list_view_item_source_cut_LL);
        TextView Name = (TextView) view.findViewById(R.id.list_view_item_source_cut_TextView_NAME);
        TextView CurrentSum = (TextView) view.findViewById(R.id.list_view_item_source_cut_TextView_CURRENT_SUM);
        ProgressBar Progress = (ProgressBar) view.findViewById(R.id.list_view_item_source_cut_ProgressBar);
        TextView TV_Progress = (TextView) view.findViewById(R.id.list_view_item_source_cut_TextView_Progress);
        LinearLayout ProgressLayout = (LinearLayout) view.findViewById(R.id.list_view_item_source_cut_LinearLayout_ProgressLayout);

        Name.setText("'"+cursor.getString(cursor.getColumnIndex("name"))+"'");
        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        long CURRENT_SUM = helper.getCurrentSum(id, date);
        long aim = cursor.getLong(cursor.getColumnIndex("aim_sum"));
        // With aim_sum 0 the progress layout is hidden, so the division below only runs with a
        // nonzero target.
        if(aim != 0)
        {
            ProgressLayout.setVisibility(View.VISIBLE);
            // Worked example: a balance of 2500 against an aim of 10000 gives 25. The int casts
            // truncate, so 33.9 shows as 33. A balance above the aim, such as 12000, shows 120 in
            // the label.
            float aim_progress = 100 * ((float)CURRENT_SUM / aim);
            CurrentSum.setText(Helper.formatLongValue(CURRENT_SUM));
            TV_Progress.setText(Integer.toString((int)aim_progress) + "%");
            Progress.setMax(100);
            Progress.setProgress((int)aim_progress);
        }
        else
        {
            CurrentSum.setText(Helper.formatLongValue(CURRENT_SUM));
            ProgressLayout.setVisibility(View.GONE);
        }

        // There is no default case, so other category values keep the colour the reused view had,
        // unless the negative check below applies.
        switch (cursor.getInt(cursor.getColumnIndex("category")))
        {
            case 0:
            {
                CurrentSum.setTextColor(context.getResources().getColor(R.color.GREEN_800));
                break;
            }
            case 1:
            {
                CurrentSum.setTextColor(context.getResources().getColor(R.color.AMBER_800));
                break;
            }
            case 2:
            {
                CurrentSum.setTextColor(context.getResources().getColor(R.color.TextSecondaryBlack));
                break;
            }
        }
        //Переопределяем цвет текущей суммы, если она ниже нуля
        if(CURRENT_SUM < 0)
            CurrentSum.setTextColor(context.getResources().getColor(R.color.RED_800));

        //Переопределяем поведение ответа на клик для невидимых счетов
        if(cursor.getInt(cursor.getColumnIndex("visibility"))==1)
            LL.setBackgroundResource(R.drawable.selector_list_item_invisible);
        else
            LL.setBackgroundResource(R.drawable.selector_list_item);
    }
}
