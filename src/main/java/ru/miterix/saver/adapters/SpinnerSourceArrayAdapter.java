/*
 * Shows Source objects in a Spinner, with separate layouts for the selected item and the drop-down
 * rows. Both view methods inflate their layout into a new LinearLayout, or reuse a recycled
 * wrapper. They fill in the quoted name and the formatted current sum held by the Source object,
 * so no database query runs here. The sum colour follows the source's category: 0 green, 1 amber
 * and 2 secondary text.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.elements.Source;

//Используется для отрисовки списка счетов в Spinner

public class SpinnerSourceArrayAdapter extends ArrayAdapter<Source> implements SpinnerAdapter
{
    /**
     * Layout ids from the constructor. The selected view uses item_resource and the drop-down uses
     * dropdown_item_resource.
     */
    int item_resource, dropdown_item_resource;

    public SpinnerSourceArrayAdapter(Context context, int _item_resource, int _dropdown_item_resource, List<Source> objects)
    {
        super(context, _item_resource, objects);
        item_resource = _item_resource;
        dropdown_item_resource = _dropdown_item_resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout newView;

        //Если convertView отсутствует, раскручиваем view из файла, иначе используем предыдущий
        if(convertView == null)
        {
            // The layout is attached to a fresh LinearLayout wrapper. A recycled convertView is
            // cast back to LinearLayout, which assumes it is one of these wrappers.
            newView = new LinearLayout(getContext());
            LayoutInflater LI = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LI.inflate(item_resource, newView, true);
        }
        else
            newView = ((LinearLayout) convertView);

        //Получаем счет
        Source source = getItem(position);
        //Извлекаем виджеты из раскрученного view
        TextView Name = (TextView) newView.findViewById(R.id.spinner_item_source_TextView_name);
        TextView CurrentSum = (TextView) newView.findViewById(R.id.spinner_item_source_TextView_current_sum);

        //Заполняем данные
        Name.setText("'"+source.getName()+"'");
        // The balance is whatever getCurrentSum of the Source returns. It is formatted through
        // Helper.formatLongValue the same way as in the list adapters.
        CurrentSum.setText(Helper.formatLongValue(source.getCurrentSum()));

        // There is no default case and no override for negative sums, so categories other than 0,
        // 1 and 2 keep the colour the reused view last had.
        switch (source.getCategory())
        {
            case 0:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.GREEN_800));
                break;
            }
            case 1:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.AMBER_800));
                break;
            }
            case 2:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.TextSecondaryBlack));
                break;
            }
        }

        //Возвращаем результат
        return newView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout newView;

        //Если convertView отсутствует, раскручиваем view из файла, иначе используем предыдущий
        if(convertView == null)
        {
            // Same wrapping as getView, but with the drop-down layout, whose widgets use the
            // spinner_dropdown_item_source_ ids.
            newView = new LinearLayout(getContext());
            LayoutInflater LI = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LI.inflate(dropdown_item_resource, newView, true);
        }
        else
            newView = ((LinearLayout) convertView);

        //Получаем счет
        Source source = getItem(position);
        //Извлекаем виджеты из раскрученного view
        TextView Name = (TextView) newView.findViewById(R.id.spinner_dropdown_item_source_TextView_name);
        TextView CurrentSum = (TextView) newView.findViewById(R.id.spinner_dropdown_item_source_TextView_current_sum);

        //Заполняем данные
        Name.setText("'"+source.getName()+"'");
        // The drop-down row repeats the selected view's name, sum and category colour rules, so a
        // change to one should be mirrored in the other.
        CurrentSum.setText(Helper.formatLongValue(source.getCurrentSum()));

        switch (source.getCategory())
        {
            case 0:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.GREEN_800));
                break;
            }
            case 1:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.AMBER_800));
                break;
            }
            case 2:
            {
                CurrentSum.setTextColor(getContext().getResources().getColor(R.color.TextSecondaryBlack));
                break;
            }
        }

        //Возвращаем результат
        return newView;
    }
}
