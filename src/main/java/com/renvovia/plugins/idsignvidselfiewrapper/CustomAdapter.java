/*
 * List adapter that shows one plain text row for each entry of a names array, greying the rows
 * whose entry in the parallel dones array is true; dones must be at least as long as names.
 */
package com.renvovia.plugins.idsignvidselfiewrapper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CustomAdapter extends BaseAdapter {
    private String[] Names;
    private boolean[] Dones;
    private Activity Context;

    public CustomAdapter(Activity context, String[] names, boolean[] dones) {
        Names = names;
        Dones = dones;
        Context = context;
    }

    @Override
    public int getCount() {
        return Names.length;
    }

    @Override
    public Object getItem(int position) {
        return Names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so rows that are
        // not done keep the default text colour.
        View row = Context.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textview = (TextView) row.findViewById(android.R.id.text1);
        textview.setText(Names[position]);

        if(Dones[position]) {
            textview.setTextColor(Color.argb(255, 128, 128, 128));
        }

        return row;
    }
}
