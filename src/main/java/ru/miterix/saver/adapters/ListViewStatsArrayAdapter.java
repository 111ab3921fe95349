/*
 * Renders a ranked list of Stats entries. Each row shows its 1-based position, name and operation
 * count, the formatted total, and the percentage both as progress bar value and as text. The
 * adapter keeps the list it hands to the superclass and reads entries from it by position instead
 * of through getItem.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.miterix.saver.Helper;
import ru.miterix.saver.R;
import ru.miterix.saver.elements.Stats;

//Используется для отрисовки элементов статистики

public class ListViewStatsArrayAdapter extends ArrayAdapter
{
    /**
     * Field initialisers run after the superclass constructor, so getContext already returns the
     * context passed in.
     */
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int resource;
    ArrayList<Stats> statsData;

    public ListViewStatsArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects)
    {
        super(context, resource, objects);
        this.resource = resource;
        // The cast requires the caller to pass an ArrayList. Any other List implementation throws
        // ClassCastException here.
        statsData = (ArrayList<Stats>) objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        if(convertView == null)
        {
            // A row is inflated only when there is no recycled view to reuse. Recycled views
            // already contain the same widgets.
            convertView = inflater.inflate(resource, null);
        }

        TextView TV_description;
        TextView TV_sum;
        TextView TV_percents;

        TV_description = (TextView) convertView.findViewById(R.id.list_view_stats_operations_item_TextView_description);
        TV_sum = (TextView) convertView.findViewById(R.id.list_view_stats_operations_item_TextView_sum);
        TV_percents = (TextView) convertView.findViewById(R.id.list_view_stats_operations_item_TextView_percentage);

        //Задаем описание в формате "позиция. Описание (количество операций)"
        TV_description.setText(Integer.toString(position+1)+". "+statsData.get(position).getName()+" ("+statsData.get(position).getCount()+")");
        //Сумма
        TV_sum.setText(Helper.formatLongValue(statsData.get(position).getTotal()));
        //Устанавливаем значение прогресс бара в %
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.list_view_stats_operations_item_ProgressBar);
        // The bar receives the percentage truncated to an int, for example 42.7 becomes 42. The
        // label formats the untruncated value through Helper.PERCENTS.
        progressBar.setProgress((int) statsData.get(position).getPercentage());
        TV_percents.setText(Helper.PERCENTS.format(statsData.get(position).getPercentage()) + " %");

        return convertView;
    }
}
