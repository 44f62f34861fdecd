package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.AppController;
import com.model.Bookmark;
import com.plus.fb.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The history (newest first) or the bookmarks, filtered by the search text; in trash mode each
 * row can be deleted.
 */
public class HistoryAdapter extends ItemAdapter<Bookmark> {
    private final Context context;
    private final boolean isHistory;
    private String query = "";
    private boolean trashMode;

    public HistoryAdapter(Context context, boolean isHistory) {
        super(new ArrayList<Bookmark>());
        this.context = context;
        this.isHistory = isHistory;
        filter("");
    }

    public void filter(String text) {
        query = text.toLowerCase(Locale.getDefault());
        items.clear();
        for (Bookmark bookmark : AppController.getInstance().getBookmarks(isHistory)) {
            if ((bookmark.title + " " + bookmark.url).toLowerCase(Locale.getDefault()).contains(query)) {
                items.add(bookmark);
            }
        }
        notifyDataSetChanged();
    }

    public Bookmark getBookmark(int position) {
        return getItem(position);
    }

    public void setTrashMode(boolean trashMode) {
        this.trashMode = trashMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        }
        final Bookmark bookmark = getBookmark(position);
        ((TextView) view.findViewById(R.id.title)).setText(bookmark.title);
        ((TextView) view.findViewById(R.id.url)).setText(bookmark.url);
        View delete = view.findViewById(R.id.delete);
        delete.setVisibility(trashMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().getBookmarks(isHistory).remove(bookmark);
                AppController.getInstance().saveBookmarks(isHistory);
                filter(query);
            }
        });
        return view;
    }
}
