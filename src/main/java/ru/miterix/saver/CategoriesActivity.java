/*
 * Shows expense and income categories on two pager tabs and lets the user add a category through a
 * dialog. onCreate opens one writable database held in DB for the life of the activity, and
 * onDestroy closes it. The floating button builds the dialog, whose save button inserts a row into
 * CLASSES with a category code taken from the current tab. After the insert, notifyDataSetChanged
 * together with POSITION_NONE makes the adapter rebuild both pages.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.miterix.saver.database.SaverDBHelper;
import ru.miterix.saver.fragments.categories.Fragment_CategoriesExpenses;
import ru.miterix.saver.fragments.categories.Fragment_CategoriesIncome;

public class CategoriesActivity extends AppCompatActivity
{
    //  Toolbar
    Toolbar toolbar;
    public Toolbar getToolbar(){
        return toolbar;
    }
    // Вспомогательный класс
    Helper helper;
    // База данных
    SaverDBHelper DBHelper;
    /**
     * Opened once in onCreate and shared by every save in newCategoryDialog; it stays open until
     * onDestroy closes the helper.
     */
    SQLiteDatabase DB;  // Сама БД

    ViewPager pager;    // Pager
    MyPagerAdapter MPA; // Адаптер Pager-a

    @Override
    protected void onCreate(Bundle first){
        super.onCreate(first);
        setContentView(R.layout.activity_categories_coordinator);

        // Подключение helper-а
        helper = new Helper(this);
        // подключение БД
        DBHelper = new SaverDBHelper(this);
        DB = DBHelper.getWritableDatabase();
        // toolbar
        toolbar = (Toolbar) findViewById(R.id.activity_categories_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_categories_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // pager
        pager = (ViewPager) findViewById(R.id.activity_categories_container);
        MPA = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(MPA);
        pager.setCurrentItem(0);

        // fab
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.activity_categories_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each click, so its title matches the tab shown at that
                // moment.
                newCategoryDialog().show();
            }
        });

        ViewPager.OnPageChangeListener onPGL = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Neither position triggers anything; the dialog reads the tab itself through
                // pager.getCurrentItem.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.setOnPageChangeListener(onPGL);

        // tabs
        TabLayout tabLayout = (TabLayout)findViewById(R.id.activity_categories_tabs);
        // The adapter is attached above, before this call, so the tabs take their labels from its
        // getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // SQLiteOpenHelper.close closes the database handed out in onCreate, so DB must not be
        // used after this.
        DBHelper.close();
    }

    class MyPagerAdapter extends FragmentStatePagerAdapter
    {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Each call returns a fresh fragment: position 0 is expenses and 1 is income. getCount
            // keeps the pager to these two positions, so the null fallback is not reached through
            // it.
            Fragment f = null;
            switch (pos) {
                case 0:
                    f = new Fragment_CategoriesExpenses();
                    break;
                case 1:
                    f = new Fragment_CategoriesIncome();
                    break;
            }
            return f;
        }

        @Override
        public int getItemPosition(Object object){
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate both
            // fragments, so both tabs are rebuilt after a save.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s = null;
            switch (position) {
                case 0:
                    s = getString(R.string.activity_categories_title_expenses);
                    break;
                case 1:
                    s = getString(R.string.activity_categories_title_income);
                    break;
            }
            return s;
        }
    }

    // Диалоговый метод для создания новой категории
    public Dialog newCategoryDialog(){
        //
        // Инициализация и подготовка диалога
        //
        final Dialog D_newCategory = new Dialog(this,R.style.dialog);
        D_newCategory.setContentView(R.layout.dialog_new_category);
        final EditText ET_name = (EditText) D_newCategory.findViewById(R.id.dialog_new_category_EditText_name);
        TextView TV_title = (TextView) D_newCategory.findViewById(R.id.dialog_new_category_title);
        // Position 0 is expenses and 1 is income, the same order as the adapter; on save the same
        // positions map to category codes 0 and 1.
        if (pager.getCurrentItem() == 0) TV_title.setText(getString(R.string.dialog_new_category_expenses_title));
        if (pager.getCurrentItem() == 1) TV_title.setText(getString(R.string.dialog_new_category_income_title));
        D_newCategory.setCancelable(true);

        //
        // Кнопка "Сохранить"
        //
        Button Button_save = (Button) D_newCategory.findViewById(R.id.dialog_new_category_button_save);
        Button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Если пользователь не указал имя категории - то выдаем тост.
                // При этом диалог не закрывается.
                if (ET_name.getText().length() == 0){
                    Toast MSG = Toast.makeText(getApplicationContext(),
                            getString(R.string.dialog_new_category_Toast_noName),
                            Toast.LENGTH_LONG);
                    MSG.show();
                } else {
                    // Пишем это в БД
                    ContentValues CV = new ContentValues();
                    // Категория - это зависит от выбора поля в tab-лэйауте
                    if (pager.getCurrentItem() == 0)
                            CV.put("category", 0);
                    // The tab is read again at save time, so the stored code follows the tab shown
                    // when save is clicked.
                    if (pager.getCurrentItem() == 1)
                            CV.put("category", 1);
                    // Указываем имя
                    CV.put("name",ET_name.getText().toString());
                    // Заляпываем в БД
                    DB.insert("CLASSES",null,CV);
                    // Нужно сказать адаптеру о том, что у нас что-то изменилось
                    MPA.notifyDataSetChanged();
                    // Закрываем диалог
                    D_newCategory.cancel();
                }
            }
        });

        // Returned without being shown; the floating button's listener calls show on it.
        return D_newCategory;
    }
}
