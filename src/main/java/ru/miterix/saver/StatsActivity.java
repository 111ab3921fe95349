package ru.miterix.saver;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ru.miterix.saver.fragments.stats.FragmentStats;
import ru.miterix.saver.fragments.stats.FragmentStatsCategory;
import ru.miterix.saver.fragments.stats.FragmentStatsExpensesAndIncome;
import ru.miterix.saver.fragments.stats.FragmentStatsOperations;
import ru.miterix.saver.fragments.stats.FragmentStatsSources;

/**
 * Hosts the statistics screens in activity_stats_FragmentsRoot. The extras decide which fragment
 * opens first, and whether Back closes the activity or steps back through fragments.
 */
public class StatsActivity extends AppCompatActivity implements FragmentStats.OnStatTypeSelectedListener {

    FragmentManager manager;

    public long SourceID;
    private long CategoryID;
    private int CategoryType;
    private boolean IS_OPEN_FROM_CATEGORIES_ACTIVITY = false;  //**** для хранения состояния -
    //**** при наличии параметров Source или Category - в true (открыты из другой Activity)
    //**** и при нажатии кнопки Back следует завершить текущее Activity, вернувшись на предыдущее,
    //**** тогда как при открытии модуля статистики без параметров - при нажатии Back
    //**** следует просто перейти в предыдущий фрагмент.

    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String CATEGORY_TYPE = "CATEGORY_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_stats);

        Toolbar stats_toolbar = (Toolbar) findViewById(R.id.activity_stats_toolbar);
        setSupportActionBar(stats_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.fragment_stats_title));

        manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        //**** получить SOURCE_ID из Extras
        SourceID = getIntent().getLongExtra(SOURCE_ID, 0);
        // A missing or zero SOURCE_ID opens the stats type chooser. Any other value opens the
        // sources stats directly. This first fragment is added without a back-stack entry, so Back
        // from it leaves the activity.
        if (SourceID == 0) {
            FragmentStats new_fragment = new FragmentStats();
            transaction.add(R.id.activity_stats_FragmentsRoot, new_fragment);
        } else {
            FragmentStatsSources fragmentStatsSources = new FragmentStatsSources();
            transaction.add(R.id.activity_stats_FragmentsRoot, fragmentStatsSources);
            getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_wallets_and_savers));
        }
        // This is committed before the category check, so when a category is given,
        // setSelectedStatsType replaces the fragment that was just added. A recreated activity
        // (after a rotation) gets its fragments and back stack back, so only a first start adds one.
        if (savedInstanceState == null) transaction.commit();

        //**** получить CategoryID из Extras
        CategoryID = getIntent().getLongExtra(CATEGORY_ID, 0);
        CategoryType = getIntent().getIntExtra(CATEGORY_TYPE, 0);
        // A missing CATEGORY_ID reads as 0, and 0 means no category. CATEGORY_TYPE also defaults
        // to 0 when absent.
        if (!(CategoryID == 0)) {
            //**** выполнить переход сразу на фрагмент статистики по категории
            IS_OPEN_FROM_CATEGORIES_ACTIVITY = true;
            // Index 1 is the per-category operations fragment in setSelectedStatsType.
            if (savedInstanceState == null) setSelectedStatsType(1);
            else getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_operations));
        }

    }


    @Override
    public void onBackPressed() {
        // When opened for a category, Back finishes the activity instead of popping the entry
        // added by setSelectedStatsType, which would otherwise reveal the fragment added in
        // onCreate.
        if (IS_OPEN_FROM_CATEGORIES_ACTIVITY) {
            finish();
        } else {
            super.onBackPressed();
        }

    }
    //Выбран тип статистики
    @Override
    public void setSelectedStatsType(int access_type_index) {
        // Indexes are 0 for categories, 1 for operations by category, 2 for sources and 3 for
        // expenses and income. Any other value shows categories and keeps the current subtitle.
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        switch (access_type_index) {
            case 0:
                FragmentStatsCategory fragmentStatsCategory = new FragmentStatsCategory();
                fragmentTransaction.replace(R.id.activity_stats_FragmentsRoot, fragmentStatsCategory);
                getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_categories));
                break;

            case 1:
                //**** выбор фрагмента по категориям
                FragmentStatsOperations fragmentStatsOperations = new FragmentStatsOperations();
                //**** Доставка ID категории во фрагмент
                Bundle CategoryBundle = new Bundle();
                // The category id and type reach the fragment only through these argument keys, so
                // the receiving side must read the same strings.
                CategoryBundle.putLong("KEY_CATEGORY_FOR_STATS", CategoryID);
                CategoryBundle.putInt("KEY_CATEGORY_TYPE_FOR_STATS", CategoryType);
                fragmentStatsOperations.setArguments(CategoryBundle);
                fragmentTransaction.replace(R.id.activity_stats_FragmentsRoot, fragmentStatsOperations);
                getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_operations));
                break;

            case 2:
                FragmentStatsSources fragmentStatsSources = new FragmentStatsSources();
                fragmentTransaction.replace(R.id.activity_stats_FragmentsRoot, fragmentStatsSources);
                getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_wallets_and_savers));
                break;


            case 3:
                //**** выбор фрагмента по доходам-расходам
                FragmentStatsExpensesAndIncome fragmentStatsExpensesAndIncome = new FragmentStatsExpensesAndIncome();
                fragmentTransaction.replace(R.id.activity_stats_FragmentsRoot, fragmentStatsExpensesAndIncome);
                getSupportActionBar().setSubtitle(getString(R.string.fragment_stats_type_expenses_and_income));
                break;
            default:
                fragmentStatsCategory = new FragmentStatsCategory();
                fragmentTransaction.replace(R.id.activity_stats_FragmentsRoot, fragmentStatsCategory);
                break;
        }
        // Every selection gets a back-stack entry, so Back returns to the previously shown
        // fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

    }
}
