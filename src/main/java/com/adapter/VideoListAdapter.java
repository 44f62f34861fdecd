package com.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.activity.BaseActivity;
import com.plus.fb.R;

import java.util.ArrayList;

/**
 * The videos found in the pages: each can be played or downloaded.
 */
public class VideoListAdapter extends BaseAdapter {
    private final BaseActivity activity;
    private final ArrayList<String> urls;

    public VideoListAdapter(BaseActivity activity, ArrayList<String> urls) {
        this.activity = activity;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false);
        }
        final String url = urls.get(position);
        ((TextView) view.findViewById(R.id.title)).setText((position + 1) + ". " + url);
        view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openVideo(url);
            }
        });
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.downloadFile(url, true, null);
            }
        });
        return view;
    }
}
