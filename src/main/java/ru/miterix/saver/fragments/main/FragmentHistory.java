/*
 * Shows the operations of the date held by the host activity, with two period totals (SE and
 * Saved) that count up from their previous values, and lets the user edit, delete or comment on
 * operations picked in a multi-select action mode. A refresh starts with onConditionsChanged: it
 * stores the reason and starts a thread running waitForFragmentToUpdate. That thread waits until
 * onResume has set FLAG_IS_FRAGMENT_PREPARED, posts onOperationListViewAnimationStart to hide the
 * day buttons, and runs prepareData off the main thread to fill the cursor, totals, period bounds
 * and hint flag. It then posts refresh, whose updateGUI hands those fields to the views, and
 * updateListView picks a list animation from the stored reason. Each dialog that changes data ends
 * by calling mHostActivity.onConditionsChanged(1), so the same path reloads the screen.
 */
package ru.miterix.saver.fragments.main;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import ru.miterix.saver.FullVersionActivity;
import ru.miterix.saver.Helper;
import ru.miterix.saver.MainActivity;
import ru.miterix.saver.R;
import ru.miterix.saver.SaverApplication;
import ru.miterix.saver.adapters.ListViewOperationCursorAdapter;
import ru.miterix.saver.adapters.SpinnerCategoriesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceCursorAdapter;
import ru.miterix.saver.interfaces.ClientFragment;
import ru.miterix.saver.interfaces.HostActivity;
import ru.miterix.saver.interfaces.OnOperationListViewAnimationListener;
import ru.miterix.saver.views.OperationsListView;

/**
 * The overridden entry points onConditionsChanged, prepareData and updateGUI, and the two list
 * animation callbacks, come from the implemented interfaces. onResume registers this fragment with
 * LV_operations through setHistoryFragmentListener.
 */
@SuppressWarnings("all")
public class FragmentHistory extends Fragment implements ClientFragment, OnOperationListViewAnimationListener{

    /**
     * Set once in onResume from getActivity(). getDate() supplies the day that every query and the
     * period check use. The scroll listener casts it to MainActivity, so the host has to be a
     * MainActivity.
     */
    HostActivity mHostActivity;
    /**
     * Today's operations, written by prepareData on the refresh thread and read by updateGUI on
     * the main thread, which passes it to the list through updateListView.
     */
    Cursor cursor;
    /**
     * The application database, fetched once in onResume. It is queried directly for the help hint
     * and the dialog spinners, and it is passed to the list adapter and to Helper's static
     * getOperationType.
     */
    SQLiteDatabase DB;
    Helper helper;
    ListViewOperationCursorAdapter LV_adapter;
    SharedPreferences sharedPreferences;

    /**
     * Read from the "ENABLE_VALUES_ANIMATION" preference on every resume, defaulting to true when
     * the key is absent.
     */
    boolean ANIMATE_VALUES;
    /**
     * Bounds of the current period taken from Helper in prepareData. updateGUI shows the totals
     * only when the host date lies strictly between them.
     */
    Date start,end;
    TextView TV_Saved_title, TV_SE_title, TV_Saved, TV_SE, TV_Out_of_Period;
    TextView TV_EmptyView;
    ImageView IV_EmptyView;
    ImageButton IB_prev_day, IB_next_day;
    OperationsListView LV_operations;

    /**
     * SE and Saved hold the latest totals as whole numbers. The _anim_from pair keeps the totals
     * from the previous load, so the next animation runs from old to new. For example, with SE
     * going from 1500 to 2000, the counter moves over 1500 to 2000.
     */
    long SE, Saved,SE_anim_from,Saved_anim_from;
    private final String TAG = "FRAGMENT_HISTORY";

    /**
     * Text colours for totals: GREEN for zero or more, RED for below zero.
     */
    private int GREEN = Color.parseColor("#4CAF50");
    private int RED = Color.parseColor("#ffd20000");

    /**
     * True when the OPERATIONS table has no rows at all, for any date. It makes the empty list
     * show the image hint instead of the plain empty text.
     */
    boolean SHOW_HELP_HINT;

    /**
     * The last reason passed to onConditionsChanged. updateListView reads it later on the main
     * thread: 1 means appear, 2 next day, 3 previous day, 4 new operation with a coin sound, and
     * any other value means a plain cursor swap.
     */
    private int REASON;

