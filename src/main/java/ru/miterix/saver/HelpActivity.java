/*
 * Shows a two-page help screen in a ViewPager with tabs: a contents page at position 0 and a
 * details page at position 1. When a contents button is tapped, onButtonClick stores the chosen
 * section code in SECTION, tells the adapter its pages changed and switches to the details page.
 * The page-change listener then reads SECTION to set the toolbar subtitle. SECTION is the only
 * state shared by the click handler, the listener and the public getter, so it must be set before
 * the page switch.
 */
package ru.miterix.saver;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class HelpActivity extends AppCompatActivity
{
    /**
     * Section codes 1 to 9 are stored in SECTION by onButtonClick and matched in onPageSelected; 0
     * means no section has been chosen yet.
     */
    public static final int SECTION_WALLETS = 1;
    public static final int SECTION_PLANNING = 2;
    public static final int SECTION_OPERATIONS = 3;
    public static final int SECTION_SAVING = 4;
    public static final int SECTION_SAVERS = 5;
    public static final int SECTION_SAVERS_AND_PLANNING = 6;
    public static final int SECTION_HOW_TO_START = 7;
    public static final int SECTION_CHANGING_PERIOD = 8;
    public static final int SECTION_PLANNED_MOVE_TO_INACTIVE_WALLET = 9;

    /**
     * Starts at 0 and changes only through setSECTION. onCreate does not restore it from
     * savedInstanceState, so it is 0 again after the activity is recreated.
     */
    int SECTION;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    Toolbar toolbar;

    /**
     * Public so code outside this class can read which section was last chosen.
     */
    public int getSECTION() { return SECTION; }
    void setSECTION(int newSECTION) { this.SECTION = newSECTION; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        toolbar = (Toolbar) findViewById(R.id.activity_help_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_help));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.activity_help_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Opens on the contents page; the subtitle stays unset until a page change fires the
        // listener.
        mViewPager.setCurrentItem(0);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.activity_help_tabs);
        // The tabs take their labels from getPageTitle and stay in step with the pager in both
        // directions.
        tabLayout.setupWithViewPager(mViewPager);

        // The listener fires only when the selected page actually changes, so switching to the
        // page already shown does not refresh the subtitle.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position)
            {
                // Page 0 clears the subtitle. The details page takes its subtitle from SECTION.
                // A value outside 1..9 (including the initial 0) leaves the subtitle unchanged.
                if      (position==0) { toolbar.setSubtitle(""); }
                else
                {
                    switch (SECTION)
                    {
                        case SECTION_WALLETS: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_wallets_title));                    break; }
                        case SECTION_PLANNING: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_planning_title));                   break; }
                        case SECTION_OPERATIONS: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_operations_title));                 break; }
                        case SECTION_SAVING: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_saving_title));                     break; }
                        case SECTION_SAVERS: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_savers_title));                     break; }
                        case SECTION_SAVERS_AND_PLANNING: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_savers_and_planning_title));        break; }
                        case SECTION_HOW_TO_START: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_how_to_start_title));               break; }
                        case SECTION_CHANGING_PERIOD: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_changing_period_title));            break; }
                        case SECTION_PLANNED_MOVE_TO_INACTIVE_WALLET: { toolbar.setSubtitle(getString(R.string.fragment_help_TextView_planned_move_to_inactive_wallet_title));        break; }
                        default:  break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * Supplies exactly two pages: contents at 0 and details at 1. Both getItem and getPageTitle
     * return null for any other position, but getCount keeps the pager from asking for one.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            switch (position)
            {
                case 0: { fragment = new FragmentHelpContent(); break; }
                case 1: { fragment = new FragmentHelpDetails(); break; }
            }
            return fragment;
        }

        @Override
        public int getCount() { return 2; }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged treat every page as removed.
         * FragmentPagerAdapter then re-attaches the fragment it finds by tag, which rebuilds that
         * page's view instead of calling getItem again.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title = null;
            switch (position)
            {
                case 0: { title = getString(R.string.activity_help_page_title_content);   break; }
                case 1: { title = getString(R.string.activity_help_page_title_details);   break; }
            }
            return title;
        }
    }

    /**
     * Its single View parameter is the signature a layout onClick attribute needs. An id that is
     * not listed leaves SECTION unchanged but still refreshes the pages and switches to the
     * details page.
     */
    public void onButtonClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fragment_help_button_details_wallets:                  { setSECTION(SECTION_WALLETS); break; }
            case R.id.fragment_help_button_details_planning:                 { setSECTION(SECTION_PLANNING); break; }
            case R.id.fragment_help_button_details_operations:               { setSECTION(SECTION_OPERATIONS); break; }
            case R.id.fragment_help_button_details_saving:                   { setSECTION(SECTION_SAVING); break; }
            case R.id.fragment_help_button_details_savers:                   { setSECTION(SECTION_SAVERS); break; }
            case R.id.fragment_help_button_details_savers_and_planning:      { setSECTION(SECTION_SAVERS_AND_PLANNING); break; }
            case R.id.fragment_help_button_details_how_to_start:             { setSECTION(SECTION_HOW_TO_START); break; }
            case R.id.fragment_help_button_details_changing_period:          { setSECTION(SECTION_CHANGING_PERIOD); break; }
            case R.id.fragment_help_button_details_planned_move_to_inactive_wallet:    { setSECTION(SECTION_PLANNED_MOVE_TO_INACTIVE_WALLET); break; }
        }

        // Refresh first so the details page is rebuilt, then switch to it. Because SECTION was
        // already set, onPageSelected reads the new value when coming from page 0.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(1);
    }
}
