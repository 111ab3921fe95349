/*
 * Fills one list row for each operation in the cursor. The row's "category" column decides the
 * sign, the colour and the detail text, and each bind runs extra queries on the supplied database
 * to fetch the names of the linked sources, categories and plans. newView only inflates the row
 * layout. bindView fills it, then sets the date field and the comment controls according to the
 * forWhat mode given to the constructor. The lookup cursors and ID fields are instance fields
 * overwritten on every bind, so between calls they hold only the last row's values.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;

public class ListViewOperationCursorAdapter extends CursorAdapter {

    /**
     * Mode values passed as forWhat and compared by value at the end of bindView. Any other value
     * leaves the date view exactly as the layout defines it.
     */
    public static int FOR_HISTORY = 123;
    public static int FOR_SOURCES_STATS = 445;
    public static int FOR_SEARCHING = 245;

    /**
     * Set once in the constructor and read on every bind, so one adapter instance serves a single
     * display mode.
     */
    int forWhat;
    //**** для какой формы отображаем -
    //**** с учетом возможных параметров bindView

    SQLiteDatabase DB;


    /**
     * Reused for every single-source lookup (cases 0, 1, 3, 4, 5, 6) and closed at the end of each
     * case that opens it.
     */
    Cursor Source;

    /**
     * Holds the PLANS row for planned operations (cases 3 and 4); only its "sum" column is read.
     */
    Cursor Plan;
    /**
     * Transfer-only lookups (case 2): the source money leaves and the source it arrives at. Both
     * are closed before the case ends.
     */
    Cursor FromSource;
    Cursor ToSource;

    /**
     * Columns fetched from SOURCES; bindView reads only "name" from them.
     */
    String[] projection = {"_id", "name"};
    //**** выбираемые столбцы для источника

    String plan_selection;
    /**
     * Columns fetched from PLANS; only "sum" is read, to show the planned amount next to the
     * actual one.
     */
    String[] plan_columns = {"_id", "operation_id", "sum",};

    /**
     * Read with getInt, so a source id is handled as an int here even though a cursor column can
     * hold a long.
     */
    int SourceID;
    int FromSourceID, ToSourceID;

    String where;

    Context context;

    /**
     * The database is used for lookups on every bind and is not closed anywhere in this class, so
     * it must stay open for as long as the list shows rows.
     */
    public ListViewOperationCursorAdapter(Context context, Cursor c, int flags, int forWhat, SQLiteDatabase db) {
        super(context, c, flags);
        this.forWhat = forWhat;
        DB = db;
        this.context = context;
    }

    /**
     * Inflates with a null parent, so the row keeps no layout parameters from the list. All
     * content is set later in bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_view_item_operation, null);
        return view;

    }

    /**
     * The lookups each build a selection like "_id=<id>" from a column of the current row and call
     * moveToFirst before reading. So each linked SOURCES, CLASSES or PLANS row is expected to
     * exist for the id stored in the operation.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView Name = (TextView) view.findViewById(R.id.list_view_item_operation_name);
        TextView Sum = (TextView) view.findViewById(R.id.list_view_item_operation_sum);
        TextView Details = (TextView) view.findViewById(R.id.list_view_item_operation_details);
        TextView TV_date = (TextView) view.findViewById(R.id.list_view_item_operation_date);
        TextView TV_comment = (TextView) view.findViewById(R.id.list_view_item_operation_comment);
        ImageView IV_expand = (ImageView) view.findViewById(R.id.list_view_item_operation_ImageView_expand);

        Date date = new Date();

        date.setTime(cursor.getLong(cursor.getColumnIndex("date")));

        //**** тип операции: 0 - расход, 1 - доход, 2 - перевод, 3 - плановый расход,
        //**** 4 - плановый доход, 5 и 6 - виртуальные операции начального остатка
        switch (cursor.getInt(cursor.getColumnIndex("category"))) {

            // Expense: the name is shown, the sum gets a "- " prefix in red, and the money comes
            // from the source in from_source.
            case 0:
                Name.setText(cursor.getString(cursor.getColumnIndex("name")));

                Long sum_value = cursor.getLong(cursor.getColumnIndex("sum"));

                Sum.setText("- " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.RED_800));

                SourceID = cursor.getInt(cursor.getColumnIndex("from_source"));
                where = "_id=" + SourceID;
                // For example, from_source 7 gives the selection "_id=7". moveToFirst positions
                // the cursor on that single source row before its name is read.
                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();

                int classID = cursor.getInt(cursor.getColumnIndex("class"));
                // Class 0 means the expense has no category, so only the source line is shown. Any
                // other value is looked up in CLASSES and added as a second line.
                if (classID == 0) {
                    //**** если расходов без категории
                    Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_from) + "'"
                            + Source.getString(Source.getColumnIndex("name")) + "'");
                } else {
                    //**** если расходов с категорией
                    String projection1[] = {"_id", "name"};
                    String selection = "_id=" + classID;
                    // The category name comes from its own query. This cursor is closed right
                    // after its name is appended, independently of the source cursor.
                    Cursor C = DB.query("CLASSES", projection1, selection, null, null, null, null);
                    C.moveToFirst();
                    StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.ListViewOperationCursorAdapter_from)
                            + "'" + Source.getString(Source.getColumnIndex("name"))
                            + "'");
                    stringBuilder.append("\n" + context.getString(R.string.list_view_operation_cursor_adapter_category_expences));
                    stringBuilder.append(C.getString(C.getColumnIndex("name")));
                    C.close();

                    Details.setText(stringBuilder.toString());
                }
                // Closed after both branches because both of them read the source name.
                Source.close();
                break;

            // Income mirrors the expense case, but it uses to_source, a "+ " prefix, green colour
            // and the income category label.
            case 1:
                Name.setText(cursor.getString(cursor.getColumnIndex("name")));

                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));

                Sum.setText("+ " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.GREEN_800));
                SourceID = cursor.getInt(cursor.getColumnIndex("to_source"));
                where = "_id=" + SourceID;

                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();

                classID = cursor.getInt(cursor.getColumnIndex("class"));
                if (classID == 0) {
                    //**** если доходов без категории
                    Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_to) + "'"
                            + Source.getString(Source.getColumnIndex("name")) + "'");
                } else {
                    //**** если доходов с категорией
                    String projection2[] = {"_id", "name"};
                    String selection = "_id=" + classID;
                    Cursor C = DB.query("CLASSES", projection2, selection, null, null, null, null);
                    C.moveToFirst();
                    StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.ListViewOperationCursorAdapter_to)
                            + "'" + Source.getString(Source.getColumnIndex("name"))
                            + "'");
                    stringBuilder.append("\n" + context.getString(R.string.list_view_operation_cursor_adapter_category_income));
                    stringBuilder.append(C.getString(C.getColumnIndex("name")));
                    C.close();

                    Details.setText(stringBuilder.toString());
                }
                Source.close();
                break;

            // Transfer: the name is left blank and the sum has no sign and a secondary colour,
            // since money only moves between two sources. The details join the "from" string, the
            // quoted first name, the "to" string and the quoted second name with no extra
            // separator.
            case 2:
                //Сеттим имя операции
                Name.setText("");

                //Сеттим сумму
                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));

                Sum.setText(Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.TextSecondaryBlack));

                //Сеттим значения источников
                FromSourceID = cursor.getInt(cursor.getColumnIndex("from_source"));
                where = "_id=" + FromSourceID;
                // The two source lookups reuse the where field one after the other. Each query is
                // built right after where is reassigned, so the order of these statements matters.
                FromSource = DB.query("SOURCES", projection, where, null, null, null, null);
                FromSource.moveToFirst();


                ToSourceID = cursor.getInt(cursor.getColumnIndex("to_source"));
                where = "_id=" + ToSourceID;

                ToSource = DB.query("SOURCES", projection, where, null, null, null, null);
                ToSource.moveToFirst();
                Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_from)
                        + "'" + FromSource.getString(FromSource.getColumnIndex("name")) + "'"
                        + context.getString(R.string.ListViewOperationCursorAdapter_to)
                        + "'" + ToSource.getString(ToSource.getColumnIndex("name")) + "'");
                FromSource.close();
                ToSource.close();

                break;

            // Planned expense: shown like an ordinary expense, plus a line with the planned amount
            // read from PLANS through plan_id. For example, an actual 1500 against a plan of 2000
            // shows "- " and the formatted 1500 in red, with the formatted 2000 on the
            // planned-expense line below.
            case 3:
                //Сеттим имя операции
                Name.setText(cursor.getString(cursor.getColumnIndex("name")));

                //Сеттим значения

                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));

                Sum.setText("- " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.RED_800));

                SourceID = cursor.getInt(cursor.getColumnIndex("from_source"));
                where = "_id=" + SourceID;
                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();

                int PlanID = cursor.getInt(cursor.getColumnIndex("plan_id"));
                plan_selection = "_id=" + PlanID;
                // The plan is read before the category check because both branches put its sum
                // into the details text.
                Plan = DB.query("PLANS", plan_columns, plan_selection, null, null, null, null);
                Plan.moveToFirst();

                classID = cursor.getInt(cursor.getColumnIndex("class"));

                // Without a category the details show two lines (source and planned sum). With
                // one, the category line is appended as a third.
                if (classID == 0) {
                    Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_from)
                            + "'" + Source.getString(Source.getColumnIndex("name")) + "'"
                            + "\n" + context.getString(R.string.ListViewOperationCursorAdapter_planned_expenses) + Helper.formatLongValue(Plan.getLong(Plan.getColumnIndex("sum"))));
                    //**** если категории нет
                } else {
                    //**** если расходом есть категория
                    String projection2[] = {"_id", "name"};
                    String selection = "_id=" + classID;
                    Cursor C = DB.query("CLASSES", projection2, selection, null, null, null, null);
                    C.moveToFirst();
                    StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.ListViewOperationCursorAdapter_from)
                            + "'" + Source.getString(Source.getColumnIndex("name")) + "'"
                            + "\n" + context.getString(R.string.ListViewOperationCursorAdapter_planned_expenses)
                            + Helper.formatLongValue(Plan.getLong(Plan.getColumnIndex("sum"))));
                    stringBuilder.append("\n" + context.getString(R.string.list_view_operation_cursor_adapter_category_expences));
                    stringBuilder.append(C.getString(C.getColumnIndex("name")));
                    C.close();

                    Details.setText(stringBuilder.toString());
                }

                Source.close();
                Plan.close();
                break;

            // Planned income: like case 3 but uses to_source, a "+ " prefix, green colour and the
            // planned-income label.
            case 4:
                //Сеттим имя операции
                Name.setText(cursor.getString(cursor.getColumnIndex("name")));

                //Сеттим значения

                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));
                Sum.setText("+ " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.GREEN_800));

                SourceID = cursor.getInt(cursor.getColumnIndex("to_source"));
                where = "_id=" + SourceID;
                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();

                PlanID = cursor.getInt(cursor.getColumnIndex("plan_id"));

                plan_selection = "_id=" + PlanID;

                Plan = DB.query("PLANS", plan_columns, plan_selection, null, null, null, null);
                Plan.moveToFirst();

                // The source and planned-sum text is built once here, so the Plan cursor can be
                // closed straight away and both category branches reuse the string.
                String details_string = context.getString(R.string.ListViewOperationCursorAdapter_to)
                        + "'" + Source.getString(Source.getColumnIndex("name")) + "'"
                        + "\n" + context.getString(R.string.ListViewOperationCursorAdapter_planned_income)
                        + Helper.formatLongValue(Plan.getLong(Plan.getColumnIndex("sum")));
                Plan.close();


                classID = cursor.getInt(cursor.getColumnIndex("class"));
                if (classID == 0) {
                    //**** если доходом нет категории
                    Details.setText(details_string);
                } else {
                    //**** если доходом есть категория
                    String projection2[] = {"_id", "name"};
                    String selection = "_id=" + classID;
                    Cursor C = DB.query("CLASSES", projection2, selection, null, null, null, null);
                    C.moveToFirst();
                    StringBuilder stringBuilder = new StringBuilder(details_string);
                    stringBuilder.append("\n" + context.getString(R.string.list_view_operation_cursor_adapter_category_income));
                    stringBuilder.append(C.getString(C.getColumnIndex("name")));
                    C.close();

                    Details.setText(stringBuilder.toString());
                }
                Source.close();
                break;

            // Virtual write-off that stands for a source's opening balance: no name, a "- " sum in
            // amber, and only the source it is charged from.
            case 5:
                //Сеттим имя операции
                Name.setText(null);

                //Сеттим значения

                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));
                Sum.setText("- " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.AMBER_800));

                //**** это виртуальное списание для начального остатка источника
                SourceID = cursor.getInt(cursor.getColumnIndex("from_source"));
                where = "_id=" + SourceID;
                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();
                Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_from_virtual) + "'" + Source.getString(
                        Source.getColumnIndex("name")) + "'");
                Source.close();
                break;

            // Virtual credit for a source's opening balance: no name, a "+ " sum in amber, and
            // only the receiving source.
            case 6:
                //Сеттим имя операции
                Name.setText(null);

                //Сеттим значения

                sum_value = cursor.getLong(cursor.getColumnIndex("sum"));
                Sum.setText("+ " + Helper.formatLongValue(sum_value));
                Sum.setTextColor(context.getResources().getColor(R.color.AMBER_800));

                //**** это виртуальное зачисления для начального остатка источника
                SourceID = cursor.getInt(cursor.getColumnIndex("to_source"));
                where = "_id=" + SourceID;
                Source = DB.query("SOURCES", projection, where, null, null, null, null);
                Source.moveToFirst();
                Details.setText(context.getString(R.string.ListViewOperationCursorAdapter_to_virtual) + "'" + Source.getString(
                        Source.getColumnIndex("name")) + "'");
                Source.close();
                break;

        }

        //**** обработка внешнего вида в зависимости от возможных параметров bindView
        //**** 1) история операций
        if (forWhat == FOR_HISTORY) TV_date.setVisibility(View.GONE);

        //**** 2) статистика по источникам
        if (forWhat == FOR_SOURCES_STATS) TV_date.setVisibility(View.GONE);

        //**** 3) режим операции из поиска
        if (forWhat == FOR_SEARCHING)
            TV_date.setText(
                    Helper.DateF_Long.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))))
            );


        //**** получить коментарий
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        // A null comment and an empty comment are handled the same way: both the comment text and
        // the expand icon are hidden.
        if (comment != null) {
            if (comment.isEmpty()) {
                TV_comment.setVisibility(View.GONE);
                IV_expand.setVisibility(View.GONE);
                //**** отключить элементы...
            } else {
                // Only the expand icon is made visible here; the comment view keeps whatever
                // visibility the layout or an earlier bind of this recycled view left it with.
                TV_comment.setText(comment);
                //**** ...или включить
                IV_expand.setVisibility(View.VISIBLE);
            }
        } else {
            TV_comment.setVisibility(View.GONE);
            IV_expand.setVisibility(View.GONE);
            //**** отключить элементы...
        }
    }
}
