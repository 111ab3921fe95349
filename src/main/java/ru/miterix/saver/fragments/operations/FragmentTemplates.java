/*
 * Shows the saved operation templates in a list sorted by category, then name, and turns a tapped
 * template into a new operation through a dialog. Long-press selection starts an action mode whose
 * delete item asks for confirmation and removes the checked templates. A readable database is
 * opened in onCreate and shared by every query here. onResume loads the list's cursor, and
 * onDestroy releases the cursor and the database. Adding an operation needs the host activity to
 * be NewOperationActivity, because its date is read and the activity is then closed with
 * RESULT_OK.
 */
package ru.miterix.saver.fragments.operations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import ru.miterix.saver.FullVersionActivity;
import ru.miterix.saver.Helper;
import ru.miterix.saver.NewOperationActivity;
import ru.miterix.saver.R;
import ru.miterix.saver.adapters.ListViewTemplatesCursorAdapter;
import ru.miterix.saver.adapters.SpinnerSourceArrayAdapter;
import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.elements.Source;

/**
 * Fields are filled in lifecycle order: DB, DBHelper and helper in onCreate, adapter and
 * LV_templates in onCreateView, and CAB only once an action mode has been started.
 */
public class FragmentTemplates extends Fragment {

    /**
     * Shared by onResume and the template dialog, and valid from onCreate until DBHelper.close()
     * in onDestroy.
     */
    SQLiteDatabase DB;
    SaverDBHelper DBHelper;
    ListViewTemplatesCursorAdapter adapter;
    ListView LV_templates;
    Helper helper;
    /**
     * Set in onCreateActionMode and used by the delete dialog's buttons to end the selection mode.
     * It stays null until the first long-press selection.
     */
    ActionMode CAB;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBHelper = new SaverDBHelper(getActivity());
        DB = DBHelper.getReadableDatabase();
        helper = new Helper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_templates, container, false);
        LV_templates = (ListView) view.findViewById(R.id.fragment_templates_ListView);
        LV_templates.setEmptyView(view.findViewById(R.id.fragment_templates_emptyView));
        // The adapter starts without a cursor, and onResume supplies one.
        // FLAG_REGISTER_CONTENT_OBSERVER asks the cursor adapter to watch that cursor for content
        // changes.
        adapter = new ListViewTemplatesCursorAdapter(getActivity(), R.layout.list_view_item_template, null, ListViewTemplatesCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_templates.setAdapter(adapter);
        // In this modal mode a long press starts the action mode from the listener below, while a
        // plain tap still reaches on_item_click_listener.
        LV_templates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_templates.setMultiChoiceModeListener(listener);
        LV_templates.setOnItemClickListener(on_item_click_listener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The table is queried again on every resume, so edits made while the fragment was hidden
        // show up. changeCursor also closes the previous cursor. The delete dialog calls this
        // method directly to refresh the list.
        adapter.changeCursor(DB.query("TEMPLATES", null, null, null, null, null, "category, name"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the list's last cursor, if a view was ever made. The database
        // is closed with the fragment.
        if (adapter != null) adapter.changeCursor(null);
        DBHelper.close();
    }

    /**
     * IDs are the row ids of the checked items as reported by the list. Both buttons close the
     * dialog and end the action mode. Dismissing the dialog with back only cancels it, so the
     * selection stays active.
     */
    private Dialog deleteTemplatesDialog(final long[] IDs) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_delete_templates);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_delete_templates_Button_cancel);
        final Button B_delete = (Button) dialog.findViewById(R.id.dialog_delete_templates_Button_delete);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_delete_templates_Button_cancel:
                        dialog.cancel();
                        CAB.finish();
                        break;
                    case R.id.dialog_delete_templates_Button_delete:
                        // Deletion runs first; then the dialog is closed, the action mode ends,
                        // and onResume re-queries so the removed rows disappear.
                        helper.deleteTemplates(IDs);
                        dialog.cancel();
                        CAB.finish();
                        onResume();
                        break;
                }
            }
        };
        B_cancel.setOnClickListener(listener);
        B_delete.setOnClickListener(listener);
        return dialog;
    }

    private Dialog addOperationFromTemplateDialog(final long templateId) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_new_operation_from_template);
        dialog.setCancelable(true);
        final EditText ET_rub = (EditText) dialog.findViewById(R.id.dialog_new_operation_from_template_EditText_rub);
        final EditText ET_kop = (EditText) dialog.findViewById(R.id.dialog_new_operation_from_template_EditText_kop);
        final Spinner S_from_source = (Spinner) dialog.findViewById(R.id.dialog_new_operation_from_template_Spinner_from_source);
        final Spinner S_to_source = (Spinner) dialog.findViewById(R.id.dialog_new_operation_from_template_Spinner_to_source);
        TextView TV_from_source = (TextView) dialog.findViewById(R.id.dialog_new_operation_from_template_Spinner_from_source_title);
        TextView TV_to_source = (TextView) dialog.findViewById(R.id.dialog_new_operation_from_template_Spinner_to_source_title);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_new_operation_from_template_Button_cancel);
        Button B_add = (Button) dialog.findViewById(R.id.dialog_new_operation_from_template_Button_add);
        // These defaults remain if no row matches templateId. OPERATION_TYPE -1 matches no case
        // below, so Sources stays null.
        int OPERATION_TYPE = -1;
        long template_sum = 0;
        long template_from_source_id = 0;
        long template_to_source_id = 0;
        Cursor cursor = DB.query("TEMPLATES", null, "_id=" + templateId, null, null, null, null);
        if (cursor.moveToFirst()) {
            OPERATION_TYPE = cursor.getInt(cursor.getColumnIndex("category"));
            template_sum = cursor.getLong(cursor.getColumnIndex("sum"));
            template_from_source_id = cursor.getLong(cursor.getColumnIndex("from_source"));
            template_to_source_id = cursor.getLong(cursor.getColumnIndex("to_source"));
        }
        cursor.close();
        // The template sum is stored in kopecks
        long rub = template_sum / 100;
        long kop = template_sum % 100;
        ET_rub.setHint(Long.toString(rub));
        // A whole sum shows 00 in the kopeck field rather than 0.
        if (kop == 0) ET_kop.setHint("00");
        else ET_kop.setHint(Long.toString(kop));
        ArrayList<Source> Sources = null;
        int from_source_position = 0;
        int to_source_position = 0;
        // The category picks which sides are shown. Cases 0 and 5 keep only the from spinner, 1
        // and 6 only the to spinner, and 2 keeps both. Cases 0 to 2 fill the list with 0 as the
        // second argument, and 5 and 6 with 1.
        switch (OPERATION_TYPE) {
            case 0:
                Sources = helper.fillSourcesArray(new Date(), 0);
                // The position is the count of entries before the one whose ID matches. For IDs
                // [4, 7, 9] and a template source of 7, the position is 1. If nothing matches, the
                // loop runs to the list's size.
                for (Source source : Sources) {
                    if (source.getID() == template_from_source_id) break;
                    from_source_position++;
                }
                to_source_position = 0;
                S_to_source.setVisibility(View.GONE);
                TV_to_source.setVisibility(View.GONE);
                break;
            case 1:
                Sources = helper.fillSourcesArray(new Date(), 0);
                from_source_position = 0;
                for (Source source : Sources) {
                    if (source.getID() == template_to_source_id) break;
                    to_source_position++;
                }
                S_from_source.setVisibility(View.GONE);
                TV_from_source.setVisibility(View.GONE);
                break;
            case 2:
                Sources = helper.fillSourcesArray(new Date(), 0);
                for (Source source : Sources) {
                    if (source.getID() == template_from_source_id) break;
                    from_source_position++;
                }
                for (Source source : Sources) {
                    if (source.getID() == template_to_source_id) break;
                    to_source_position++;
                }
                break;
            case 5:
                Sources = helper.fillSourcesArray(new Date(), 1);
                for (Source source : Sources) {
                    if (source.getID() == template_from_source_id) break;
                    from_source_position++;
                }
                to_source_position = 0;
                S_to_source.setVisibility(View.GONE);
                TV_to_source.setVisibility(View.GONE);
                break;
            case 6:
                Sources = helper.fillSourcesArray(new Date(), 1);
                from_source_position = 0;
                for (Source source : Sources) {
                    if (source.getID() == template_to_source_id) break;
                    to_source_position++;
                }
                S_from_source.setVisibility(View.GONE);
                TV_from_source.setVisibility(View.GONE);
                break;
        }
        // One adapter serves both spinners. A hidden spinner still gets the list and a selection,
        // but the add handler never reads it for that category.
        SpinnerSourceArrayAdapter sources_adapter = new SpinnerSourceArrayAdapter(getActivity(),
                R.layout.spinner_item_source_for_templates_dialog,
                R.layout.spinner_item_source_dropdown_for_templates_dialog,
                Sources);
        S_from_source.setAdapter(sources_adapter);
        S_to_source.setAdapter(sources_adapter);
        S_from_source.setSelection(from_source_position);
        S_to_source.setSelection(to_source_position);
        // Copies into final locals so the anonymous listener can capture the values read from the
        // cursor.
        final long TEMPLATE_SUM = template_sum;
        final int OPERATION_TYPE_FINAL = OPERATION_TYPE;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_new_operation_from_template_Button_add:
                        // The rubles field is scaled to kopecks and the kopecks field is added
                        // unscaled. For rub "12" with kop "5" the sum is 1205, and with kop "50"
                        // it is 1250. An empty field counts as 0.
                        long rub = 0;
                        if (ET_rub.getText().length() != 0) {
                            rub = Long.valueOf(ET_rub.getText().toString()) * 100;
                        }
                        long kop = 0;
                        if (ET_kop.getText().length() != 0) {
                            kop = Long.valueOf(ET_kop.getText().toString());
                        }
                        long SUM = rub + kop;
                        // Hints are only shown, never read. If both fields are empty or add up to
                        // 0, the template's own sum is used.
                        if (SUM == 0) SUM = TEMPLATE_SUM;
                        // The side that a category does not use stays 0 when passed to
                        // addOperationFromTemplate.
                        int FROM_SOURCE_ID = 0;
                        int TO_SOURCE_ID = 0;
                        switch (OPERATION_TYPE_FINAL) {
                            case 0:
                                FROM_SOURCE_ID = ((Source) S_from_source.getSelectedItem()).getID();
                                break;
                            case 1:
                                TO_SOURCE_ID = ((Source) S_to_source.getSelectedItem()).getID();
                                break;
                            case 2:
                                FROM_SOURCE_ID = ((Source) S_from_source.getSelectedItem()).getID();
                                TO_SOURCE_ID = ((Source) S_to_source.getSelectedItem()).getID();
                                break;
                            case 5:
                                FROM_SOURCE_ID = ((Source) S_from_source.getSelectedItem()).getID();
                                break;
                            case 6:
                                TO_SOURCE_ID = ((Source) S_to_source.getSelectedItem()).getID();
                                break;
                        }
                        // The operation date comes from the host activity, so this cast fails
                        // under any other activity.
                        helper.addOperationFromTemplate(templateId, SUM, FROM_SOURCE_ID, TO_SOURCE_ID, ((NewOperationActivity) getActivity()).getDate());
                        // The activity is finished with RESULT_OK right after the operation is
                        // added, so the user returns to the caller rather than to this list.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        dialog.cancel();
                        break;
                    case R.id.dialog_new_operation_from_template_Button_cancel:
                        dialog.cancel();
                        break;
                }
            }
        };
        B_add.setOnClickListener(listener);
        B_cancel.setOnClickListener(listener);
        return dialog;
    }

    /**
     * Builds a dialog whose cancel button only closes it. The other button closes it and opens
     * FullVersionActivity.
     */
    private Dialog getFullVersionForTemplatesDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_get_full_version_for_templates);
        dialog.setCancelable(true);
        final Button B_cancel = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_templates_Button_cancel);
        final Button B_more = (Button) dialog.findViewById(R.id.dialog_get_full_version_for_templates_Button_more);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_get_full_version_for_templates_Button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_get_full_version_for_templates_Button_more:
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

    /**
     * For a cursor-backed list the id argument is the row's _id, which is passed straight through
     * as the template id.
     */
    AdapterView.OnItemClickListener on_item_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
            addOperationFromTemplateDialog(id).show();
        }
    };

    /**
     * Field initializers run when the fragment is constructed, so this listener and
     * on_item_click_listener already exist when onCreateView attaches them.
     */
    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_templates, menu);
            // Kept so the delete dialog, which is created later, can end this mode from its
            // buttons.
            CAB = mode;
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The title counts the checked row ids, for example the selection string followed by "
            // 3" for three rows.
            int SELECTION = LV_templates.getCheckedItemIds().length;
            mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.context_menu_templates_delete:
                    // Only this menu item is handled. Returning false leaves the action mode open
                    // until a dialog button calls CAB.finish().
                    final long[] IDs = LV_templates.getCheckedItemIds();
                    deleteTemplatesDialog(IDs).show();
                    break;
            }
            return false;
        }

        // CAB is left pointing at the finished mode; a new one replaces it on the next selection.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update after creation.
            return false;
        }
    };
}