    /**
     * Written on the main thread by onResume and onPause and polled by the refresh thread, hence
     * volatile, so the thread sees each change without extra locking.
     */
    private volatile boolean FLAG_IS_FRAGMENT_PREPARED = false;
    /**
     * Created in onResume, so it is bound to the main thread's looper. Runnables posted from the
     * refresh thread therefore touch views on the main thread.
     */
    Handler handler;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Totals start at zero, so the first load animates from 0 up to the real values.
        super.onCreate(savedInstanceState);
        SE=0;
        Saved=0;
        SHOW_HELP_HINT=false;

        // Loaded once per fragment instance; onResume reads it for the animation setting.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public void onResume() {

        // Read on each resume, so a change made in settings applies when the user returns.
        ANIMATE_VALUES = sharedPreferences.getBoolean("ENABLE_VALUES_ANIMATION",true);
        super.onResume();

        // These four are created only once and kept across resumes. helper is built with the
        // activity as its context and the shared database.
        if (mHostActivity == null)
            mHostActivity = (HostActivity) getActivity();

        if (handler == null)
            handler = new Handler();

        if (helper==null)
            helper = new Helper(getActivity(), SaverApplication.getInstance().getDatabase());

        if (DB==null)
            DB = SaverApplication.getInstance().getDatabase();



        // Looked up on every resume, as the fragment may have been given a new view since the last one.
        IB_prev_day = (ImageButton) getView().findViewById(R.id.fragment_history_ImageButton_previous);

        // Like the previous button, it is looked up again here. onOperationListViewAnimationStart
        // also falls back to a lookup when either field is still null.
        IB_next_day = (ImageButton) getView().findViewById(R.id.fragment_history_ImageButton_next);

        TV_EmptyView = (TextView) getView().findViewById(R.id.fragment_history_ListView_operations_emptyView);

        IV_EmptyView = (ImageView) getView().findViewById(R.id.fragment_history_ListView_operations_helpEmptyView);

        TV_SE = (TextView) getView().findViewById(R.id.fragment_history_TextView_SE);

        TV_Saved = (TextView) getView().findViewById(R.id.fragment_history_TextView_Saved);

        TV_Out_of_Period = (TextView) getView().findViewById(R.id.fragment_history_TextView_Out_of_Period);

        TV_Saved_title = (TextView) getView().findViewById(R.id.fragment_history_TextView_Saved_title);

        TV_SE_title = (TextView) getView().findViewById(R.id.fragment_history_TextView_SE_title);


        // The list, its adapter, listeners and the first load are set up each time a new list is
        // found, that is on the first resume and after the fragment has been given a new view.
        // Other resumes skip this block.
        if (LV_operations!=getView().findViewById(R.id.fragment_history_ListView_operations)) {
            // A new view has been found, so it is wired up from scratch. The adapter object is
            // reused if one already exists.
            LV_operations = (OperationsListView) getView().findViewById(R.id.fragment_history_ListView_operations);

            //адаптер
            if (LV_adapter == null)
                LV_adapter = new ListViewOperationCursorAdapter(getActivity(), null, ListViewOperationCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, ListViewOperationCursorAdapter.FOR_HISTORY, DB);

            LV_operations.setAdapter(LV_adapter);
            LV_operations.setEmptyView(TV_EmptyView);
            // A long press enters the action mode described by multiChoiceModeListener. Rows are
            // selected by their IDs, and the dialogs receive those IDs.
            LV_operations.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            LV_operations.setMultiChoiceModeListener(multiChoiceModeListener);
            LV_operations.setOnItemClickListener(onItemClickListener);
            LV_operations.setHistoryFragmentListener(this);
            // Starts the background refresh with reason 1 (appearance animation). Its thread waits
            // in waitForFragmentToUpdate until the flag is set a few lines below, so data loads
            // only after this setup is done.
            onConditionsChanged(1);
        }

        // Setting the flag releases any refresh thread that is waiting, including the one started
        // just above. Threads started while the fragment was paused also proceed, as long as fewer
        // than 10 seconds have passed.
        FLAG_IS_FRAGMENT_PREPARED = true; //готовим данные и visibility

