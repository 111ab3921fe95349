/*
 * Wraps a list of strings in a plain ArrayAdapter that shows each item through the given text view
 * resource.
 */
package ru.miterix.saver.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class SuggestionsAdapter extends ArrayAdapter<String> {

    public SuggestionsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
    }
}
