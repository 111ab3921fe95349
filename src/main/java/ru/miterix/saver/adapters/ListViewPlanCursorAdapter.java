/*
 * Binds plan rows to a caller-supplied layout, showing each plan's name and planned sum, then one
 * of three states. A linked operation may be found, giving the actual sum and date with a
 * background that depends on whether that date falls in the planning period. A linked operation
 * may be missing, in which case the plan's operation_id is reset to 0 in PLANS and the row is
 * treated as unlinked. Or there is no operation, giving awaiting text or the planned date. The
 * constructor opens its own database and reads the period bounds and the hint flag once, so
 * preference changes take effect only in a new adapter. A status of 2 from Helper.getPlanStatus
 * overrides the background last.
 */
package ru.miterix.saver.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.database.SaverDBHelper;

public class ListViewPlanCursorAdapter extends ResourceCursorAdapter {

    SaverDBHelper DBHelper;
    SQLiteDatabase DB;

    Helper helper;

    /**
     * Period bounds in milliseconds. A missing key gives the epoch for both, so any operation
     * dated after the epoch counts as out of period.
     */
    Date start;
    Date end;
    //**** объекты даты, содержащие дату начала и конца планируемого периода

    boolean SHOW_HINTS;
    //**** показать ли подсказки рядом с таблицами

    SharedPreferences common_pref;

