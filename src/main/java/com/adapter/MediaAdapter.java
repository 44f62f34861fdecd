package com.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.activity.DownloadedActivity;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;
import com.util.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The downloaded photos or videos, newest first; a tap opens one.
 */
public class MediaAdapter extends BaseAdapter {
    private final DownloadedActivity activity;
    private final boolean isVideo;
    private final ArrayList<String> paths = new ArrayList<>();

    public MediaAdapter(DownloadedActivity activity, boolean isVideo) {
        this.activity = activity;
        this.isVideo = isVideo;
        File[] files = CryptoUtils.getFolder().listFiles();
        if (files != null) {
            Arrays.sort(files, new java.util.Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (isVideo ? name.endsWith(".mp4") : name.matches(".*\\.(jpe?g|png|gif|webp)")) {
                    paths.add(file.getPath());
                }
            }
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ImageView image = (ImageView) (view != null ? view
                : LayoutInflater.from(activity).inflate(R.layout.item_media, parent, false));
        if (isVideo) {
            image.setImageResource(R.drawable.play);
            image.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            Picasso.with(activity).load(new File(paths.get(position))).fit().centerCrop().into(image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideo) {
                    activity.openMedia(paths.get(position), true);
                } else {
                    activity.openPhoto(paths, position);
                }
            }
        });
        return image;
    }
}
