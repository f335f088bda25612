/*
 * Adapts a list of chord names to plain centred TextViews. The index in selectedItem decides which
 * one cell gets black text on the highlight background; every other cell is white text on the
 * default background.
 */
package com.lordavia.guitar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The chord names, one cell each, the selected one set apart by colour.
 */
public class ChordListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> names;
    /**
     * Starts at 0, so the first name is highlighted until setSelectedItem is called; a position
     * outside the list highlights no cell.
     */
    private int selectedItem = 0;

    public ChordListAdapter(Context context, ArrayList<String> names) {
        this.context = context;
        this.names = names;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        // notifyDataSetChanged makes the list rebind its visible cells, so the old and the new
        // highlight change together.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, so every property is set again below; otherwise it
        // would keep the colours of the row it showed last.
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        cell.setText(names.get(position));
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(18);
        // Padding is in raw pixels, while setTextSize(float) above takes its 18 in sp.
        cell.setPadding(0, 12, 0, 12);
        cell.setTextColor(position == selectedItem ? Color.BLACK : Color.WHITE);
        cell.setBackgroundColor(position == selectedItem ? Color.rgb(241, 135, 5) : Color.rgb(69, 90, 100));
        return cell;
    }
}
