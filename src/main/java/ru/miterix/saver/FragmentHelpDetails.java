/*
 * Fragment that shows the help text for the section chosen in its host activity. It reads the
 * section number from the activity each time its view is built, so the activity must already hold
 * the chosen section. Known sections fill the single TextView with a string resource; any other
 * value swaps in a separate empty layout.
 */
package ru.miterix.saver;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentHelpDetails extends Fragment {

    View fragment;
    private Animator mCurrentAnimator;

    // The system "short" animation time duration, in milliseconds. This
    // duration is ideal for subtle animations or animations that occur
    // very frequently.
    private int mShortAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // The cast requires the fragment to be hosted by a HelpActivity; any other host throws
        // ClassCastException here.
        int SECTION = ((HelpActivity) getActivity()).getSECTION();
        fragment = inflater.inflate(R.layout.fragment_help_details,container,false);
        // Looked up in the first inflated layout; the default branch below replaces fragment, and
        // this view is then discarded along with it.
        final TextView text = (TextView) fragment.findViewById(R.id.fragment_help_details_TextView);
        switch (SECTION){
            case HelpActivity.SECTION_WALLETS:{
                // getText keeps any styling in the string resource, which getString would strip.
                text.setText(getText(R.string.fragment_help_details_wallets));
                break;
            }
            case HelpActivity.SECTION_PLANNING:{
                text.setText(getText(R.string.fragment_help_details_planning));
                break;
            }
            case HelpActivity.SECTION_OPERATIONS:{
                text.setText(getText(R.string.fragment_help_details_operations));
                break;
            }
            case HelpActivity.SECTION_SAVING:{
                text.setText(getText(R.string.fragment_help_details_saving));
                break;
            }
            case HelpActivity.SECTION_SAVERS:{
                text.setText(getText(R.string.fragment_help_details_savers));
                break;
            }
            case HelpActivity.SECTION_SAVERS_AND_PLANNING:{
                text.setText(getText(R.string.fragment_help_details_savers_and_planning));
                break;
            }
            case HelpActivity.SECTION_HOW_TO_START:{
                text.setText(getText(R.string.fragment_help_details_how_to_start));
                break;
            }
            case HelpActivity.SECTION_CHANGING_PERIOD:{
                text.setText(getText(R.string.fragment_help_details_changing_period));
                break;
            }
            case HelpActivity.SECTION_PLANNED_MOVE_TO_INACTIVE_WALLET:{
                text.setText(getText(R.string.fragment_help_details_planned_move_to_inactive_wallet));
                break;
            }
            default:{
                // An unknown section gets a layout with no text, and the view already holding text
                // is dropped.
                fragment = inflater.inflate(R.layout.fragment_help_details_empty,container,false);
            }
        }

        return fragment;
    }

}
