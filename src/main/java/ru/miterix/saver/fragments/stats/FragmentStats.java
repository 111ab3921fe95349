package ru.miterix.saver.fragments.stats;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.miterix.saver.R;
import ru.miterix.saver.StatsActivity;

/**
 * Фрагмент, представляющий
 * собой список основных видов статистики.
 * 1. Статистика по категориям
 * 2. Статистика по счетам
 * 3. Статистика по кошелькам и копилкам
 * 4. Общая статистика расходов и доходов
 * Общение с активностью производится посредством интерфейса OnStatTypeSelectedListener
 */
public class FragmentStats extends Fragment {

    ListView LV;

    OnStatTypeSelectedListener listener;

    /*
     * Метод вызывается при привязывании фрагмента
     * @param context экземпляр класса контекст
     * */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnStatTypeSelectedListener. The cast fails here, at
            // attach time, instead of on the first list click.
            listener = (OnStatTypeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, null);

        LV = (ListView) view.findViewById(R.id.fragment_stats_ListView);

        String type_categories = getString(R.string.fragment_stats_type_categories);
        String type_operations = getString(R.string.fragment_stats_type_operations);
        String type_wallets_and_savers = getString(R.string.fragment_stats_type_wallets_and_savers);
        String type_expenses_and_income = getString(R.string.fragment_stats_type_expenses_and_income);
        /*Массив с названиями разделов*/
        String[] statsTypes = {type_categories, type_operations, type_wallets_and_savers, type_expenses_and_income};

        // The order of statsTypes sets the positions sent to the listener: 0 categories, 1
        // operations, 2 wallets and savers, 3 expenses and income. Reordering the array changes
        // what the activity receives.
        LV.setAdapter(new ArrayAdapter(getActivity(),
                R.layout.list_view_item_stats_type,
                statsTypes));
        LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is passed through unchanged. The listener is assigned in onAttach,
                // before the view is created.
                listener.setSelectedStatsType(position);
            }
        });

        return view;
    }

    /*
     * Метод вызывается при прорисовке фрагмента
     * */
    @Override
    public void onResume() {
        super.onResume();

        // This assumes the host is StatsActivity. Any other host throws ClassCastException here.
        StatsActivity act = (StatsActivity) getActivity();
        act.getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_sections));
    }


    // Container Activity must implement this interface
    public interface OnStatTypeSelectedListener {
        /**
         * Метод общения с Активностью. Указывает какой тип статистики выбран
         * @param selected Тип статистики: 0 - Категории, 1 - Операции, 2 - Кошельки и карманы, 3 - Доходы и расходы
         */
        public void setSelectedStatsType(int selected);
    }


}
