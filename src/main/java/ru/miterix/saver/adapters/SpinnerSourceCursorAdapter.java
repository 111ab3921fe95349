/*
 * Binds rows of a cursor with "name" and "category" columns to spinner views. The collapsed
 * spinner gets a plain TextView from newView, which bindView fills. The dropdown builds its own
 * rows in getDropDownView, reusing convert views and choosing each background by category.
 * getDropDownView moves and reads the cursor saved by the constructor rather than going through
 * bindView.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.miterix.saver.R;

public class SpinnerSourceCursorAdapter extends CursorAdapter implements SpinnerAdapter{

    Context context;
    Cursor cursor;

    TextView spinnerItemView;

    public SpinnerSourceCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        // save context and cursor
        this.context = context;
        cursor = c;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spinnerItemView = (TextView) inflater.inflate(R.layout.spinner_category_item, null);

        return spinnerItemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView TV = (TextView) view;
        // CursorAdapter has already moved the cursor to this row, so the column is read by name at
        // the current position.
        TV.setText(cursor.getString(cursor.getColumnIndex("name")));


    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView v;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (TextView) inflater.inflate(R.layout.spinner_category_item_dropdown, null);

        } else {
            v = (TextView) convertView;
        }

        // The dropdown positions the saved cursor itself, since bindView is not used for these
        // rows.
        cursor.moveToPosition(position);
        v.setText(cursor.getString(cursor.getColumnIndex("name")));

        // The default selector is set first so that a recycled view never keeps an earlier row's
        // category background. Category 0 and 1 then override it, and any other value keeps the
        // default.
        v.setBackgroundResource(R.drawable.dropdown_selector);
        if (cursor.getInt(cursor.getColumnIndex("category")) == 0)
            v.setBackgroundResource(R.drawable.dropdown_selector_category_income);

        if (cursor.getInt(cursor.getColumnIndex("category")) == 1)
            v.setBackgroundResource(R.drawable.dropdown_selector_source_virtual);

        return v;

    }

}
