/*
 * Rows are still inflated and recycled by ArrayAdapter. Then getView and getDropDownView both pass
 * the row's text view, found by textViewResourceId, and the item at that position to the
 * subclass's presentItem.
 */
package com.belvomex.keyboard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * An ArrayAdapter that lets its subclass fill each row's text view, in the closed spinner and in
 * its drop-down alike.
 */
public abstract class CustomArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Id of the text view inside each row; the same id is given to ArrayAdapter's constructor.
     */
    private final int textViewResourceId;

    public CustomArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    protected abstract void presentItem(View cell, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super has already put the item's toString text in place, and presentItem runs
        // afterwards, so it can overwrite it.
        return present(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return present(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Searches the row by id on each call and returns the row unchanged.
     */
    private View present(View row, int position) {
        presentItem(row.findViewById(textViewResourceId), getItem(position));
        return row;
    }
}