    /**
     * The period bounds and SHOW_HINTS are read here only, not on each bind.
     */
    public ListViewPlanCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);

        DBHelper = new SaverDBHelper(context);
        DB = DBHelper.getReadableDatabase();

        SharedPreferences planning_pref = context.getSharedPreferences("planning_preferences", Context.MODE_PRIVATE);
        start = new Date(planning_pref.getLong("PREFERENCES_START_DATE", 0));
        //**** получить переменную из Shared Preferences
        //**** дата должна быть в мс.
        end = new Date(planning_pref.getLong("PREFERENCES_END_DATE", 0));

        common_pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Hints are shown unless the default preferences explicitly hold false.
        SHOW_HINTS = common_pref.getBoolean("SHOW_HINTS", true);

        helper = new Helper(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        long planning_date_value = cursor.getLong(cursor.getColumnIndex("planning_date"));
        int plan_status_value = cursor.getInt(cursor.getColumnIndex("state"));

        // The neutral background is set first because row views are recycled. Every later branch
        // may replace it, and without this a row could keep the previous plan's background.
        view.setBackgroundResource(R.drawable.selector_list_item);

        TextView Name = (TextView) view.findViewById(R.id.list_view_item_income_plan_name);
        TextView Sum = (TextView) view.findViewById(R.id.list_view_item_income_plan_sum);
        TextView Details = (TextView) view.findViewById(R.id.list_view_item_income_plan_details);
        TextView Hint = (TextView) view.findViewById(R.id.list_view_item_income_plan_hint);

        TextView Debug = (TextView) view.findViewById(R.id.list_view_item_plan_debugInfo);

        Name.setText(
                cursor.getString(cursor.getColumnIndex("name"))
        );

        Sum.setText(Helper.formatLongValue(cursor.getLong(cursor.getColumnIndex("sum"))));

        // Zero means the plan has no operation. This local also decides whether the unlinked block
        // further down runs.
        long operation_id = cursor.getInt(cursor.getColumnIndex("operation_id"));

        //**** если операция есть - требуется вывести ее параметры
        if (operation_id != 0) {
            String[] projection = new String[]{
                    "_id",
                    "date",
                    "sum"
            };
            String selection = "_id" + "=" + cursor.getInt(cursor.getColumnIndex("operation_id"));

            Cursor operation = DB.query("OPERATIONS", projection, selection, null, null, null, null);
            // On a fresh cursor moveToNext moves to the first row. It returns false when no
            // OPERATIONS row has this id, which sends control to the reset branch.
            if (operation.moveToNext()) {
                //**** получить параметры операции, если она существует
                int category = cursor.getInt(cursor.getColumnIndex("category"));
                // Category 1 is income and 0 is expense. The date branches below set the sum
                // colour again either way.
                if (category == 1) {
                    Sum.setTextColor(context.getResources().getColor(R.color.GREEN_800));
                } else {
                    Sum.setTextColor(context.getResources().getColor(R.color.RED_800));
                }

                Date completeDate = new Date(operation.getLong(operation.getColumnIndex("date")));
                long sum_value = operation.getLong(operation.getColumnIndex("sum"));

                // A category other than 0 or 1 matches neither check, so the details view keeps
                // its previous text.
                if (cursor.getInt(cursor.getColumnIndex("category")) == 1) {
                    Details.setText(
                            context.getString(R.string.ListViewIncomePlanCursorAdapter_fact_income)
                                    + " " + Helper.formatLongValue(sum_value) + "\n"
                                    + Helper.DateF_Long.format(completeDate));
                }

                if (cursor.getInt(cursor.getColumnIndex("category")) == 0) {
                    Details.setText(
                            context.getString(R.string.ListViewIncomePlanCursorAdapter_fact_expenses)
                                    + " " + Helper.formatLongValue(sum_value) + "\n"
                                    + Helper.DateF_Long.format(completeDate));
                }

                //**** если дата вне периода
                if (completeDate.before(start) | completeDate.after(end)) {

                    // Both bounds are inclusive. With start 1000 and end 2000, an operation at
                    // 2000 is neither before start nor after end, so it takes the in-period
                    // branch.
                    view.setBackgroundResource(R.drawable.selector_list_item_plan_out_of_period);
                    Sum.setTextColor(context.getResources().getColor(R.color.TextPrimaryBlack));

                    if (SHOW_HINTS) {
                        Hint.setVisibility(View.VISIBLE);
                        Hint.setText(context.getString(R.string.hint_plan_out_of_period));
                        //**** показать виджет...
                    } else {
                        Hint.setVisibility(View.GONE);
                        //**** ...или скрыть.
                    }
                }

                //**** если дата в периоде
                else {
                    // Operation done inside the period: a "done" background and the neutral sum
                    // colour.
                    view.setBackgroundResource(R.drawable.selector_list_item_plan_done);
                    Sum.setTextColor(context.getResources().getColor(R.color.TextPrimaryBlack));

                    //**** визуальное оформление подсказки
                    if (SHOW_HINTS) {
                        Hint.setVisibility(View.VISIBLE);
                        Hint.setText(context.getString(R.string.hint_plan_inside_the_period));
                        //**** показать виджет...
                    } else {
                        Hint.setVisibility(View.GONE);
                        //**** ...или скрыть.
                    }
                }
            }

            //**** если операция не найдена
            else {
                //**** если операция не найдена,
                //**** но в таблице PLANS указана операция с таким значением
                //**** - обнулить в таблице PLANS этой операцией operation_id

                operation_id = 0;
                //**** обнулить переменную, отвечающую за id операции

                //**** обнулить ячейку в таблице PLANS, отвечающую за id операции
                ContentValues content_values = new ContentValues();
                // Zero is stored so that later binds skip the lookup. The local was already set to
                // 0, so the unlinked block below also runs for this row.
                content_values.put("operation_id", operation_id);
                String where_statement = "_id" + "=" + cursor.getInt(cursor.getColumnIndex("_id"));
                // This write to PLANS happens during binding, so it can run while the list
                // scrolls. The cursor being bound is not requeried here.
                DB.update("PLANS", content_values, where_statement, null);

                //**** визуальное оформление подсказки
                Hint.setVisibility(View.GONE);
                //**** скрыть виджет подсказки
            }
            // Closed on both the found and missing paths.
            operation.close();
        }

        //**** если operation_id == 0 (операции нет)
        if (operation_id == 0) {

            //**** если это доходы
            if (cursor.getInt(cursor.getColumnIndex("category")) == 1) {
                Sum.setTextColor(context.getResources().getColor(R.color.GREEN_800));
                // A planning date of 0 means the execution time is unknown, so awaiting text is
                // shown instead of a date.
                if (planning_date_value == 0) {
                    Details.setText(context.getString(R.string.hint_awaiting_of_income));
                    //**** если время исполнения неизвестно
                } else {
                    Details.setText(context.getString(R.string.listview_plan_cursor_adapter_planning_date)
                            + " " + Helper.DateF_Long.format(new Date(planning_date_value)));
                    //**** если время исполнения известно
                }
            }

            //**** если это расходы
            if (cursor.getInt(cursor.getColumnIndex("category")) == 0) {
                // Expense counterpart of the income branch above, using red and the expense
                // awaiting text.
                Sum.setTextColor(context.getResources().getColor(R.color.RED_800));
                if (planning_date_value == 0) {
                    Details.setText(context.getString(R.string.hint_awaiting_of_expenses));
                    //**** если время исполнения неизвестно
                } else {
                    Details.setText(context.getString(R.string.listview_plan_cursor_adapter_planning_date)
                            + " " + Helper.DateF_Long.format(new Date(planning_date_value)));
                    //**** если время исполнения известно
                }
            }

            //**** визуальное оформление плана как активного
            view.setBackgroundResource(R.drawable.selector_list_item_plan_normal);
            //**** фон плана
            Name.setTextColor(context.getResources().getColor(R.color.TextPrimaryBlack));

            //**** визуальное оформление подсказки
            if (SHOW_HINTS) {
                // Hint for a plan still awaiting its operation, shown only when SHOW_HINTS is
                // true.
                Hint.setVisibility(View.VISIBLE);
                //**** показать виджет...
                Hint.setText(context.getString(R.string.hint_plans_await));
            } else {
                Hint.setVisibility(View.GONE);
                //**** ...или скрыть.
            }
        }

        // Debug text with the raw planning date, the stored state column and the status computed
        // by helper.
        long plan_id = cursor.getLong(cursor.getColumnIndex("_id"));
        Debug.setText(
                "Планируемое время: " + Long.toString(planning_date_value) + "\n"
                        + "Состояние плана: " + Integer.toString(plan_status_value) + "\n"
                        + "Статус плана: " + Integer.toString(helper.getPlanStatus(plan_id))
        );

        // Status 2 replaces whatever background the earlier branches chose, so this check must
        // stay last.
        int plan_status_value_from_helper = helper.getPlanStatus(cursor.getLong(cursor.getColumnIndex("_id")));
        if (plan_status_value_from_helper == 2) {
            //**** если план найден, но не исполнен вовремя - перекрасить фон
            view.setBackgroundResource(R.drawable.selector_list_item_plan_undone_outside_the_period);
            //**** фон плана
        }
    }
}
