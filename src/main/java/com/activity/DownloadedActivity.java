/*
 * Shows downloaded photos and videos in two grids switched by tabs, and opens an item either in an
 * external viewer or inside the app, based on a saved checkbox. openPhoto and openMedia read the
 * checkbox on every call, so a change takes effect at once.
 */
package com.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.adapter.MediaAdapter;
import com.model.MediaItem;
import com.util.AppUtils;
import com.plus.fb.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadedActivity extends BaseActivity implements View.OnClickListener{
    GridView photoGrid;
    GridView videoGrid;
    TextView selectedTab;

    CheckBox externalCheckBox;
    String externalKey = "external";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        setContentView(R.layout.downloaded_activity);
        photoGrid = findViewById(R.id.photo_grid);
        videoGrid = findViewById(R.id.video_grid);

        // The photo tab is treated as the selected tab at start.
        selectedTab = findViewById(R.id.photo_tab);
        photoGrid.setAdapter(new MediaAdapter(this, false));
        videoGrid.setAdapter(new MediaAdapter(this, true));

        externalCheckBox = findViewById(R.id.external);
        // With no stored value, items open inside the app; each toggle is saved at once.
        externalCheckBox.setChecked(AppUtils.getBoolean(this, externalKey, false));

        externalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppUtils.putBoolean(DownloadedActivity.this, externalKey, isChecked);

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clicking the selected tab does nothing; otherwise the old tab gets the dark color, the
        // clicked one turns transparent, and any id other than photo_tab shows the video grid.
        if (view == selectedTab) {
            return;
        }
        selectedTab.setBackgroundColor(Color.parseColor("#2f3739"));
        view.setBackgroundColor(Color.TRANSPARENT);
        selectedTab = (TextView) view;
        if (view.getId() == R.id.photo_tab) {
            photoGrid.setVisibility(View.VISIBLE);
            videoGrid.setVisibility(View.GONE);
        } else {
            photoGrid.setVisibility(View.GONE);
            videoGrid.setVisibility(View.VISIBLE);
        }

    }

    private void openFile(String filePath) {
        openVideo(filePath);

    }

    public void openPhoto(ArrayList<String> photos, int position) {
        // External mode opens only the tapped photo; in-app mode sends the whole list as JSON with
        // the start position, so the pager can move through every photo.
        if (externalCheckBox.isChecked()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(photos.get(position))), "image/*");
            startActivity(intent);
            return;
        }

        // Each path becomes a non-video MediaItem whose resizedPath is the file itself.
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for(int i=0; i<photos.size(); i++) {
            MediaItem item = new MediaItem();
            item.isVideo = false;
            item.resizedPath = photos.get(i);
            mediaItems.add(item);


        }

        Intent intent = new Intent(context, ViewPagerActivity.class);
        intent.putExtra("data", AppUtils.toJson(mediaItems));
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    public void openMedia(String path, boolean isVideo) {
        // External mode picks the MIME type from isVideo; in-app mode goes through openFile.
        if (externalCheckBox.isChecked()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), isVideo ? "video/*" : "image/*");
            startActivity(intent);
            return;
        }
        openFile(path);

    }


    public void onBack(View view) {
        finish();
    }

}
