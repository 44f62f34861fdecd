package com.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
public class MediaAdapter extends ItemAdapter<String> {
    private final DownloadedActivity activity;
    private final boolean isVideo;

    public MediaAdapter(DownloadedActivity activity, boolean isVideo) {
        super(new ArrayList<String>());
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
                if (isVideo ? name.endsWith(".mp4") : CryptoUtils.isPhotoName(name)) {
                    items.add(file.getPath());
                }
            }
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ImageView image = (ImageView) (view != null ? view
                : LayoutInflater.from(activity).inflate(R.layout.item_media, parent, false));
        if (isVideo) {
            image.setImageResource(R.drawable.play);
            image.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            Picasso.with(activity).load(new File(getItem(position))).fit().centerCrop().into(image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideo) {
                    activity.openMedia(getItem(position), true);
                } else {
                    activity.openPhoto((ArrayList<String>) items, position);
                }
            }
        });
        return image;
    }
}
