/*
 * Shows Plan objects in a Spinner, with one layout for the selected item and another for drop-down
 * rows. Both getView and getDropDownView inflate their layout into a freshly created LinearLayout,
 * or reuse a recycled wrapper. They then fill in the quoted plan name and its formatted sum in
 * primary text colour. The item layout has to contain the spinner_item_source_ ids and the
 * drop-down layout the spinner_dropdown_item_source_ ids that are looked up.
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
import ru.miterix.saver.elements.Plan;

//Данный адаптер используется для отрисовки списка планов в Spinner

public class SpinnerPlanArrayAdapter extends ArrayAdapter<Plan> implements SpinnerAdapter
{
    /**
     * Layout ids stored from the constructor. The superclass receives item_resource as well, but
     * both view methods are overridden and inflate these ids themselves.
     */
    int item_resource, dropdown_item_resource;

    public SpinnerPlanArrayAdapter(Context context, int _item_resource, int _dropdown_item_resource, List<Plan> objects)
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
            // The layout is attached into a new LinearLayout, so the returned view is that wrapper
            // rather than the layout's own root. A recycled convertView is expected to be such a
            // wrapper, hence the cast below.
            newView = new LinearLayout(getContext());
            LayoutInflater LI = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LI.inflate(item_resource, newView, true);
        }
        else
            newView = ((LinearLayout) convertView);

        //Получаем план
        Plan plan = getItem(position);
        //Извлекаем виджеты из раскрученного view
        TextView Name = (TextView) newView.findViewById(R.id.spinner_item_source_TextView_name);
        TextView Sum = (TextView) newView.findViewById(R.id.spinner_item_source_TextView_current_sum);

        //Заполняем данные
        Name.setText("'"+plan.getName()+"'");
        Sum.setText(Helper.formatLongValue(plan.getSum()));
        // The colour is set on every bind, so a reused view never keeps a colour set elsewhere.
        Sum.setTextColor(getContext().getResources().getColor(R.color.TextPrimaryBlack));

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
            // The same wrapping as in getView, but with the drop-down layout, so views from the
            // two methods have different children.
            newView = new LinearLayout(getContext());
            LayoutInflater LI = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LI.inflate(dropdown_item_resource, newView, true);
        }
        else
            newView = ((LinearLayout) convertView);

        //Получаем план
        Plan plan = getItem(position);
        //Извлекаем виджеты из раскрученного view
        TextView Name = (TextView) newView.findViewById(R.id.spinner_dropdown_item_source_TextView_name);
        TextView Sum = (TextView) newView.findViewById(R.id.spinner_dropdown_item_source_TextView_current_sum);

        //Заполняем данные
        Name.setText("'"+plan.getName()+"'");
        // The drop-down row shows the same quoted name and formatted sum as the selected item,
        // looked up through the drop-down ids.
        Sum.setText(Helper.formatLongValue(plan.getSum()));
        Sum.setTextColor(getContext().getResources().getColor(R.color.TextPrimaryBlack));

        //Возвращаем результат
        return newView;
    }
}
