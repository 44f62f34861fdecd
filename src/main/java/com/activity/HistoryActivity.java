/*
 * Lists either history or bookmarks, chosen by whether the starting intent has an is_history
 * extra, and returns the tapped entry's URL to the caller as the activity result. The search box
 * filters the adapter on every keystroke, and the trash button toggles a delete mode shown both by
 * the button icon and by the adapter.
 */
package com.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.adapter.HistoryAdapter;
import com.model.Bookmark;
import com.plus.fb.R;

public class HistoryActivity extends BaseActivity implements View.OnClickListener{

    ListView listView;
    ImageButton backButton;
    ImageButton trashButton;
    TextView titleView;
    SearchView searchView;

    HistoryAdapter adapter;
    boolean trashMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        titleView = findViewById(R.id.title);
        searchView = findViewById(R.id.search);

        trashButton = findViewById(R.id.btn_trash);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        trashButton.setOnClickListener(this);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on each change, not on submit; adapter is set later in onCreate, before
                // any query can arrive.
                adapter.filter(newText);

                return false;
            }
        });

        // Only the presence of the key counts, not its value, so an is_history extra set to false
        // still opens history.
        boolean history = getIntent().hasExtra("is_history");
        if (history) {
            titleView.setText("History");
        } else {
            titleView.setText("Bookmarks");

        }
        adapter = new HistoryAdapter(this, history);

        listView = findViewById(R.id.listview);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bookmark bookmark  = adapter.getBookmark(position);
                Intent intent = new Intent();
                intent.putExtra("url", bookmark.url);
                // The caller gets the URL in the url extra with RESULT_OK; backing out finishes
                // with no result set.
                HistoryActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }

        });
    }



    @Override
    public void onClick(View view) {
        // The two ids are tested separately rather than with else-if, and a view that matches
        // neither is ignored.
        if (view.getId() == R.id.back) {
            finish();
        }
        if (view.getId() == R.id.btn_trash) {
            // Each press flips the mode, and the icon and the adapter are updated together so they
            // stay in step.
            trashMode = !trashMode;
            if (trashMode) {
                trashButton.setImageResource(R.drawable.ic_trash_active);
            } else {
                trashButton.setImageResource(R.drawable.ic_trash);
            }
            adapter.setTrashMode(trashMode);
        }
    }

}
