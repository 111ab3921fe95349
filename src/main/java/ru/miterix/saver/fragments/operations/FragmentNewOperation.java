/*
 * Offers seven image buttons, each of which opens a separate activity for one kind of new
 * operation. In onCreateView the fragment reads from the host activity's intent how many real
 * sources, virtual sources, planned expenses and planned income exist. Those counts do two things:
 * they give some buttons an inactive background, and they make some clicks open a warning dialog
 * instead of starting an activity. A long press shows a hint snackbar and disables the other
 * buttons until that hint is dismissed. The date taken from the host in onActivityCreated is sent
 * along with every launch, and a hints dialog opens whenever the view is created until the user
 * turns it off.
 */
package ru.miterix.saver.fragments.operations;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.transition.Scene;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import ru.miterix.saver.NewOperationActivity;
import ru.miterix.saver.NewOperation_EXPENSES_Activity;
import ru.miterix.saver.NewOperation_INCOME_Activity;
import ru.miterix.saver.NewOperation_PLANNED_EXPENSES_Activity;
import ru.miterix.saver.NewOperation_PLANNED_INCOME_Activity;
import ru.miterix.saver.NewOperation_TRANSFER_Activity;
import ru.miterix.saver.NewOperation_VIRTUAL_ADD_Activity;
import ru.miterix.saver.NewOperation_VIRTUAL_GET_Activity;
import ru.miterix.saver.R;

public class FragmentNewOperation extends Fragment {

    /**
     * Keys of int extras in the host activity's intent, read in onCreateView; a missing key counts
     * as zero.
     */
    public static final String PLANNED_INCOME = "PLANNED_INCOME";
    public static final String PLANNED_EXPENSES = "PLANNED_EXPENSES";
    public static final String REAL_SOURCES = "REAL_SOURCES";
    public static final String VIRTUAL_SOURCES = "VIRTUAL_SOURCES";
    /**
     * Preference key for the hints dialog; while it is true or absent, the dialog opens each time
     * the view is created, and the dialog's checkbox can set it to false.
     */
    public static final String SHOW_OPERATIONS_HINTS_DIALOG = "SHOW_OPERATIONS_HINTS_DIALOG";

    /**
     * Copied from the host in onActivityCreated; its millisecond value goes out as extra_date with
     * every launched activity.
     */
    Date date;
    ImageButton IB_expenses;
    ImageButton IB_income;
    ImageButton IB_transfer;
    ImageButton IB_planned_expenses;
    ImageButton IB_planned_income;
    ImageButton IB_virtual_add;
    ImageButton IB_virtual_get;
    ViewGroup rootView;
    /** The hint snackbar shown last. Only its dismissal re-enables the buttons. */
    Snackbar shownHint;

    Scene sceneCollapsed, sceneExpanded;

    /**
     * Filled from the intent extras in onCreateView; they decide which buttons get an inactive
     * background and which clicks show a warning instead of starting an activity.
     */
    private int
            NUMBER_OF_PLANNED_INCOME,
            NUMBER_OF_PLANNED_EXPENSES,
            NUMBER_OF_REAL_SOURCES,
            NUMBER_OF_VIRTUAL_SOURCES;

