/*
 * Binds saved operation templates into list rows. For each row it resolves ids to display names:
 * from_source and to_source through the SOURCES table, and the class column through CLASSES. A
 * lookup is skipped when the id is 0. The row's category column then selects one of five
 * renderings, which differ in sign prefix, sum colour and detail text: 0, 1, 2, 5 and 6. Any other
 * value binds nothing, so a recycled row keeps its previous contents.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.database.SaverDBHelper;

public class ListViewTemplatesCursorAdapter extends ResourceCursorAdapter
{
    SaverDBHelper DBHelper;
    /**
     * Readable database opened in the constructor from a new SaverDBHelper. It serves up to three
     * name lookups in every bindView call.
     */
    SQLiteDatabase DB;

    public ListViewTemplatesCursorAdapter(Context context, int layout, Cursor c, int flags)
    {
        super(context, layout, c, flags);
        DBHelper = new SaverDBHelper(context);
        DB = DBHelper.getReadableDatabase();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView TV_name = (TextView) view.findViewById(R.id.list_view_item_template_name);
        TextView TV_sum = (TextView) view.findViewById(R.id.list_view_item_template_sum);
        TextView TV_details = (TextView) view.findViewById(R.id.list_view_item_template_details);

        // The template type comes from the category column, while the class column holds the
        // category id. The local names are the other way round from the column names.
        int operationType = cursor.getInt(cursor.getColumnIndex("category"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long sum = cursor.getLong(cursor.getColumnIndex("sum"));
        int from_source = cursor.getInt(cursor.getColumnIndex("from_source"));
        int to_source = cursor.getInt(cursor.getColumnIndex("to_source"));
        int category = cursor.getInt(cursor.getColumnIndex("class"));

        String to_source_name = null;
        String  from_source_name = null;
        Cursor source_cursor = null;
        String where = null;

        // Id 0 means no account on that side, and the name then stays null. A nonzero id with no
        // SOURCES row leaves it null too.
        if(from_source != 0)
        {
            where = "_id="+from_source;
            // All columns are fetched, but only name is read, from the first matching row.
            source_cursor = DB.query("SOURCES", null, where, null, null, null, null);
            if(source_cursor.moveToFirst())
                from_source_name = source_cursor.getString(source_cursor.getColumnIndex("name"));
            source_cursor.close();
        }
        if(to_source != 0)
        {
            where = "_id="+to_source;
            source_cursor = DB.query("SOURCES", null, where, null, null, null, null);
            if(source_cursor.moveToFirst())
                to_source_name = source_cursor.getString(source_cursor.getColumnIndex("name"));
            source_cursor.close();
        }
        Cursor class_cursor = null;
        String category_name = null;
        // The same pattern applies to the category name. It is looked up only for a nonzero id and
        // stays null otherwise.
        if(category != 0)
        {
            where = "_id="+category;
            class_cursor = DB.query("CLASSES", null, where, null, null, null, null);
            if(class_cursor.moveToFirst())
                category_name = class_cursor.getString(class_cursor.getColumnIndex("name"));
            class_cursor.close();
        }

        // The builder is shared by types 0, 1, 5 and 6. Type 2 sets its detail text directly.
        StringBuilder sb = new StringBuilder();
        switch (operationType)
        {
            case 0:
            {
                //Название шаблона
                TV_name.setText(name);
                //Задаем текст и цвет текста сумме
                TV_sum.setTextColor(context.getResources().getColor(R.color.RED_800));
                // Type 0 prefixes the sum with a minus, and the details are the from-text plus the
                // quoted source name.
                TV_sum.setText("- "+ Helper.formatLongValue(sum));
                //Детали шаблона
                sb.append(context.getString(R.string.ListViewOperationCursorAdapter_from)+"'"+from_source_name+"'");
                //если категория НЕ нулевая, то добавляем данный текст
                if(category != 0)
                {
                    // The category line is appended after a line break only when a class id is
                    // set, so a row with class 0 shows a single detail line.
                    sb.append("\n"+context.getString(R.string.list_view_operation_cursor_adapter_category_expences));
                    sb.append(category_name);
                }
                TV_details.setText(sb.toString());
                break;
            }
            case 1:
            {
                //Название шаблона
                TV_name.setText(name);
                //Задаем текст и цвет текста сумме
                TV_sum.setTextColor(context.getResources().getColor(R.color.GREEN_800));
                // Type 1 mirrors type 0 with a plus sign, a green colour and the target account
                // instead of the source.
                TV_sum.setText("+ "+ Helper.formatLongValue(sum));
                //Детали шаблона
                sb.append(context.getString(R.string.ListViewOperationCursorAdapter_to)+"'"+to_source_name+"'");
                //если категория НЕ нулевая, то добавляем данный текст
                if(category != 0)
                {
                    sb.append("\n"+context.getString(R.string.list_view_operation_cursor_adapter_category_income));
                    sb.append(category_name);
                }
                TV_details.setText(sb.toString());
                break;
            }
            case 2:
            {
                //Название шаблона
                TV_name.setText(null);
                //Задаем текст и цвет текста сумме
                TV_sum.setTextColor(context.getResources().getColor(R.color.TextSecondaryBlack));
                // No sign prefix is added, and the neutral secondary colour is used.
                TV_sum.setText(Helper.formatLongValue(sum));
                //Детали шаблона
                TV_details.setText(
                        context.getString(R.string.ListViewOperationCursorAdapter_from)+"'"+from_source_name+"'"+
                                context.getString(R.string.ListViewOperationCursorAdapter_to)+"'"+to_source_name+"'");
                break;
            }
            case 5:
            {
                //Название шаблона
                TV_name.setText(null);
                //Задаем текст и цвет текста суммы
                TV_sum.setTextColor(context.getResources().getColor(R.color.AMBER_800));
                // Types 5 and 6 use the virtual from and to strings and ignore the class id, even
                // when one is set.
                TV_sum.setText("- "+ Helper.formatLongValue(sum));
                //Детали шаблона
                sb.append(context.getString(R.string.ListViewOperationCursorAdapter_from_virtual)+"'"+from_source_name+"'");
                TV_details.setText(sb.toString());
                break;
            }
            case 6:
            {
                //Название шаблона
                TV_name.setText(null);
                //Задаем текст и цвет текста суммы
                TV_sum.setTextColor(context.getResources().getColor(R.color.AMBER_800));
                TV_sum.setText("+ "+ Helper.formatLongValue(sum));
                //Детали шаблона
                sb.append(context.getString(R.string.ListViewOperationCursorAdapter_to_virtual)+"'"+to_source_name+"'");
                TV_details.setText(sb.toString());
                break;
            }
        }
    }
}
