/*
 * Spinner adapter over a cursor of categories. The closed spinner shows the name column in
 * spinner_category_item. The drop-down list inflates spinner_category_item_dropdown and picks a
 * background from the category column. The cursor given to the constructor is also stored in a
 * field, which getDropDownView positions itself.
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

public class SpinnerCategoriesCursorAdapter extends CursorAdapter implements SpinnerAdapter
{
    TextView spinnerItemView;
    /**
     * Assigned only in the constructor, so a cursor later passed to changeCursor or swapCursor is
     * not seen by getDropDownView.
     */
    Cursor cursor;
    Context context;



    public SpinnerCategoriesCursorAdapter(Context context, Cursor c, int flags)
    {
        super(context, c, flags);
        this.context = context;
        cursor = c;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is used directly as a TextView, so the root of spinner_category_item
        // must be a TextView.
        spinnerItemView = (TextView) inflater.inflate(R.layout.spinner_category_item, null);
        return spinnerItemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView TV = (TextView) view;
        TV.setText(cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView newView;
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView is cast to TextView, so the drop-down layout's root must also
            // be a TextView.
            newView = (TextView) inflater.inflate(R.layout.spinner_category_item_dropdown, null);

        } else
        {
            newView = (TextView) convertView;
        }

        // This moves the shared cursor. CursorAdapter moves the cursor to the right row itself
        // before each bindView, so the closed-spinner view is unaffected.
        cursor.moveToPosition(position);
        newView.setText(cursor.getString(cursor.getColumnIndex("name")));
        // Category 0 and 1 each get their own selector. Any other value keeps the background from
        // the layout or from the recycled view.
        if (cursor.getInt(cursor.getColumnIndex("category")) == 0)
        {
            newView.setBackgroundResource(R.drawable.dropdown_selector_category_expenses);
        }
        if (cursor.getInt(cursor.getColumnIndex("category")) == 1)
        {
            newView.setBackgroundResource(R.drawable.dropdown_selector_category_income);
        }
        return newView;

    }
}
