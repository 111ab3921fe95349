/*
 * Binds one account row from the cursor into a list item: quoted name, category label, start sum,
 * adding date, current balance, target sum and position. The balance is not a column of the row;
 * for every bound row the adapter queries the OPERATIONS table of the database given to the
 * constructor, adding sums where the row's _id is to_source and subtracting them where it is
 * from_source. The category value picks both the label text and the balance colour, and a negative
 * balance then overrides the colour. The visibility column picks the background selector of the
 * row.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;

//Данный адаптер используется для отрисовки счетов

public class ListViewSourceCursorAdapter extends ResourceCursorAdapter
{
    /**
     * Database supplied by the caller and used for the per-row OPERATIONS query in bindView, so it
     * has to stay open for as long as the list can bind rows.
     */
    SQLiteDatabase DB;


    /**
     * The cursor must expose the columns read by name in bindView: name, category, start_sum,
     * adding_date, _id, aim_sum, order_number and visibility. A missing column gives index -1, and
     * the getter then fails.
     */
    public ListViewSourceCursorAdapter(Context context, int layout, Cursor c, int flags, SQLiteDatabase dataBase)
    {
        super(context, layout, c, flags);
        DB = dataBase;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        //Извлекаем виджеты
        LinearLayout LL = (LinearLayout) view.findViewById(R.id.list_view_item_source_LL);
        TextView Name = (TextView) view.findViewById(R.id.list_view_item_source_TextView_NAME);
        TextView CurrentSum = (TextView) view.findViewById(R.id.list_view_item_source_TextView_CURRENT_SUM);
        TextView Category =(TextView) view.findViewById(R.id.list_view_item_source_TextView_CATEGORY);
        TextView StartSum = (TextView) view.findViewById(R.id.list_view_item_source_TextView_START_SUM);
        TextView AddingDate = (TextView) view.findViewById(R.id.list_view_item_source_TextView_ADDING_DATE);
        TextView Aim = (TextView) view.findViewById(R.id.list_view_item_source_TextView_AIM);
        TextView Order = (TextView) view.findViewById(R.id.list_view_item_source_TextView_ORDER);

        //Задаем поле имя
        Name.setText("'"+cursor.getString(cursor.getColumnIndex("name"))+"'");

        //Задаем Категорию
        int cat_id = cursor.getInt(cursor.getColumnIndex("category"));
        // Values 0, 1 and 2 each map to their own string resource, and any other value, for
        // example 7, falls to the default and shows the error string.
        switch (cat_id)
        {
            case 0:
            {
                Category.setText(context.getString(R.string.list_view_item_source_TextView_CATEGORY_ACTIVE));
                break;
            }
            case 1:
            {
                Category.setText(context.getString(R.string.list_view_item_source_TextView_CATEGORY_VIRTUAL));
                break;
            }
            case 2:
            {
                Category.setText(context.getString(R.string.list_view_item_source_TextView_CATEGORY_INACTIVE));
                break;
            }
            default:
            {
                Category.setText(context.getString(R.string.list_view_item_source_TextView_CATEGORY_ERROR));
                break;
            }
        }

        //Задаем начальную сумму
        Long INITIAL_SUM = cursor.getLong(cursor.getColumnIndex("start_sum"));
        StartSum.setText(context.getString(R.string.list_view_item_source_TextView_START_SUM)+ Helper.formatLongValue(INITIAL_SUM));

        //Задаем дату добавления
        AddingDate.setText(context.getString(R.string.list_view_item_source_TextView_ADDING_DATE)+Helper.DateF_Long.format(new Date(cursor.getLong(cursor.getColumnIndex("adding_date")))));

        //Находим текущую сумму для счета
        Long INFLOW = 0L;
        Long OUTFLOW = 0L;
        Long CURRENT_SUM = 0L;
        // An operation is checked against both sides separately. If from_source and to_source both
        // equal this id, its sum is added as inflow and subtracted as outflow, so it leaves the
        // balance unchanged.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        //Запрашиваем все операции, в которых присутствует данный счет
        String[] fileds = new String[]{"from_source", "to_source", "sum"};
        String selection = "from_source="+id + " OR " + "to_source" + "=" + id;
        // The selection limits the result to operations where this account is a source or a
        // target. The sums are accumulated as Long values.
        Cursor sum_cursor = DB.query("OPERATIONS", fileds, selection, null,null,null,null);
        //Проходимся по записям и распределяем суммы из операций
        while(sum_cursor.moveToNext())
        {
            //Сумма поступлений
            if(sum_cursor.getInt(sum_cursor.getColumnIndex("to_source")) == id)
                INFLOW = INFLOW + sum_cursor.getLong(sum_cursor.getColumnIndex("sum"));
            //Сумма списаний
            if(sum_cursor.getInt(sum_cursor.getColumnIndex("from_source")) == id)
                OUTFLOW = OUTFLOW + sum_cursor.getLong(sum_cursor.getColumnIndex("sum"));
        }
        // The cursor is closed once both totals are summed. The balance is start_sum + inflow −
        // outflow: for example, start 1000 with incoming 300 and 200 and an outgoing 450 gives
        // 1000 + 500 − 450 = 1050.
        sum_cursor.close();
        //Находим ТЕКУЩУЮ СУММУ для данного счета
        CURRENT_SUM = cursor.getLong(cursor.getColumnIndex("start_sum")) + INFLOW - OUTFLOW;
        //Задаем текущую сумму
        CurrentSum.setText(Helper.formatLongValue(CURRENT_SUM));

        //Задаем цвет текущей суммы в зависимости от категории счета
        switch (cursor.getInt(cursor.getColumnIndex("category")))
        {
            // Unlike the label switch, this switch has no default, so an unknown category keeps
            // whatever text colour the reused row view already had, unless the negative check
            // below replaces it.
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

        //Задаем целевую сумму
        Long AIM = cursor.getLong(cursor.getColumnIndex("aim_sum"));
        // A zero aim_sum means no target and shows the no-aim text instead of a formatted zero.
        if(AIM == 0)
            Aim.setText(context.getString(R.string.list_view_item_source_TextView_no_AIM));
        else
            Aim.setText(context.getString(R.string.list_view_item_source_TextView_AIM)+ Helper.formatLongValue(AIM));

        //Задаем позицию
        int order_number = cursor.getInt(cursor.getColumnIndex("order_number"));
        // The position text is filled in, but the view is set to GONE at the end of the method, so
        // it takes no space in the row.
        Order.setText(context.getString(R.string.list_view_item_source_TextView_ORDER)+" " + Integer.toString(order_number));

        //Переопределяем поведение ответа на клик для невидимых счетов
        if(cursor.getInt(cursor.getColumnIndex("visibility"))==1)
            LL.setBackgroundResource(R.drawable.selector_list_item_invisible);
        else
            LL.setBackgroundResource(R.drawable.selector_list_item);

        //Скрываем позицию
        Order.setVisibility(View.GONE);
    }
}
