package ru.miterix.saver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Plan;
import ru.miterix.saver.elements.Source;
import ru.miterix.saver.elements.Stats;
import ru.miterix.saver.widgets.WidgetEconomy;

/**
 * Shared queries, writes and formatting. Amounts are longs in kopecks. The database is taken per
 * call (the application's shared connection), so a Helper is cheap to create and needs no closing.
 */
public class Helper {

    private static final long DAY = 86400000L;
    private static final Locale RU = new Locale("ru", "RU");

    public static final DecimalFormat RUB = new DecimalFormat("###,###,##0", ruSymbols());
    public static final DecimalFormat KOP = new DecimalFormat("00", ruSymbols());
    public static final DecimalFormat PERCENTS = new DecimalFormat("0.0", ruSymbols());

    public static final SimpleDateFormat DateF_Long = new SimpleDateFormat("d MMMM yyyy", RU);
    public static final SimpleDateFormat DateF_Short = new SimpleDateFormat("dd.MM.yy", RU);

    // Material 500 shades, opaque.
    public static final int[] MATERIAL_DESIGN_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B
    };

    private static final String[] NAME_MARKERS = {"transfer", "virtual_add", "virtual_get"};

    private static SaverDBHelper fallbackDBHelper;

    private final Context context;
    private final SQLiteDatabase fixedDB;

    public Helper(Context context) {
        this(context, null);
    }

    public Helper(Context context, SQLiteDatabase db) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.fixedDB = db;
    }

    // ---------------------------------------------------------------- database access

    private SQLiteDatabase db() {
        return fixedDB != null ? fixedDB : appDB(context);
    }

    private static SQLiteDatabase appDB(Context ctx) {
        SaverApplication app = SaverApplication.getInstance();
        if (app != null) return app.getDatabase();
        synchronized (Helper.class) {
            // One fallback helper, so repeated calls do not open new connections.
            if (fallbackDBHelper == null) fallbackDBHelper = new SaverDBHelper(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
            return fallbackDBHelper.getWritableDatabase();
        }
    }

    private static String s(long v) {
        return String.valueOf(v);
    }

    /** First column of the first row as long, 0 when there is no row or it is NULL. */
    private static long queryLong(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private void setColumn(String table, String column, long value, long[] ids) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateRows(table, values, ids);
    }

    private void setColumn(String table, String column, String value, long[] ids) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateRows(table, values, ids);
    }

    /** Applies the same values to every row of ids, in one transaction. */
    private void updateRows(String table, ContentValues values, long[] ids) {
        if (ids == null) return;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (long id : ids) db.update(table, values, "_id=?", new String[]{s(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 0 = expenses {0,3}, 1 = income {1,4}, other = the exact code. */
    private static String[] typeCodes(int type) {
        if (type == 0) return new String[]{"0", "3"};
        if (type == 1) return new String[]{"1", "4"};
        return new String[]{String.valueOf(type)};
    }

    /** "column IN (?,?,...)"; op may also be "NOT IN". */
    private static String inClause(String column, int count) {
        return inClause(column, "IN", count);
    }

    private static String inClause(String column, String op, int count) {
        StringBuilder b = new StringBuilder(column).append(" ").append(op).append(" (");
        for (int i = 0; i < count; i++) b.append(i == 0 ? "?" : ",?");
        return b.append(")").toString();
    }

    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- formatting

    private static DecimalFormatSymbols ruSymbols() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(RU);
        symbols.setGroupingSeparator('\u00A0');
        symbols.setDecimalSeparator(',');
        return symbols;
    }

    /** 150 -> "1,50", -50 -> "-0,50". */
    public static String formatLongValue(long kopecks) {
        long abs = Math.abs(kopecks);
        String text;
        synchronized (RUB) {
            text = RUB.format(abs / 100) + "," + KOP.format(abs % 100);
        }
        return kopecks < 0 ? "-" + text : text;
    }

    public static String signedFormatLongValue(long kopecks) {
        return kopecks > 0 ? "+" + formatLongValue(kopecks) : formatLongValue(kopecks);
    }

    public String getChangesString(long from, long to) {
        return formatLongValue(from) + " \u2192 " + formatLongValue(to);
    }

    // ---------------------------------------------------------------- period and dates

    private SharedPreferences planningPreferences() {
        return context.getSharedPreferences("planning_preferences", Context.MODE_PRIVATE);
    }

    private long periodStart() {
        return planningPreferences().getLong("PREFERENCES_START_DATE", 0);
    }

    private long periodEnd() {
        return planningPreferences().getLong("PREFERENCES_END_DATE", 0);
    }

    private boolean isPeriodSet() {
        return periodStart() != 0 && periodEnd() != 0;
    }

    public Date getPeriodStartDate() {
        return new Date(periodStart());
    }

    public Date getPeriodEndDate() {
        return new Date(periodEnd());
    }

    public int getPeriodLength() {
        return (int) ((periodEnd() - periodStart()) / DAY);
    }

    /** Strict test, as FragmentDetails and FragmentHistory do it. */
    public boolean isDateInThePeriod(Date date) {
        if (!isPeriodSet()) return false;
        return date.after(getPeriodStartDate()) && date.before(getPeriodEndDate());
    }

    public Date getToday(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public Date getTomorrow(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(getToday(d));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** Day number of d in the period, the start day being 1. */
    private long dayOfPeriod(Date d) {
        return (getToday(d).getTime() - periodStart()) / DAY + 1;
    }

    public long getDaysLeft(Date d) {
        if (!isPeriodSet()) return 0;
        return getPeriodLength() - dayOfPeriod(d);
    }

    // ---------------------------------------------------------------- sources

    /** Bal(id, T): start sum (if added before T) plus inflow minus outflow before T. */
    private long balance(SQLiteDatabase db, long id, long startSum, long addingDate, long T) {
        long sum = addingDate < T ? startSum : 0;
        sum += queryLong(db, "SELECT SUM(sum) FROM OPERATIONS WHERE to_source=? AND date<?",
                new String[]{s(id), s(T)});
        sum -= queryLong(db, "SELECT SUM(sum) FROM OPERATIONS WHERE from_source=? AND date<?",
                new String[]{s(id), s(T)});
        return sum;
    }

    /** Sum of Bal(id, T) over all sources (hidden ones too) of one category. */
    private long categoryBalance(SQLiteDatabase db, int sourceCategory, long T) {
        String[] args = {s(T), s(sourceCategory)};
        long sum = queryLong(db, "SELECT SUM(start_sum) FROM SOURCES WHERE (adding_date IS NULL OR adding_date<?) AND category=?", args);
        sum += queryLong(db, "SELECT SUM(sum) FROM OPERATIONS WHERE date<? AND to_source IN "
                + "(SELECT _id FROM SOURCES WHERE category=?)", args);
        sum -= queryLong(db, "SELECT SUM(sum) FROM OPERATIONS WHERE date<? AND from_source IN "
                + "(SELECT _id FROM SOURCES WHERE category=?)", args);
        return sum;
    }

    /** Available money at T: active wallets minus savers. */
    private long available(SQLiteDatabase db, long T) {
        return categoryBalance(db, 0, T) - categoryBalance(db, 1, T);
    }

    /** Balance at the end of the day of date. */
    public long getCurrentSum(int sourceId, Date date) {
        SQLiteDatabase db = db();
        long startSum = 0;
        long addingDate = 0;
        Cursor c = db.query("SOURCES", new String[]{"start_sum", "adding_date"}, "_id=?",
                new String[]{s(sourceId)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                startSum = c.getLong(0);
                addingDate = c.getLong(1);
            }
        } finally {
            c.close();
        }
        return balance(db, sourceId, startSum, addingDate, getTomorrow(date).getTime());
    }

    /** border 1 = start of the day of date, 2 = end of it. */
    public long getAllSourcesSum(Date date, int sourceCategory, int border) {
        Date T = border == 2 ? getTomorrow(date) : getToday(date);
        return categoryBalance(db(), sourceCategory, T.getTime());
    }

    /** mode 0 = visible wallets, 1 = visible savers, 3 = all sources; only those added by date. */
    public ArrayList<Source> fillSourcesArray(Date date, int mode) {
        String selection;
        if (mode == 0) selection = "category<>1 AND visibility=0 AND adding_date<=?";
        else if (mode == 1) selection = "category=1 AND visibility=0 AND adding_date<=?";
        else selection = "adding_date<=?";

        SQLiteDatabase db = db();
        long T = getTomorrow(date).getTime();
        ArrayList<Source> sources = new ArrayList<Source>();
        Cursor c = db.query("SOURCES", new String[]{"_id", "name", "category", "start_sum", "adding_date"},
                selection, new String[]{s(date.getTime())}, null, null, "order_number DESC");
        try {
            while (c.moveToNext()) {
                Source source = new Source();
                source.setID(c.getInt(0));
                source.setName(c.getString(1));
                source.setCategory(c.getInt(2));
                source.setStartSum(c.getLong(3));
                source.setAddingDate(c.getLong(4));
                source.setCurrentSum(balance(db, c.getLong(0), c.getLong(3), c.getLong(4), T));
                sources.add(source);
            }
        } finally {
            c.close();
        }
        return sources;
    }

    // ---------------------------------------------------------------- operations

    /** Category of the operation, -1 when it does not exist. */
    public static int getOperationType(SQLiteDatabase db, long operationId) {
        Cursor c = db.query("OPERATIONS", new String[]{"category"}, "_id=?",
                new String[]{s(operationId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Operations of the day of date; type null = any, sourceId null = any source. */
    private Cursor queryDay(Date date, Integer type, Integer sourceId, String orderBy) {
        String selection = "date>=? AND date<?";
        String[] args = {s(getToday(date).getTime()), s(getTomorrow(date).getTime())};
        if (type != null) {
            String[] codes = typeCodes(type);
            selection += " AND " + inClause("category", codes.length);
            args = concat(args, codes);
        }
        if (sourceId != null) {
            selection += " AND (from_source=? OR to_source=?)";
            args = concat(args, s(sourceId), s(sourceId));
        }
        return db().query("OPERATIONS", null, selection, args, null, null,
                orderBy != null ? orderBy : "adding_date");
    }

    public Cursor getOperations(Date date) {
        return queryDay(date, null, null, null);
    }

    public Cursor getOperations(Date date, int sourceId, String orderBy) {
        return queryDay(date, null, sourceId, orderBy);
    }

    public Cursor getOperations(int type, Date date) {
        return queryDay(date, type, null, null);
    }

    public Cursor getOperations(int type, Date date, int sourceId) {
        return queryDay(date, type, sourceId, null);
    }

    /** Day total: 0 = expenses {0,3}, 1 = income {1,4}, 5 and 6 exact. */
    public long getOperationsSum(int type, Date date) {
        String[] codes = typeCodes(type);
        return queryLong(db(), "SELECT SUM(sum) FROM OPERATIONS WHERE date>=? AND date<? AND "
                        + inClause("category", codes.length),
                concat(new String[]{s(getToday(date).getTime()), s(getTomorrow(date).getTime())}, codes));
    }

    public void renameOperation(long id, String name) {
        setColumn("OPERATIONS", "name", name, new long[]{id});
    }

    public void resetCategory(long[] ids) {
        setColumn("OPERATIONS", "class", 0, ids);
    }

    public void changeCategory(long[] ids, long classId) {
        setColumn("OPERATIONS", "class", classId, ids);
    }

    public void changeOperationsSums(long[] ids, long newSum) {
        setColumn("OPERATIONS", "sum", newSum, ids);
    }

    /** Writes only the side(s) the operation type uses. h and db are accepted but not needed. */
    public void changeSources(Context ctx, Helper h, SQLiteDatabase db, long operationId,
                              long fromSourceId, long toSourceId) {
        ContentValues values = new ContentValues();
        switch (getOperationType(db(), operationId)) {
            case 0:
            case 3:
            case 5:
                values.put("from_source", fromSourceId);
                break;
            case 1:
            case 4:
            case 6:
                values.put("to_source", toSourceId);
                break;
            case 2:
                values.put("from_source", fromSourceId);
                values.put("to_source", toSourceId);
                break;
            default:
                return;
        }
        updateRows("OPERATIONS", values, new long[]{operationId});
    }

    /** Deletes the operation; an executed plan it belonged to becomes pending again. */
    public void deleteOperation(long id) {
        SQLiteDatabase db = db();
        String[] idArg = {s(id)};
        db.beginTransaction();
        try {
            Cursor c = db.query("OPERATIONS", new String[]{"category", "plan_id"}, "_id=?", idArg,
                    null, null, null);
            int category = -1;
            long planId = 0;
            try {
                if (c.moveToFirst()) {
                    category = c.getInt(0);
                    planId = c.getLong(1);
                }
            } finally {
                c.close();
            }
            db.delete("OPERATIONS", "_id=?", idArg);
            if ((category == 3 || category == 4) && planId != 0) {
                ContentValues values = new ContentValues();
                values.put("operation_id", 0);
                values.put("state", 0);
                db.update("PLANS", values, "_id=?", new String[]{s(planId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Comment of ids[0]; null when there is none. */
    public String getOperationComment(long[] ids) {
        if (ids == null || ids.length == 0) return null;
        Cursor c = db().query("OPERATIONS", new String[]{"comment"}, "_id=?",
                new String[]{s(ids[0])}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void setOperationComment(String comment, long[] ids) {
        setColumn("OPERATIONS", "comment", comment, ids);
    }

    public void deleteOperationComment(long[] ids) {
        setColumn("OPERATIONS", "comment", "", ids);
    }

    // ---------------------------------------------------------------- plans

    private static final String PLANS_IN_PERIOD =
            "(planning_date=0 OR (planning_date>=? AND planning_date<?))";

    /** Pending, not executed plans of the category, undated or dated inside [start, end). */
    public static ArrayList<Plan> fillPlansArray(Context ctx, int category, long periodStartMs, long periodEndMs) {
        ArrayList<Plan> plans = new ArrayList<Plan>();
        Cursor c = appDB(ctx).query("PLANS", new String[]{"_id", "name", "category", "sum", "operation_id"},
                "category=? AND operation_id=0 AND state=0 AND " + PLANS_IN_PERIOD,
                new String[]{s(category), s(periodStartMs), s(periodEndMs)}, null, null, "sum DESC");
        try {
            while (c.moveToNext()) {
                Plan plan = new Plan();
                plan.setID(c.getInt(0));
                plan.setName(c.getString(1));
                plan.setCategory(c.getInt(2));
                plan.setSum(c.getLong(3));
                plan.setOperation_ID(c.getInt(4));
                plans.add(plan);
            }
        } finally {
            c.close();
        }
        return plans;
    }

    /** Planned sums PlanningActivity lists: not executed, or executed inside the period. */
    public long getPLANS(int category) {
        long total = 0;
        Cursor c = db().query("PLANS", new String[]{"_id", "sum", "operation_id"},
                "category=? AND " + PLANS_IN_PERIOD,
                new String[]{s(category), s(periodStart()), s(periodEnd())}, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getLong(2) == 0 || isPlanDoneInsideThePeriod(c.getLong(0))) total += c.getLong(1);
            }
        } finally {
            c.close();
        }
        return total;
    }

    /** Planned operations of the type from the period start to the end of the day of date. */
    public long getPLANNED(Date date, int operationType) {
        if (!isDateInThePeriod(date)) return 0;
        return queryLong(db(), "SELECT SUM(sum) FROM OPERATIONS WHERE category=? AND date>=? AND date<?",
                new String[]{s(operationType), s(periodStart()), s(getTomorrow(date).getTime())});
    }

    /** Pending plans as FragmentPlans shows them. */
    public long getFuturePlansSum(int category) {
        return queryLong(db(), "SELECT SUM(sum) FROM PLANS WHERE category=? AND state=0 AND " + PLANS_IN_PERIOD,
                new String[]{s(category), s(periodStart()), s(periodEnd())});
    }

    /** Executed by an existing operation dated within [start, end]. */
    public boolean isPlanDoneInsideThePeriod(long planId) {
        Cursor c = db().rawQuery("SELECT o.date FROM PLANS p JOIN OPERATIONS o ON o._id=p.operation_id "
                + "WHERE p._id=? AND p.operation_id<>0", new String[]{s(planId)});
        try {
            if (!c.moveToFirst()) return false;
            long date = c.getLong(0);
            return date >= periodStart() && date <= periodEnd();
        } finally {
            c.close();
        }
    }

    /** 0 pending in the period, 1 executed, 2 pending dated outside the period, -1 not found. */
    public int getPlanStatus(long planId) {
        SQLiteDatabase db = db();
        long operationId;
        long planningDate;
        Cursor c = db.query("PLANS", new String[]{"operation_id", "planning_date"}, "_id=?",
                new String[]{s(planId)}, null, null, null);
        try {
            if (!c.moveToFirst()) return -1;
            operationId = c.getLong(0);
            planningDate = c.getLong(1);
        } finally {
            c.close();
        }
        if (operationId != 0 && getOperationType(db, operationId) != -1) return 1;
        if (planningDate == 0 || (planningDate >= periodStart() && planningDate < periodEnd())) return 0;
        return 2;
    }

    /** Linked operations become ordinary ones (3 -> 0, 4 -> 1, plan_id 0). */
    private static void unlinkOperations(SQLiteDatabase db, long planId) {
        ContentValues values = new ContentValues();
        values.put("plan_id", 0);
        values.put("category", 0);
        db.update("OPERATIONS", values, "plan_id=? AND category=3", new String[]{s(planId)});
        values.put("category", 1);
        db.update("OPERATIONS", values, "plan_id=? AND category=4", new String[]{s(planId)});
    }

    public void deletePlans(long[] ids) {
        if (ids == null) return;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (long id : ids) {
                unlinkOperations(db, id);
                db.delete("PLANS", "_id=?", new String[]{s(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removePlansConnections(long[] ids) {
        if (ids == null) return;
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("operation_id", 0);
        values.put("state", 0);
        db.beginTransaction();
        try {
            for (long id : ids) {
                unlinkOperations(db, id);
                db.update("PLANS", values, "_id=?", new String[]{s(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void changePlannedSums(long[] ids, long sum) {
        setColumn("PLANS", "sum", sum, ids);
    }

    public void renamePlans(long[] ids, String name) {
        setColumn("PLANS", "name", name, ids);
    }

    public void setPlansPlanningDate(long[] ids, long dateMs) {
        setColumn("PLANS", "planning_date", dateMs, ids);
    }

    /** Daily allowance: (AVAILABLE + PLANNED_INCOME - PLANNED_EXPENSES - SAVED) / N. */
    public double getSSR() {
        int n = getPeriodLength();
        if (!isPeriodSet() || n <= 0) return 0;
        long available = available(db(), getToday(getPeriodStartDate()).getTime());
        long saved = planningPreferences().getLong("PREFERENCES_SAVED", 0);
        return (double) (available + getPLANS(1) - getPLANS(0) - saved) / n;
    }

    /** Allowance plus the day's change of available money, planned operations excluded. */
    public double getSE(Date date) {
        if (!isDateInThePeriod(date)) return 0;
        SQLiteDatabase db = db();
        long change = available(db, getTomorrow(date).getTime()) - available(db, getToday(date).getTime());
        return getSSR() + change - getOperationsSum(4, date) + getOperationsSum(3, date);
    }

    /** Sum of SE over the period days up to the day of date. */
    public double getSaved(Date date) {
        if (!isDateInThePeriod(date)) return 0;
        SQLiteDatabase db = db();
        long change = available(db, getTomorrow(date).getTime())
                - available(db, getToday(getPeriodStartDate()).getTime());
        return getSSR() * dayOfPeriod(date) + change - getPLANNED(date, 4) + getPLANNED(date, 3);
    }

    // ---------------------------------------------------------------- categories

    public Cursor getCategories(int kind) {
        return db().query("CLASSES", new String[]{"_id", "name", "category"}, "category=?",
                new String[]{s(kind)}, null, null, "name");
    }

    /** Deletes the category; operations and templates using it get class 0. */
    public void deleteCategory(long classId) {
        SQLiteDatabase db = db();
        String[] arg = {s(classId)};
        ContentValues values = new ContentValues();
        values.put("class", 0);
        db.beginTransaction();
        try {
            db.delete("CLASSES", "_id=?", arg);
            db.update("OPERATIONS", values, "class=?", arg);
            db.update("TEMPLATES", values, "class=?", arg);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void renameCategories(long[] ids, String name) {
        setColumn("CLASSES", "name", name, ids);
    }

    // ---------------------------------------------------------------- templates and suggestions

    public void deleteTemplates(long[] ids) {
        if (ids == null) return;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (long id : ids) db.delete("TEMPLATES", "_id=?", new String[]{s(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Inserts the operation the template describes, then updates the widgets. */
    public void addOperationFromTemplate(long templateId, long sum, int fromSourceId, int toSourceId, Date date) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        Cursor c = db.query("TEMPLATES", new String[]{"category", "name", "class"}, "_id=?",
                new String[]{s(templateId)}, null, null, null);
        try {
            if (!c.moveToFirst()) return;
            values.put("category", c.getInt(0));
            values.put("name", c.isNull(1) ? "" : c.getString(1));
            values.put("class", c.isNull(2) ? 0 : c.getLong(2));
        } finally {
            c.close();
        }
        values.put("sum", sum);
        values.put("from_source", fromSourceId);
        values.put("to_source", toSourceId);
        values.put("date", date.getTime());
        values.put("adding_date", -(new Date().getTime()));
        values.put("plan_id", 0);
        values.put("comment", "");
        db.insert("OPERATIONS", null, values);
        updateWidgets();
    }

    /** Distinct non-empty operation names, most frequent first. 0 = expenses, 1 = income, else all. */
    public ArrayList<String> getListWithSuggestions(int kind) {
        String selection = "name IS NOT NULL AND name<>'' AND " + inClause("name", "NOT IN", NAME_MARKERS.length);
        String[] args = NAME_MARKERS;
        if (kind == 0 || kind == 1) {
            String[] codes = typeCodes(kind);
            selection += " AND " + inClause("category", codes.length);
            args = concat(args, codes);
        }
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db().rawQuery("SELECT name, COUNT(*) AS n FROM OPERATIONS WHERE " + selection
                + " GROUP BY name ORDER BY n DESC, name", args);
        try {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            c.close();
        }
        return names;
    }

    // ---------------------------------------------------------------- statistics

    // categoryMode values, as in FragmentStatsOperations (0 = all categories)
    private static final int WITHOUT_CATEGORY = 1;
    private static final int DISTINCT_CATEGORY = 2;

    /** Operations grouped by name, sorted by total (descending). */
    public ArrayList<Stats> getStats(int type, int categoryMode, long classId, boolean allTime, Date start, Date end) {
        String[] args = typeCodes(type);
        String selection = inClause("category", args.length);
        if (categoryMode == WITHOUT_CATEGORY) {
            selection += " AND (class=0 OR class IS NULL)";
        } else if (categoryMode == DISTINCT_CATEGORY) {
            selection += " AND class=?";
            args = concat(args, s(classId));
        }
        if (!allTime && start != null && end != null) {
            selection += " AND date>=? AND date<?";
            args = concat(args, s(start.getTime()), s(end.getTime()));
        }

        ArrayList<Stats> stats = new ArrayList<Stats>();
        long grandTotal = 0;
        Cursor c = db().rawQuery("SELECT COALESCE(name,'') AS g, SUM(sum), COUNT(*) FROM OPERATIONS WHERE "
                + selection + " GROUP BY g", args);
        try {
            while (c.moveToNext()) {
                stats.add(new Stats(c.getString(0), c.getLong(1), 0, c.getInt(2)));
                grandTotal += c.getLong(1);
            }
        } finally {
            c.close();
        }
        for (Stats item : stats) {
            item.setPercentage(grandTotal != 0 ? 100.0 * item.getTotal() / grandTotal : 0);
        }
        Collections.sort(stats);
        return stats;
    }

    // ---------------------------------------------------------------- widgets and sound

    /** Makes WidgetEconomy refresh (explicit broadcast). */
    public void updateWidgets() {
        try {
            Intent intent = new Intent(context, WidgetEconomy.class);
            intent.setAction(WidgetEconomy.ACTION_UPDATE_WIDGETS);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // no widget update then
        }
    }

    /** Plays a file from assets/; errors are ignored. */
    public void playSound(Context ctx, String assetName) {
        MediaPlayer player = null;
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(assetName);
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            if (player != null) player.release();
        }
    }

    // ---------------------------------------------------------------- licence

    public boolean isFullVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("PREFERENCES_IS_FULL_VERSION", false);
    }

    /** 14 days from the first install. */
    public boolean isTestPeriod() {
        try {
            long first = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long now = System.currentTimeMillis();
            return first <= now && now < first + 14 * DAY;
        } catch (Exception e) {
            return false;
        }
    }

    // No licence key is held by the project.
    public String getPublicKey_1() {
        return "";
    }

    public String getPublicKey_2() {
        return "";
    }

    public String getPublicKey_3() {
        return "";
    }
}