        // Replaced on every resume. The FAB hides when a finger drag starts and shows again once
        // scrolling stops. The fling state leaves it as it is.
        LV_operations.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    ((MainActivity) mHostActivity).showFAB();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    ((MainActivity) mHostActivity).hideFAB();

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }



    @Override
    public void onPause() {
        super.onPause();
        // From here on, new refresh threads wait for the next resume rather than touching views
        // while the fragment is paused.
        FLAG_IS_FRAGMENT_PREPARED = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. The view lookups and list wiring happen in onResume, which
        // runs each time the fragment comes back.
        final View view = inflater.inflate(R.layout.fragment_history, container,
                false);
        return view;
    }




    @Override
    public void prepareData(){

        start = helper.getPeriodStartDate();
        end = helper.getPeriodEndDate();
        cursor = helper.getOperations(mHostActivity.getDate());
        if (SE==0)
            SE_anim_from=0;
        else
            SE_anim_from = SE;
        SE = (long) helper.getSE(mHostActivity.getDate());

        if (Saved==0)
            Saved_anim_from=0;
        else
            Saved_anim_from = Saved;
        Saved = (long) helper.getSaved(mHostActivity.getDate());


        //здесь показываем подсказку на случай, если операций вообще нет
        String columns[] = {"_id"};
        // Only _id is fetched, since just the row count matters here. The cursor is closed at
        // once, as it is not kept.
        Cursor operations = DB.query("OPERATIONS",columns,null,null,null,null,null);
        SHOW_HELP_HINT = operations.getCount()==0;
        operations.close();

    }


    //NullPointerException перехватывается: фоновое обновление может обратиться к уже удаленному объекту
    @Override
    public void updateGUI() {
        try {
            // The empty view that is not chosen is hidden explicitly. The list then shows the
            // chosen one whenever it has no rows.
            if (SHOW_HELP_HINT) {
                TV_EmptyView.setVisibility(View.GONE);
                LV_operations.setEmptyView(IV_EmptyView);
            } else {
                IV_EmptyView.setVisibility(View.GONE);
                LV_operations.setEmptyView(TV_EmptyView);
            }

            updateListView(cursor);

            // after() and before() are strict, so a date equal to the period start or end is
            // treated as out of period.
            if (mHostActivity.getDate().after(start) && mHostActivity.getDate().before(end)) {
                TV_SE_title.setVisibility(View.VISIBLE);
                TV_SE.setVisibility(View.VISIBLE);
                TV_Saved.setVisibility(View.VISIBLE);
                TV_Saved_title.setVisibility(View.VISIBLE);
                TV_Out_of_Period.setVisibility(View.GONE);

                // "SE" and "Saved" are only keys for getAnimatedValue; no object property is
                // animated. Both values run together for 1000 ms and slow down towards the end.
                PropertyValuesHolder SE_holder = PropertyValuesHolder.ofFloat("SE", SE_anim_from, SE);
                PropertyValuesHolder Saved_holder = PropertyValuesHolder.ofFloat("Saved", Saved_anim_from, Saved);
                ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(SE_holder, Saved_holder);
                valueAnimator.setDuration(1000);
                valueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        Float SE_value = (Float) valueAnimator.getAnimatedValue("SE");
                        Float Saved_value = (Float) valueAnimator.getAnimatedValue("Saved");

                        // Formatting and colour follow the final totals, not the frame value. A
                        // target of 0 is shown unsigned, and any other target with a sign. For
                        // example, going from -500 to 300 stays green for the whole second, even
                        // while the frames are still negative.
                        if (SE == 0)
                            TV_SE.setText(helper.formatLongValue(SE_value.longValue()));
                        else
                            TV_SE.setText(helper.signedFormatLongValue(SE_value.longValue()));
                        TV_Saved.setText(helper.formatLongValue(Saved_value.longValue()));
                        //устанавливаем цвета
                        if (SE >= 0)
                            TV_SE.setTextColor(GREEN);
                        else
                            TV_SE.setTextColor(RED);

                        if (Saved >= 0)
                            TV_Saved.setTextColor(GREEN);
                        else
                            TV_Saved.setTextColor(RED);

                    }
                });
                valueAnimator.start();


            } else {
                // Outside the period, only the out-of-period text shows, and no animation is
                // started.
                TV_Out_of_Period.setVisibility(View.VISIBLE);
                TV_SE_title.setVisibility(View.GONE);
                TV_SE.setVisibility(View.GONE);
                TV_Saved.setVisibility(View.GONE);
                TV_Saved_title.setVisibility(View.GONE);
            }

        }catch(NullPointerException e){
            Log.d("backgroundUpdate", e.toString());
        }
    }

    /**
     * Builds the edit dialog for the selected IDs. Each edit is applied only if its checkbox is
     * ticked. On apply, the steps run in order: source change (single operation only), rename,
     * category reset, category change, new sum. Then the list selection is cleared, a refresh with
     * reason 1 is requested, and the widgets are updated.
     */
    private Dialog editOperationDialog(final long[] IDs) {


        final Dialog dialog = new Dialog(getActivity(),R.style.dialog);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_edit_operation);

        CheckBox CB_rename = (CheckBox) dialog.findViewById(R.id.dialog_edit_operation_CheckBox_rename);
        CheckBox CB_change_sum = (CheckBox) dialog.findViewById(R.id.dialog_edit_operation_CheckBox_change_sum);
        LinearLayout LL_change_sum = (LinearLayout) dialog.findViewById(R.id.dialog_edit_operation_LL_change_sum);
        EditText ET_rub = (EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText_rub);
        EditText ET_kop = (EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText_kop);
        EditText ET_rename = (EditText) dialog.findViewById(R.id.dialog_edit_operation_EditText);
        final CheckBox CB_change_category = (CheckBox) dialog.findViewById(R.id.dialog_edit_operation_CheckBox_change_category);
        final Spinner S_category = (Spinner) dialog.findViewById(R.id.dialog_edit_operation_Spinner_category);
        final CheckBox CB_category_none = (CheckBox) dialog.findViewById(R.id.dialog_edit_operation_CheckBox_category_none);

        //изменение счета
        final CheckBox CB_change_source = (CheckBox) dialog.findViewById(R.id.dialog_edit_operation_CheckBox_change_source);
        final TextView TV_from_title = (TextView) dialog.findViewById(R.id.dialog_edit_operation_Title_from_source);
        final TextView TV_to_title = (TextView) dialog.findViewById(R.id.dialog_edit_operation_Title_to_source);
        final Spinner S_from_source = (Spinner) dialog.findViewById(R.id.dialog_edit_operation_Spinner_from_source);
        final Spinner S_to_source = (Spinner) dialog.findViewById(R.id.dialog_edit_operation_Spinner_to_source);

        //стандартные кнопки
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_operation_Button_cancel);
        final Button B_apply = (Button) dialog.findViewById(R.id.dialog_edit_operation_Button_apply);



        //привязка к спиннерам и определение типа операции (создание редактора и чеклистенера)


        if (IDs.length>1){
            // With several operations selected, source editing is hidden and unchecked, so the
            // apply handler skips changeSources, which would only look at IDs[0].
            CB_change_source.setChecked(false);
            CB_change_source.setVisibility(View.GONE);
            TV_from_title.setVisibility(View.GONE);
            TV_to_title.setVisibility(View.GONE);
            S_from_source.setVisibility(View.GONE);
            S_to_source.setVisibility(View.GONE);
        }
        else if (IDs.length==1){
            CB_change_source.setChecked(false);
            CB_change_source.setVisibility(View.VISIBLE);
            TV_from_title.setVisibility(View.GONE);
            TV_to_title.setVisibility(View.GONE);
            S_from_source.setVisibility(View.GONE);
            S_to_source.setVisibility(View.GONE);


            //если сберегли или сняли, то нам нужно,чтобы в спиннере выводились только кошельки, т.е визибилити=0, категорию =1

                //курсор
                String[] columns = {"_id", "name", "category"};
                // The operation type decides which sources the spinners list. The single |
                // evaluates both comparisons, which gives the same result as ||. Both spinners
                // share one adapter, sorted by order_number with the highest first.
                int OPERATION_CATEGORY = Helper.getOperationType(DB,IDs[0]);
                String where;
                if (OPERATION_CATEGORY==5 | OPERATION_CATEGORY==6)
                    where = "visibility=0 AND category=1";
                else
                    where = "visibility=0 AND category<>1";

                Cursor cursor = DB.query("SOURCES", columns, where, null, null, null, "order_number DESC");
                SpinnerSourceCursorAdapter adapter = new SpinnerSourceCursorAdapter(getActivity(), cursor, SpinnerSourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

                S_from_source.setAdapter(adapter);
                S_to_source.setAdapter(adapter);

            // Type 5 or 6 gets the saver label and any other type the wallet label. The type is
            // read from the database again for this check.
            if (Helper.getOperationType(DB,IDs[0])==6 | Helper.getOperationType(DB,IDs[0])==5)
                CB_change_source.setText(R.string.dialog_edit_operation_CheckBox_change_saver);
            else
                CB_change_source.setText(R.string.dialog_edit_operation_CheckBox_change_wallet);

        }




        //курсор
        String[] columns = {"_id","name","category"};
        // Categories are sorted by category and then by name. With no rows, both the spinner and
        // its checkbox are hidden, so a category cannot be chosen.
        Cursor categories = DB.query("CLASSES",columns,null,null,null,null,"category, name");

        //адаптер
        SpinnerCategoriesCursorAdapter categories_adapter = new SpinnerCategoriesCursorAdapter(getActivity(),categories,SpinnerCategoriesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_category.setAdapter(categories_adapter);
        //если вдруг категорий еще нет, то спрячем спиннер, чтобы не мешался
        if (categories.getCount()==0) {
            S_category.setVisibility(View.GONE);
            CB_change_category.setVisibility(View.GONE);
        }

        ET_rename.setVisibility(View.GONE);
        // The category spinner starts hidden even when categories exist. It appears only after its
        // checkbox is ticked.
        S_category.setVisibility(View.GONE);
        LL_change_sum.setVisibility(View.GONE);



        //чек-листенер для чекбоксов
        View.OnClickListener CB_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()){
                    case R.id.dialog_edit_operation_CheckBox_rename:
                        if (CB_rename.isChecked())
                            ET_rename.setVisibility(View.VISIBLE);
                        else
                            ET_rename.setVisibility(View.GONE);
                        break;

                    case R.id.dialog_edit_operation_CheckBox_change_category:
                        if (CB_change_category.isChecked()) {
                            S_category.setVisibility(View.VISIBLE);
                            CB_category_none.setChecked(false);
                        }
                        else
                            S_category.setVisibility(View.GONE);
                        break;

                    case R.id.dialog_edit_operation_CheckBox_category_none:
                        if (CB_category_none.isChecked()) {
                            S_category.setVisibility(View.GONE);
                            CB_change_category.setChecked(false);
                        }

                        break;

                    case R.id.dialog_edit_operation_CheckBox_change_sum:
                        if (CB_change_sum.isChecked())
                            LL_change_sum.setVisibility(View.VISIBLE);
                        else
                            LL_change_sum.setVisibility(View.GONE);
                        break;

                    case R.id.dialog_edit_operation_CheckBox_change_source:
                        if (CB_change_source.isChecked()){
                            // The type of the single operation decides which spinner appears:
                            // types 0, 3 and 5 show only "from", types 1, 4 and 6 only "to", and
                            // type 2 both. Any other type shows neither.
                            switch (Helper.getOperationType(DB,IDs[0])){
                                case 5:
                                case 0:
                                    TV_from_title.setVisibility(View.VISIBLE);
                                    S_from_source.setVisibility(View.VISIBLE);
                                    break;
                                case 6:
                                case 1:
                                    TV_to_title.setVisibility(View.VISIBLE);
                                    S_to_source.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    TV_from_title.setVisibility(View.VISIBLE);
                                    TV_to_title.setVisibility(View.VISIBLE);
                                    S_from_source.setVisibility(View.VISIBLE);
                                    S_to_source.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    TV_from_title.setVisibility(View.VISIBLE);
                                    S_from_source.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    TV_to_title.setVisibility(View.VISIBLE);
                                    S_to_source.setVisibility(View.VISIBLE);
                                    break;
                            }


                        }
                        else{
                            TV_from_title.setVisibility(View.GONE);
                            TV_to_title.setVisibility(View.GONE);
                            S_from_source.setVisibility(View.GONE);
                            S_to_source.setVisibility(View.GONE);
                        }

                        break;
                }
            }
        };

        //привязка чек-листенера
        CB_rename.setOnClickListener(CB_listener);
        CB_change_category.setOnClickListener(CB_listener);
        CB_category_none.setOnClickListener(CB_listener);
        CB_change_sum.setOnClickListener(CB_listener);
        CB_change_source.setOnClickListener(CB_listener);

        //чек-листенер для кнопок
        View.OnClickListener B_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()){
                    case R.id.dialog_edit_operation_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_edit_operation_Button_apply:
                        // The source change runs first. For type 2, if both spinners hold the same
                        // source, a toast is shown and the break leaves the whole switch. In that
                        // case no other ticked change is applied and the dialog stays open. The
                        // single & evaluates both sides.
                        if (CB_change_source.isChecked()) {

                            //защита от дурака
                            if (Helper.getOperationType(DB, IDs[0]) == 2 & S_from_source.getSelectedItemId() == S_to_source.getSelectedItemId()) {
                                Toast.makeText(getActivity(), getString(R.string.activity_new_operation_expenses_Toast_sameSources), Toast.LENGTH_LONG).show();
                                break;
                            }

                            //если не совпали, то проводим смену в зависимости от типа операции
                            helper.changeSources(getActivity(),helper, DB, IDs[0], S_from_source.getSelectedItemId(), S_to_source.getSelectedItemId());

                        }

                        if (CB_rename.isChecked()){

                            //получаем новое имя операции
                            String name = ET_rename.getText().toString();
                            //реализуем цикл(неэффективно)
                            for (long ID : IDs)
                                helper.renameOperation(ID, name);


                        }

                        // The reset runs before a category change. Since the two checkboxes untick
                        // each other, a normal flow reaches only one of them.
                        if (CB_category_none.isChecked())
                            //сбросим категорию операции
                            helper.resetCategory(IDs);




                        if (CB_change_category.isChecked())
                            helper.changeCategory(IDs,S_category.getSelectedItemId());


                        if (CB_change_sum.isChecked()){
                            // The sum is stored in kopecks: whole roubles times 100 plus the
                            // kopeck field. For example, 12 and 50 give 1250, and 3 and 150 give
                            // 450, since the kopeck field is not capped. An empty field counts as
                            // 0, and Long.valueOf throws NumberFormatException on text that is not
                            // a whole number.
                            long rub=0;
                            long kop=0;
                            if (ET_rub.getText().length()!=0)
                                //пользователь вводит рубли, а не копейки, поэтому производим умножение
                                rub = Long.valueOf(ET_rub.getText().toString())*100;
                            if (ET_kop.getText().length()!=0)
                                //а в поле копеек он и так вводит копейки, которые - копейки
                                kop = Long.valueOf(ET_kop.getText().toString());

                            long newSum = rub+kop;

                            helper.changeOperationsSums(IDs, newSum);



                        }


                        //сбрасываем чекбоксы
                        int size = LV_operations.getCount();
                        // Unchecking every row brings the modal selection count to zero, which
                        // makes AbsListView close the action mode.
                        for (int i = 0; i<size;i++)
                            LV_operations.setItemChecked(i,false);

                        //закрываем диалог
                        mHostActivity.onConditionsChanged(1);
                        dialog.cancel();
                        helper.updateWidgets();
                        break;
                }
            }
        };

        //привязка чек-листенера
        B_apply.setOnClickListener(B_listener);
        B_cancel.setOnClickListener(B_listener);

        return dialog;




    }

    /**
     * Deletes the selected operations one at a time. Here the widgets are updated before the
     * selection is cleared and the refresh is requested, which is the reverse of the edit dialog's
     * order.
     */
    private Dialog deleteOperationsDialog(final long[] IDs){

        final Dialog dialog = new Dialog(getActivity(),R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_delete_operations);


        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_delete_operations_Button_cancel);
        final Button B_delete = (Button) dialog.findViewById(R.id.dialog_delete_operations_Button_delete);



        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_delete_operations_Button_cancel:
                        dialog.cancel();
                        break;

                    case R.id.dialog_delete_operations_Button_delete:
                        //получаем массив id и обрабатываем его
                        for (long ID : IDs)
                            helper.deleteOperation(ID);

                        helper.updateWidgets();
                        //сбрасываем чекбоксы

                        for (int i = 0;i<LV_operations.getCount();i++)
                            LV_operations.setItemChecked(i,false);

                        //закрываем диалог
                        mHostActivity.onConditionsChanged(1);
                        dialog.cancel();
                        break;
                }
            }
        };


        B_cancel.setOnClickListener(listener);
        B_delete.setOnClickListener(listener);

        return dialog;

    }

    /**
     * Opened only when exactly one operation is selected. The IDs parameter is not read; every
     * call below asks the list for the currently checked IDs instead.
     */
    private Dialog editOperationsCommentDialog(final long[] IDs){

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_edit_operation_comment);

        final EditText ET_comment = (EditText) dialog.findViewById(R.id.dialog_edit_operation_comment_EditText);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_cancel);
        final Button B_delete = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_delete);
        final Button B_ok = (Button) dialog.findViewById(R.id.dialog_edit_operation_comment_button_ok);

        //если комменатрий есть, то выведем
        String COMMENT = helper.getOperationComment(LV_operations.getCheckedItemIds());

        // A null comment leaves the field empty, so the user starts from blank text.
        if (COMMENT!=null)
            ET_comment.setText(COMMENT);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_edit_operation_comment_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_edit_operation_comment_button_delete:
                        // Removes the comment of the checked operation and reloads with reason 1.
                        // The selection is not cleared here, so the action mode stays open.
                        helper.deleteOperationComment(LV_operations.getCheckedItemIds());
                        mHostActivity.onConditionsChanged(1);
                        dialog.cancel();
                        break;
                    case R.id.dialog_edit_operation_comment_button_ok:
                        // Saves the field text as typed, including an empty string, then reloads
                        // with reason 1.
                        helper.setOperationComment(ET_comment.getText().toString(),LV_operations.getCheckedItemIds());
                        mHostActivity.onConditionsChanged(1);
                        dialog.cancel();
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_delete.setOnClickListener(listener);
        B_ok.setOnClickListener(listener);

        return dialog;

    }

    /**
     * Two buttons: cancel only closes the dialog, and the other closes it and opens
     * FullVersionActivity.
     */
    private Dialog getFullVersionDialog(){

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_operation_comments);
        dialog.setCancelable(true);

        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_cancel);
        final Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_operation_comments_Button_more);



        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_get_full_version_for_operation_comments_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_get_full_version_for_operation_comments_Button_more:
                        dialog.cancel();
                        Intent intent = new Intent(getActivity(), FullVersionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_more.setOnClickListener(listener);

        return dialog;

    }

    AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {


        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // The title shows the number of checked rows after each change, for example the title
            // text followed by " 3".
            final int SELECTION = LV_operations.getCheckedItemIds().length;
            actionMode.setTitle(getString(R.string.action_mode_title_selection)+" "+Integer.toString(SELECTION));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The count is taken once, before the switch. Only the comment editor depends on it;
            // the other actions pass every checked ID to their dialog.
            final int SELECTION = LV_operations.getCheckedItemIds().length;

            switch (item.getItemId()) {
                case R.id.context_menu_operations_delete:

                    deleteOperationsDialog(LV_operations.getCheckedItemIds()).show();


                    break;
                case R.id.context_menu_operations_edit:
                    editOperationDialog(LV_operations.getCheckedItemIds()).show();
                    break;
                case R.id.context_menu_operations_edit_comment:

                    if (SELECTION == 1) {
                        editOperationsCommentDialog(LV_operations.getCheckedItemIds()).show();

                    }
                    else
                        Toast.makeText(getActivity(), getString(R.string.toast_select_one_operation_to_edit_comments),Toast.LENGTH_LONG).show();


                    break;
            }

            // Every item click is reported as handled. The action mode stays open until a dialog
            // clears the selection.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {


            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_operations, menu);

            // Returning true starts the mode with the inflated menu. onPrepareActionMode returns
            // false because it changes nothing.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * Tapping a row toggles its comment line. The comment expands only when it is hidden and not
     * empty; otherwise it is hidden and the icon shows "expand more". The single & evaluates both
     * checks, so a row with an empty comment always stays collapsed.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final TextView comment;
            final ImageView image;

            comment = (TextView) view.findViewById(R.id.list_view_item_operation_comment);

            image = (ImageView) view.findViewById(R.id.list_view_item_operation_ImageView_expand);

            if (comment.getVisibility() == View.GONE & comment.getText().length() != 0) {
                comment.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.ic_expand_less_black_24dp);
            } else {
                comment.setVisibility(View.GONE);
                image.setImageResource(R.drawable.ic_expand_more_black_24dp);
            }

        }
    };


    @Override
    public void onConditionsChanged(int REASON) {

        // The reason is kept in a field that updateListView reads later on the main thread. If a
        // second call comes before the first refresh reaches the list, both refreshes use the
        // newer reason.
        this.REASON = REASON;

        // Each call starts its own thread. Several calls in a row give several full refreshes.
        Thread refreshThread = new Thread(waitForFragmentToUpdate);
        refreshThread.start();

    }


    /**
     * Polls the flag in a loop without sleeping. If the fragment is not prepared within 10000 ms,
     * the thread ends and nothing is refreshed. Otherwise it hides the day buttons, loads data on
     * this thread, and posts updateGUI.
     */
    Runnable waitForFragmentToUpdate = new Runnable() {
        @Override
        public void run() {

            android.util.Log.d(TAG, "Waiting in process: " + Integer.toString(android.os.Process.myPid()));

            long startTime = System.currentTimeMillis();

            while (!FLAG_IS_FRAGMENT_PREPARED) {

                if (System.currentTimeMillis() - startTime > 10000) {
                    android.util.Log.d(TAG, "Returning...");
                    return;
                }

            }

            //во время обновления кнопки отключаются
            android.util.Log.d(TAG, "Disabling buttons...");
            // Posted because view changes must run on the main thread. The data load below does
            // not wait for the hide to run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOperationListViewAnimationStart();
                }
            });


            android.util.Log.d(TAG, "Preparing data...");


            prepareData();

            android.util.Log.d(TAG, "Refreshing...");

            handler.post(refresh);

        }
    };




    /**
     * Posted to the main thread by waitForFragmentToUpdate once prepareData has filled the fields.
     */
    Runnable refresh = new Runnable() {
        @Override
        public void run() {

            updateGUI();

        }
    };

    /**
     * On API 15 (Ice Cream Sandwich) and older, the cursor is swapped without animation, and only
     * reason 4 adds the sound. Newer versions hand the cursor to OperationsListView, whose method
     * matches the reason. Unknown reasons fall back to the plain swap.
     */
    private void updateListView(Cursor cursor){


            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                LV_adapter.changeCursor(cursor);
                if (REASON == 4)
                    helper.playSound(getActivity(), "coins_sound.mp3");
            }
            else {
                switch (REASON) {
                    case 1:
                        LV_operations.animateAppearance(cursor);
                        break;
                    case 2:
                        LV_operations.animateToNextDay(cursor);
                        break;
                    case 3:
                        LV_operations.animateToPrevDay(cursor);
                        break;
                    case 4:
                        LV_operations.animateNewOperation(cursor);
                        helper.playSound(getActivity(), "coins_sound.mp3");
                        break;
                    default:
                        LV_adapter.changeCursor(cursor);
                        break;
                }
            }
    }

    @Override
    public void onOperationListViewAnimationStart() {
        // The else below belongs to the inner getView() check, so this block runs only when the
        // field is null. With no view, it shows a toast and returns, leaving both buttons as they
        // are. Otherwise it shows a toast and looks the button up again.
        if (IB_prev_day==null)

            if (getView()==null) {
                Toast.makeText(getActivity(), "getView() = null",Toast.LENGTH_LONG).show();
                return;
            }
            else {
                Toast.makeText(getActivity(), "Null pointer catched!",Toast.LENGTH_LONG).show();
                IB_prev_day = (ImageButton) getView().findViewById(R.id.fragment_history_ImageButton_previous);
            }



        if (IB_next_day==null)

            if (getView()==null) {
                Toast.makeText(getActivity(), "getView() = null",Toast.LENGTH_LONG).show();
                return;
            }
            else {
                Toast.makeText(getActivity(), "Null pointer catched!",Toast.LENGTH_LONG).show();
                IB_next_day = (ImageButton) getView().findViewById(R.id.fragment_history_ImageButton_next);
            }



        // Both day buttons are disabled and made invisible while data reloads and the list
        // animates. This keeps the day from changing during a refresh.
        IB_prev_day.setEnabled(false);
        IB_prev_day.setVisibility(View.INVISIBLE);
        IB_next_day.setEnabled(false);
        IB_next_day.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOperationListViewAnimationFinish() {
        // Undoes onOperationListViewAnimationStart, making both day buttons visible and clickable
        // again.
        IB_prev_day.setEnabled(true);
        IB_prev_day.setVisibility(View.VISIBLE);
        IB_next_day.setEnabled(true);
        IB_next_day.setVisibility(View.VISIBLE);
    }
}
