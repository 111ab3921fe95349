/*
 * Runs a two-page search screen: page 0 is the filter form and page 1 the results list, with tabs
 * linked to the pager. Pressing the floating button turns the form into an SQL WHERE text and its
 * arguments, hands both to the results fragment, and scrolls to page 1. The button is shown on
 * page 0 and hidden on page 1. The adapter stores each page's fragment in the activity's fields
 * when it creates or reattaches it, and the button handler and both builders read the form through
 * those fields.
 */
package ru.miterix.saver;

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
import android.view.ViewGroup;

import java.util.Date;

import ru.miterix.saver.elements.Source;

public class SearchActivity extends AppCompatActivity {

    /**
     * Supplies both pages; while doing so it also keeps the two fragment fields below current.
     */
    MyPagerAdapter MPA;
    ViewPager pager;

    /**
     * Null until the pager has created or restored page 0; the filter form that both builders read
     * from.
     */
    Fragment_SearchClause fragment_searchClause;
    Fragment_SearchResults fragment_searchResults;

    Toolbar toolbar;

    public Toolbar getToolbar(){return toolbar;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_coordinator);

        toolbar = (Toolbar) this.findViewById(R.id.activity_search_toolbar);
        setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(getString(R.string.activity_search_action_bar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.pager = (ViewPager)findViewById(R.id.activity_search_container);
        this.MPA = new MyPagerAdapter(this.getSupportFragmentManager());
        this.pager.setAdapter(MPA);
        // Opens on the filter form.
        this.pager.setCurrentItem(0);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_search_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clause and the arguments are built from the same form state at click time,
                // so a '?' appears only when arguments are also passed; with an empty name field
                // the results fragment gets null arguments.
                fragment_searchResults.search(buildSearchClause(), getSelectionArg());
                SearchActivity.this.pager.setCurrentItem(1, true);
            }
        });

        ViewPager.OnPageChangeListener onPGL = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only 0 and 1 can arrive, because getCount is 2.
                switch(position){
                    case 0:{
                        fab.show();
                        break;
                    }
                    case 1:{
                        fab.hide();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        this.pager.setOnPageChangeListener(onPGL);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_search_tabs);
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Returns one wildcard-wrapped copy of the name text for each of the two '?' that
     * buildSearchClause adds for the name filter; e.g. "tea" gives {"%tea%", "%tea%"}. Returns
     * null when the field is empty, which is exactly when the clause has no placeholders.
     */
    private String[] getSelectionArg(){
        String[] out = null;
        if(this.fragment_searchClause.ET_name.getText().toString().length()!=0){
            String ARG = "%" + this.fragment_searchClause.ET_name.getText().toString() + "%";
            out = new String[]{ARG, ARG};
        }
        return out;
    }

    /**
     * Joins the active filters in a fixed order (date, category, type, name, source, comment),
     * adding " AND " before a part only when something is already in the builder; with no active
     * filter the result is "". Example: a date range plus the comment checkbox gives "((date>=S)
     * AND (date<E)) AND (LENGTH(comment) <> 0)".
     */
    public String buildSearchClause(){

        StringBuilder clause = new StringBuilder();

        //DATE
        if(!this.fragment_searchClause.is_Any_Date()){
            Date start = this.fragment_searchClause.getStart();
            Date end = this.fragment_searchClause.getEnd();
            // Dates are compared as epoch milliseconds, with the start inclusive and the end
            // exclusive.
            long gstart = start.getTime();
            long gend = end.getTime();
            String DATE = "((date>="+gstart+") AND (date<"+gend+"))";
            clause.append(DATE);
        }
        //CATEGORY
        if(this.fragment_searchClause.RB_category_none.isChecked()){
            if(clause.toString().length()!=0)clause.append(" AND ");
            String CLAUSE = "((class=0) OR (class IS NULL))";
            clause.append(CLAUSE);
        }
        if(this.fragment_searchClause.RB_category_distinct.isChecked()){
            if(clause.toString().length()!=0)clause.append(" AND ");
            // Uses the spinner's selected item id, not its position, as the class value.
            String CLAUSE = "(class=" + this.fragment_searchClause.S_category.getSelectedItemId() + ")";
            clause.append(CLAUSE);
        }
        //TYPE
        if(!this.fragment_searchClause.CB_type.isChecked()){
            if(clause.toString().length()!=0)clause.append(" AND ");
            // Spinner positions map to stored category values out of order: positions 0 to 2 map
            // to the same values, while 3 maps to 6, 4 to 5, 5 to 3 and 6 to 4.
            switch (this.fragment_searchClause.S_type.getSelectedItemPosition()){
                case 0:{
                    clause.append("(category=0)");
                    break;
                }
                case 1:{
                    clause.append("(category=1)");
                    break;
                }
                case 2:{
                    clause.append("(category=2)");
                    break;
                }
                case 3:{
                    clause.append("(category=6)");
                    break;
                }
                case 4:{
                    clause.append("(category=5)");
                    break;
                }
                case 5:{
                    clause.append("(category=3)");
                    break;
                }
                case 6:{
                    clause.append("(category=4)");
                    break;
                }
            }
        }
        //NAME
        if(this.fragment_searchClause.ET_name.getText().length()!=0){
            if(clause.toString().length()!=0)clause.append(" AND ");
            String CLAUSE = "((name LIKE ?) OR (comment LIKE ?))";
            clause.append(CLAUSE);

        }
        //SOURCE
        if(this.fragment_searchClause.RB_distinct_source.isChecked()){
            if(clause.toString().length()!=0)clause.append(" AND ");
            // The selected spinner item is cast to Source; a row matches if that source is on
            // either side.
            long ID = ((Source)this.fragment_searchClause.S_source.getSelectedItem()).getID();
            String CLAUSE = "((from_source=" + ID + ") OR (to_source=" + ID + "))";
            clause.append(CLAUSE);
        }
        //COMMENT
        if(this.fragment_searchClause.CB_comment.isChecked()){
            if(clause.toString().length()!=0)clause.append(" AND ");
            // A NULL comment makes LENGTH return NULL, so such rows are excluded along with empty
            // comments.
            String CLAUSE = "(LENGTH(comment) <> 0)";
            clause.append(CLAUSE);
        }
        return clause.toString();
    }


    /**
     * Provides both pages; FragmentStatePagerAdapter saves and restores page fragments across
     * recreation.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch(pos){
                case 0:{
                    fragment_searchClause = new Fragment_SearchClause();
                    return fragment_searchClause;
                }
                case 1:{
                    fragment_searchResults = new Fragment_SearchResults();
                    return fragment_searchResults;
                }
                default:{
                    fragment_searchClause = new Fragment_SearchClause();
                    return fragment_searchClause;
                }
            }
        }

        // Fragments restored after the activity is recreated (e.g. on rotation) come back through
        // here without getItem, so the fields are taken from what is returned.
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            Object fragment = super.instantiateItem(container, pos);
            if (fragment instanceof Fragment_SearchClause) fragment_searchClause = (Fragment_SearchClause) fragment;
            if (fragment instanceof Fragment_SearchResults) fragment_searchResults = (Fragment_SearchResults) fragment;
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes the pager treat every page as changed whenever the
            // adapter's data set is marked changed.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles become the tab labels through setupWithViewPager.
            switch(position){
                case 0:{
                    return getString(R.string.activity_search_subtitle_clause);
                }
                case 1:{
                    return getString(R.string.activity_search_subtitle_results);
                }
                default:{
                    return null;
                }
            }
        }

    }

}
