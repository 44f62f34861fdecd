package com.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list; each subclass draws its rows.
 */
abstract class ItemAdapter<T> extends BaseAdapter {
    final List<T> items;

    ItemAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
