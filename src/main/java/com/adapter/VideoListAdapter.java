package com.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.BaseActivity;
import com.plus.fb.R;

import java.util.ArrayList;

/**
 * The videos found in the pages: each can be played or downloaded. The list keeps the videos it
 * opened with, as the pages add more from the WebView's request thread.
 */
public class VideoListAdapter extends ItemAdapter<String> {
    private final BaseActivity activity;

    public VideoListAdapter(BaseActivity activity, ArrayList<String> urls) {
        super(new ArrayList<>(urls));
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false);
        }
        final String url = getItem(position);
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
