/*
 * Shows the menu of operation types for a new operation and starts the activity for the chosen
 * type. Source and plan counts are read from the host activity's launching Intent in onCreateView.
 * Those counts decide which buttons get the inactive background and which clicks are refused. The
 * operation date comes from the hosting NewOperationActivity in onActivityCreated and is sent to
 * every activity this menu starts. A refused click calls showWarningDialog with a code that picks
 * the message, and nothing is started.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

public class FragmentNewOperation extends Fragment {

    /**
     * Every button is given the one shared listener below, which tells the buttons apart by view
     * id.
     */
    ImageButton IB_expenses, IB_income, IB_transfer, IB_planned_expenses, IB_planned_income, IB_virtual_add, IB_virtual_get;
    TextView TV_planned_income, TV_planned_expenses;

    /**
     * Extra keys the caller must put into the Intent that starts the host activity; a missing key
     * is read as 0 in onCreateView.
     */
    public static final String REAL_SOURCES = "REAL_SOURCES";                       // используем при создании нового намерения, существуют ли вообще источники?
    public static final String VIRTUAL_SOURCES = "VIRTUAL_SOURCES";                 // используем при создании нового намерения, существуют ли вообще источники?
    public static final String PLANNED_EXPENSES = "PLANNED_EXPENSES";               // используем при создании нового намерения
    public static final String PLANNED_INCOME = "PLANNED_INCOME";                   // используем при создании нового намерения

    /**
     * Counts copied from those extras; the click handler reads them again, so the button look set
     * at creation and the click checks agree.
     */
    private int NUMBER_OF_REAL_SOURCES;
    private int NUMBER_OF_VIRTUAL_SOURCES;
    private int NUMBER_OF_PLANNED_EXPENSES;
    private int NUMBER_OF_PLANNED_INCOME;

    /**
     * Date of the new operation; it is null until onActivityCreated runs and is only read inside
     * the click handler.
     */
    Date date;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        date = ((NewOperationActivity)getActivity()).getDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_operation, container, false);

        IB_expenses = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_expenses);
        IB_income = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_income);
        IB_transfer = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_transfer);
        IB_planned_expenses = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_planned_expenses);
        IB_planned_income = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_planned_income);
        IB_virtual_get = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_virtual_get);
        IB_virtual_add = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_virtual_add);
        TV_planned_income = (TextView) view.findViewById(R.id.fragment_new_operation_textView_number_of_planned_income);
        TV_planned_expenses = (TextView) view.findViewById(R.id.fragment_new_operation_textView_number_of_planned_expenses);

        IB_expenses.setOnClickListener(listener);
        IB_income.setOnClickListener(listener);
        IB_transfer.setOnClickListener(listener);
        IB_planned_expenses.setOnClickListener(listener);
        IB_planned_income.setOnClickListener(listener);
        IB_virtual_get.setOnClickListener(listener);
        IB_virtual_add.setOnClickListener(listener);

        // getIntExtra with a default of 0 makes a missing extra behave as "no sources", so every
        // gated button starts inactive.
        NUMBER_OF_REAL_SOURCES = getActivity().getIntent().getIntExtra(REAL_SOURCES, 0);                // определяем значение, полученное через намерение
        NUMBER_OF_VIRTUAL_SOURCES = getActivity().getIntent().getIntExtra(VIRTUAL_SOURCES, 0);          // определяем значение, полученное через намерение
        NUMBER_OF_PLANNED_EXPENSES = getActivity().getIntent().getIntExtra(PLANNED_EXPENSES, 0);        // определяем значение, полученное через намерение
        NUMBER_OF_PLANNED_INCOME = getActivity().getIntent().getIntExtra(PLANNED_INCOME, 0);            // определяем значение, полученное через намерение

        // The label is the resource prefix followed by the count; a prefix and 3 planned incomes
        // give the prefix then "3".
        TV_planned_income.setText(getString(R.string.fragment_new_operation_textView_income) + Integer.toString(NUMBER_OF_PLANNED_INCOME));
        TV_planned_expenses.setText(getString(R.string.fragment_new_operation_textView_expenses) + Integer.toString(NUMBER_OF_PLANNED_EXPENSES));

        // неактивные кнопки получают другой фон
        if (NUMBER_OF_PLANNED_INCOME == 0) IB_planned_income.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
        if (NUMBER_OF_PLANNED_EXPENSES == 0) IB_planned_expenses.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));

        // The planned buttons are greyed here again because they also need a real source: with 0
        // real sources and 4 planned expenses, the planned expenses button still turns inactive.
        if (NUMBER_OF_REAL_SOURCES == 0) {
            IB_income.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
            IB_expenses.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
            IB_planned_income.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
            IB_planned_expenses.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
        }

        if (NUMBER_OF_VIRTUAL_SOURCES == 0) {
            IB_virtual_add.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
            IB_virtual_get.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
        }

        // A transfer needs one source to take from and another to put into: a count of 1 greys the
        // button, a count of 2 keeps it active.
        if (NUMBER_OF_REAL_SOURCES < 2) {
            IB_transfer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive));
        }
        return view;
    }

    /**
     * Each case checks the counts the same way onCreateView styled the button. On failure it shows
     * a warning and returns; otherwise it picks the target activity.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.fragment_new_operation_ImageButton_expenses:
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_EXPENSES);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_EXPENSES_Activity.class);
                    break;
                case R.id.fragment_new_operation_ImageButton_income:
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_INCOME_Activity.class);
                    break;
                case R.id.fragment_new_operation_ImageButton_transfer:
                    if (NUMBER_OF_REAL_SOURCES < 2) {
                        showWarningDialog(WARNING_CANT_TRANSFER);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_TRANSFER_Activity.class);
                    break;
                // The real-source check comes first, so with 0 real sources and 0 plans the user
                // sees the missing-source message, not the missing-plan one.
                case R.id.fragment_new_operation_ImageButton_planned_expenses:
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_EXPENSES);
                        return;
                    }
                    if (NUMBER_OF_PLANNED_EXPENSES == 0) {
                        showWarningDialog(WARNING_NO_PLANNED_EXPENSES);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_PLANNED_EXPENSES_Activity.class);
                    break;
                case R.id.fragment_new_operation_ImageButton_planned_income:
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    if (NUMBER_OF_PLANNED_INCOME == 0) {
                        showWarningDialog(WARNING_NO_PLANNED_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_PLANNED_INCOME_Activity.class);
                    break;
                // The virtual buttons depend only on the virtual count; with 0 real and 1 virtual
                // source, both virtual operations still start.
                case R.id.fragment_new_operation_ImageButton_virtual_get:
                    if (NUMBER_OF_VIRTUAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_VIRTUAL_GET_Activity.class);
                    break;
                case R.id.fragment_new_operation_ImageButton_virtual_add:
                    if (NUMBER_OF_VIRTUAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_VIRTUAL_ADD_Activity.class);
                    break;
            }

            // The date is sent as epoch milliseconds under "extra_date", so the receiving activity
            // must read it back as a long.
            intent.putExtra("extra_date", date.getTime());
            // Started through the activity, not the fragment, so the result for request code 1001
            // arrives in the activity's onActivityResult.
            getActivity().startActivityForResult(intent, 1001);
        }
    };


    /**
     * These final ints are set to constants, which makes them compile-time constants. That lets
     * them serve as case labels in the listener above, even though they are declared after it.
     */
    final int WARNING_NO_REAL_SOURCES_FOR_EXPENSES = 0;
    final int WARNING_NO_REAL_SOURCES_FOR_INCOME = 1;
    final int WARNING_CANT_TRANSFER = 2;
    final int WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME = 3;
    final int WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES = 4;
    final int WARNING_NO_PLANNED_EXPENSES = 5;
    final int WARNING_NO_PLANNED_INCOME = 6;

    /**
     * Builds a new Dialog on each call, fills the message from the code and shows it; nothing is
     * kept between calls.
     */
    public void showWarningDialog(int warning){
        final Dialog warningDialog;

        // The content view must be set before the findViewById calls below, because the dialog has
        // no views to search until then.
        warningDialog = new Dialog(getActivity(), R.style.dialog);
        warningDialog.setContentView(R.layout.dialog_warning_add_new_operations);

        TextView TV_content = (TextView) warningDialog.findViewById(R.id.dialog_warning_add_new_operations_content);
        Button B_gotIt = (Button) warningDialog.findViewById(R.id.dialog_warning_add_new_operations_button);

        // Codes are matched by value, so the order of the cases does not matter; any code outside
        // 0 to 6 falls through to the default message.
        switch (warning){
            case WARNING_CANT_TRANSFER:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_cant_transfer));
                break;
            case WARNING_NO_REAL_SOURCES_FOR_EXPENSES:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_real_sources_for_expenses));
                break;
            case WARNING_NO_REAL_SOURCES_FOR_INCOME:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_real_sources_for_income));
                break;
            case WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_virtual_sources_for_expenses));
                break;
            case WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_virtual_sources_for_income));
                break;
            case WARNING_NO_PLANNED_EXPENSES:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_planned_expenses));
                break;
            case WARNING_NO_PLANNED_INCOME:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_no_planned_income));
                break;
            default:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_something_wrong));
                break;
        }

        // The dialog variable is final so the anonymous listener can capture it; the button only
        // closes the dialog.
        B_gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.cancel();
            }
        });

        warningDialog.show();
    }
}
