/*
 * Binds source names and their sums into rows of a WearableListView, and each row shows a name and
 * its sum formatted as rubles and kopecks. The caller supplies a names list and a sums array whose
 * entries are paired by position. The row count comes from the names list alone, so sums must have
 * at least that many entries.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import ru.miterix.saver.R;

public class WearableListViewAdapter extends WearableListView.Adapter {

    private final Context mContext;
    private final LayoutInflater mInflater;

    ArrayList<String> names;
    long[] sums;

    /**
     * RUB groups the ruble part in threes, shows at least one digit and uses the default locale's
     * grouping separator; KOP pads kopecks to two digits, so 5 becomes "05".
     */
    public static DecimalFormat RUB = new DecimalFormat("###,###,##0");
    public static DecimalFormat KOP = new DecimalFormat("00");

    public WearableListViewAdapter(Context context, ArrayList<String> names, long[] sums) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.names = names;
        this.sums = sums;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with a null root drops any layout parameters declared on the row's root
        // element.
        return new ItemViewHolder(mInflater.inflate(R.layout.list_item_source, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {

        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        TextView TV_name = itemHolder.TV_name;
        TextView TV_sum = itemHolder.TV_sum;

        TV_name.setText(names.get(position));
        TV_sum.setText(formatLongValue(sums[position]));

        // The position is stored on the row view so it can be read back from the view later.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView TV_name;
        private TextView TV_sum;

        public ItemViewHolder(View itemView) {
            super(itemView);
            TV_name = (TextView) itemView.findViewById(R.id.list_item_source_TextView_name);
            TV_sum = (TextView) itemView.findViewById(R.id.list_item_source_TextView_sum);
        }
    }

    /**
     * Input is in kopecks. With a comma grouping separator, 123456 gives "1,234,56", and -150
     * gives "-1,50": the sign is written once, before the ruble part, so -50 gives "-0,50".
     */
    public static String formatLongValue(long longValue) {
        // Java division and remainder truncate toward zero, so both parts keep the input's sign,
        // and abs turns them into magnitudes: -5 gives 0 rubles and 5 kopecks, which format as
        // "-0,05".
        long rubl = Math.abs(longValue / 100l);
        long kop = Math.abs(longValue % 100l);
        return (longValue < 0 ? "-" : "") + RUB.format(rubl) + "," + KOP.format(kop);
    }
}