    /**
     * The host must be a NewOperationActivity, or the cast throws. This callback runs after
     * onCreateView, so date is set before any button click can reach the listener.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        date = ((NewOperationActivity) getActivity()).getDate();
    }

    /**
     * Shared by all seven buttons; the pressed view's id picks the hint text.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            // While a hint is shown, only the pressed button stays enabled, so no other operation
            // can be started under the snackbar. The callback below re-enables all seven buttons
            // when the last hint shown is dismissed.
            IB_income.setEnabled(false);
            IB_expenses.setEnabled(false);
            IB_transfer.setEnabled(false);
            IB_planned_income.setEnabled(false);
            IB_planned_expenses.setEnabled(false);
            IB_virtual_add.setEnabled(false);
            IB_virtual_get.setEnabled(false);

            String msg;
            // Each case picks its hint and re-enables just the pressed button, undoing its part of
            // the disabling above.
            switch (v.getId()) {
                case R.id.fragment_new_operation_ImageButton_expenses:
                    msg = getString(R.string.fragment_new_operation_hint_expenses);
                    IB_expenses.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_income:
                    msg = getString(R.string.fragment_new_operation_hint_income);
                    IB_income.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_transfer:
                    msg = getString(R.string.fragment_new_operation_hint_transfer);
                    IB_transfer.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_planned_expenses:
                    msg = getString(R.string.fragment_new_operation_hint_planned_expenses);
                    IB_planned_expenses.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_planned_income:
                    msg = getString(R.string.fragment_new_operation_hint_planned_income);
                    IB_planned_income.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_virtual_add:
                    msg = getString(R.string.fragment_new_operation_hint_virtual_add);
                    IB_virtual_add.setEnabled(true);
                    break;
                case R.id.fragment_new_operation_ImageButton_virtual_get:
                    msg = getString(R.string.fragment_new_operation_hint_virtual_get);
                    IB_virtual_get.setEnabled(true);
                    break;
                default:
                    msg = "no_message";
                    break;
            }

            final Snackbar snackbar;
            // The snackbar is attached to a view supplied by the host activity. LENGTH_INDEFINITE
            // keeps it on screen until OK is pressed or another snackbar replaces it.
            snackbar = Snackbar.make(
                    ((NewOperationActivity) FragmentNewOperation.this.getActivity()).getViewForSnackbar(),
                    msg,
                    Snackbar.LENGTH_INDEFINITE);
            // Dismissing through OK fires the callback set below, and that callback restores the
            // buttons.
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });

            TextView mainTextView = (TextView) (snackbar.getView().findViewById(R.id.snackbar_text));
            // Raises the line limit so long hint texts are not cut short at the snackbar's default
            // limit.
            mainTextView.setMaxLines(10);

            //Разрешаем нажимать кнопки снова
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // A hint replaced by the next one leaves the buttons as the new hint set them.
                    if (snackbar != shownHint) return;
                    IB_income.setEnabled(true);
                    IB_expenses.setEnabled(true);
                    IB_transfer.setEnabled(true);
                    IB_planned_income.setEnabled(true);
                    IB_planned_expenses.setEnabled(true);
                    IB_virtual_add.setEnabled(true);
                    IB_virtual_get.setEnabled(true);
                    // Runs only for the hint still recorded in shownHint, after all seven buttons
                    // are enabled again.
                    super.onDismissed(snackbar, event);
                }
            });

            // Must be set before show(). Showing a new snackbar dismisses the old one, and the old
            // callback compares itself with shownHint. Example: hint A is up and the same button
            // is long-pressed again. shownHint becomes B, B.show() dismisses A, A's callback sees
            // A != B and returns, and the buttons keep B's state.
            shownHint = snackbar;
            snackbar.show();
            // Returning true consumes the long press, so the click listener does not also launch
            // an activity.
            return true;
        }
    };

    /**
     * Checks the needed counts for the pressed button. If a count is too low, it shows the
     * matching warning and returns without starting anything.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = null;

            switch (view.getId()) {

                case (R.id.fragment_new_operation_ImageButton_expenses):
                    // Example: with REAL_SOURCES absent from the intent, the count is 0, so
                    // tapping expenses shows the no-real-sources warning.
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_EXPENSES);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_EXPENSES_Activity.class);
                    break;

                case (R.id.fragment_new_operation_ImageButton_income):
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_INCOME_Activity.class);
                    break;

                case (R.id.fragment_new_operation_ImageButton_planned_expenses):
                    // Planned expenses need both a real source and a planned expense. Real sources
                    // are checked first, so with both counts at 0 the user sees the real-sources
                    // warning.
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

                case (R.id.fragment_new_operation_ImageButton_planned_income):
                    if (NUMBER_OF_REAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_REAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    // Same order as planned expenses: a real source is required first, then at
                    // least one planned income.
                    if (NUMBER_OF_PLANNED_INCOME == 0) {
                        showWarningDialog(WARNING_NO_PLANNED_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_PLANNED_INCOME_Activity.class);
                    break;

                case (R.id.fragment_new_operation_ImageButton_transfer):
                    // A transfer needs two distinct real sources. With exactly 1, this warning
                    // appears even though income and expenses are allowed.
                    if (NUMBER_OF_REAL_SOURCES < 2) {
                        showWarningDialog(WARNING_CANT_TRANSFER);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_TRANSFER_Activity.class);
                    break;

                case (R.id.fragment_new_operation_ImageButton_virtual_add):
                    // Both virtual operations need only a virtual source; real-source counts are
                    // not checked here.
                    if (NUMBER_OF_VIRTUAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_VIRTUAL_ADD_Activity.class);
                    break;

                case (R.id.fragment_new_operation_ImageButton_virtual_get):
                    if (NUMBER_OF_VIRTUAL_SOURCES == 0) {
                        showWarningDialog(WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES);
                        return;
                    }
                    intent = new Intent(getContext(), NewOperation_VIRTUAL_GET_Activity.class);
                    break;
            }

            // The date travels as milliseconds. The launch goes through the activity, so the
            // result with request code 1001 arrives in the host's onActivityResult.
            intent.putExtra("extra_date", date.getTime());
            getActivity().startActivityForResult(intent, 1001);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_new_operation, container, false);

        // The buttons must be looked up before wiring listeners or reading counts, because both
        // steps below use these fields.
        IB_expenses = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_expenses);
        IB_income = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_income);
        IB_transfer = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_transfer);
        IB_planned_expenses = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_planned_expenses);
        IB_planned_income = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_planned_income);
        IB_virtual_get = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_virtual_get);
        IB_virtual_add = (ImageButton) view.findViewById(R.id.fragment_new_operation_ImageButton_virtual_add);

        IB_expenses.setOnClickListener(listener);
        IB_expenses.setOnLongClickListener(onLongClickListener);

        IB_income.setOnClickListener(listener);
        IB_income.setOnLongClickListener(onLongClickListener);

        IB_transfer.setOnClickListener(listener);
        IB_transfer.setOnLongClickListener(onLongClickListener);

        IB_planned_expenses.setOnClickListener(listener);
        IB_planned_expenses.setOnLongClickListener(onLongClickListener);

        IB_planned_income.setOnClickListener(listener);
        IB_planned_income.setOnLongClickListener(onLongClickListener);

        IB_virtual_get.setOnClickListener(listener);
        IB_virtual_get.setOnLongClickListener(onLongClickListener);

        IB_virtual_add.setOnClickListener(listener);
        IB_virtual_add.setOnLongClickListener(onLongClickListener);


        // Read on every view creation, so the counts follow whatever intent the host activity was
        // started with.
        NUMBER_OF_REAL_SOURCES = getActivity().getIntent().getIntExtra(REAL_SOURCES, 0);
        NUMBER_OF_VIRTUAL_SOURCES = getActivity().getIntent().getIntExtra(VIRTUAL_SOURCES, 0);
        NUMBER_OF_PLANNED_EXPENSES = getActivity().getIntent().getIntExtra(PLANNED_EXPENSES, 0);
        NUMBER_OF_PLANNED_INCOME = getActivity().getIntent().getIntExtra(PLANNED_INCOME, 0);

        // Only the background changes. The buttons stay enabled and clickable, so a tap still
        // reaches the click listener, which explains the problem in a warning dialog.
        if (NUMBER_OF_PLANNED_INCOME == 0)
            IB_planned_income.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
        if (NUMBER_OF_PLANNED_EXPENSES == 0)
            IB_planned_expenses.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
        // The planned buttons are greyed here as well, because their clicks fail on zero real
        // sources regardless of planned counts.
        if (NUMBER_OF_REAL_SOURCES == 0) {
            IB_income.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
            IB_expenses.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );

            IB_planned_income.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
            IB_planned_expenses.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
        }
        if (NUMBER_OF_VIRTUAL_SOURCES == 0) {

            IB_virtual_add.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
            IB_virtual_get.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
        }

        // Uses the same threshold of two as the transfer click check, so the look and the
        // behaviour agree.
        if (NUMBER_OF_REAL_SOURCES < 2) {
            IB_transfer.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.selector_button_new_operation_inactive)
            );
        }

        // The preference defaults to true, so the hints dialog opens on the first creation and on
        // every later one until the checkbox is used.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean show_tutorial = sharedPreferences.getBoolean(SHOW_OPERATIONS_HINTS_DIALOG, true);
        if (show_tutorial)
            operationsHintsDialog().show();

        rootView = (ViewGroup) view.findViewById(R.id.fragment_new_operation_rootView);
        return view;
    }

    /**
     * Codes passed to showWarningDialog; any other value falls to its default text.
     */
    final int
            WARNING_NO_REAL_SOURCES_FOR_EXPENSES = 0,
            WARNING_NO_REAL_SOURCES_FOR_INCOME = 1,
            WARNING_CANT_TRANSFER = 2,
            WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME = 3,
            WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES = 4,
            WARNING_NO_PLANNED_EXPENSES = 5,
            WARNING_NO_PLANNED_INCOME = 6;

