package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.AppConstants;
import com.common.FanPage;
import com.model.CircleTransform;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The top pages grid. It shows the list it was given and filters it in place, so the caller's
 * positions stay those of the grid.
 */
public class PageAdapter extends ItemAdapter<FanPage> {
    private final Context context;
    private final ArrayList<FanPage> all;

    public PageAdapter(Context context, ArrayList<FanPage> pages) {
        super(pages);
        this.context = context;
        this.all = new ArrayList<>(pages);
    }

    /**
     * An empty category is every category; the query matches the name, in any case.
     */
    public void filter(String category, String query) {
        String text = query.toLowerCase(Locale.getDefault());
        items.clear();
        for (FanPage page : all) {
            if ((category.isEmpty() || category.equals(page.category))
                    && page.name.toLowerCase(Locale.getDefault()).contains(text)) {
                items.add(page);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_page, parent, false);
        }
        FanPage page = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(page.name);
        Picasso.with(context).load(String.format(AppConstants.AVATAR_URL_FORMAT, page.getPath()))
                .placeholder(R.drawable.ic_default_avatar).transform(new CircleTransform())
                .into((ImageView) view.findViewById(R.id.avatar));
        return view;
    }
}