    /**
     * Builds a new dialog on every call, so repeated failed taps each open their own dialog.
     */
    public void showWarningDialog(int WARNING) {
        final Dialog warningDialog = new Dialog(getActivity(), R.style.dialog);
        warningDialog.setContentView(R.layout.dialog_warning_add_new_operations);

        TextView TV_content = (TextView) warningDialog.findViewById(R.id.dialog_warning_add_new_operations_content);
        Button B_gotIt = (Button) warningDialog.findViewById(R.id.dialog_warning_add_new_operations_button);

        // Only the message text depends on the code; the layout and the single button are the same
        // for every warning.
        switch (WARNING) {
            case WARNING_NO_REAL_SOURCES_FOR_EXPENSES:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_real_sources_for_expenses));
                break;

            case WARNING_NO_REAL_SOURCES_FOR_INCOME:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_real_sources_for_income));
                break;

            case WARNING_CANT_TRANSFER:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_cant_transfer));
                break;

            case WARNING_NO_VIRTUAL_SOURCES_FOR_INCOME:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_virtual_sources_for_income));
                break;

            case WARNING_NO_VIRTUAL_SOURCES_FOR_EXPENSES:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_virtual_sources_for_expenses));
                break;

            case WARNING_NO_PLANNED_EXPENSES:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_planned_expenses));
                break;

            case WARNING_NO_PLANNED_INCOME:
                TV_content.setText(
                        getString(R.string.dialog_warning_add_new_operations_no_planned_income));
                break;

            default:
                TV_content.setText(getString(R.string.dialog_warning_add_new_operations_something_wrong));
                break;
        }

        B_gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is the only way offered to close the dialog; cancel closes it.
                warningDialog.cancel();
            }
        });

        warningDialog.show();
    }

    /**
     * Returns the dialog without showing it; onCreateView calls show(). The checkbox starts
     * unchecked on every build.
     */
    public Dialog operationsHintsDialog() {           //новое окошко

        final Dialog hintsDialog = new Dialog(getActivity(), R.style.dialog);
        hintsDialog.setContentView(R.layout.dialog_tutorial_operations);
        Button B_gotIt = (Button) hintsDialog.findViewById(R.id.dialog_operations_hints_button);
        final CheckBox checkBox = (CheckBox) hintsDialog.findViewById(R.id.dialog_operations_hints_checkbox);
        checkBox.setChecked(false);

        B_gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preference changes only when the checkbox is ticked and the button is
                // pressed. Closing the dialog any other way writes nothing, so it opens again next
                // time.
                if (checkBox.isChecked()) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // apply() saves in the background; the value read by the next onCreateView is
                    // already updated in memory.
                    sharedPreferences.edit().putBoolean(FragmentNewOperation.SHOW_OPERATIONS_HINTS_DIALOG, false).apply();
                }
                hintsDialog.cancel();
            }
        });

        return hintsDialog;
    }

}
