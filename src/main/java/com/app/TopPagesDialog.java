/*
 * Shows a grid of fan pages parsed from the JSON stored under "page_data", with a strip of
 * category tabs and a search box. The constructor builds the tabs and starts loadPages. A tab
 * click or a text change then calls the adapter's filter with the selected category key and the
 * query. Tapping a page asks AppController to open it on the mobile site and closes the dialog.
 */
package com.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapter.PageAdapter;
import com.common.FanPage;
import com.util.AppUtils;
import com.plus.fb.R;

import java.util.ArrayList;

public class TopPagesDialog extends Dialog implements TextWatcher, View.OnClickListener {

    AppController appController;
    // main views

    TextView selectedTab;

    LinearLayout categoryLayout;
    GridView gridView;
    EditText searchInput;
    // local data
    ArrayList<FanPage> pages = new ArrayList<>();
    /**
     * Parallel to categoryLabels, twelve entries each, matched by index. The leading comma makes
     * the first key the empty string, paired with "All".
     */
    String[] categoryKeys = ",top_users,brands,celebrities,athletes,sports-teams,politicians,movies,tv-shows,games,news,organizations".split(",");
    String[] categoryLabels = "All,Top Users,Brands,Celebrities,Athletes,Sports Teams,Politicians,Movies,TV-Shows,Games,News,Organizations".split(",");
    ProgressDialog progressDialog;
    PageAdapter adapter;

    /**
     * Index into categoryKeys of the highlighted tab, kept so that typed searches filter within
     * the current category.
     */
    int selectedIndex = 0;
    String query = "";

    public TopPagesDialog(Context context) {
        super(context, R.style.Dialog2);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.dialog_top_page);
        appController = AppController.getInstance();

        categoryLayout = findViewById(R.id.cover_slide);


        // Each tab's tag holds its index, which onClick reads back. Tab 0 starts highlighted and
        // becomes selectedTab, so that the first click has a tab to unmark.
        for (int i = 0; i < categoryLabels.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(categoryLabels[i]);
            tab.setTextSize(16F);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(20,0,20,0);
            tab.setOnClickListener(this);
            if (i == 0) {
                tab.setPadding(30,0,30,0);
                tab.setTextColor(Color.parseColor("#ffffff"));
                tab.setBackgroundColor(Color.parseColor("#243c6d"));
                selectedTab = tab;
            }
            tab.setTag(i);
            categoryLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }


        ((TextView) findViewById(R.id.title)).setText("Top Fan Pages");


        findViewById(R.id.avatar).setVisibility(View.GONE);

        gridView = findViewById(R.id.grid);
        searchInput = findViewById(R.id.input);
        searchInput.addTextChangedListener(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });


        loadPages();

    }

    /**
     * Reads and parses the stored JSON off the main thread, behind a progress dialog that cannot
     * be cancelled. The adapter and the item click handler are set afterward on the main thread,
     * so adapter stays unset until onPostExecute runs.
     */
    public void loadPages() {
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Loading ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                String json = AppUtils.getString(getContext(), "page_data", "");
                pages = (ArrayList<FanPage>) AppUtils.fromJson(json, FanPage[].class);
                return null;
            }

            @Override
            protected void onPostExecute(Void c) {
                progressDialog.dismiss();

                adapter = new PageAdapter(getContext(), pages);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The page's path is appended to the mobile site root, and the controller
                        // opens it before the dialog closes.
                        String link="https://mobile.facebook.com/"+pages.get(position).getPath();
                          AppController.getInstance().navigate(link);
                        dismiss();
                    }
                });
            }
        }.execute();

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filters with the whole current text and the selected tab's key, so a search stays within
        // the chosen category.
        query = s.toString();
        adapter.filter(categoryKeys[selectedIndex], query);
    }


    /**
     * Moves the highlight from the old tab to the tapped one, scrolls the grid to the top and
     * refilters the new category with no query.
     */
    public void onClick(View tab) {
        TextView tabSelected = (TextView) tab;
        selectedTab.setBackgroundColor(Color.TRANSPARENT);
        selectedTab.setTextColor(Color.WHITE);
        tabSelected.setTextColor(Color.WHITE);

        tabSelected.setBackgroundColor(Color.parseColor("#243c6d"));
        selectedTab = tabSelected;
        selectedIndex = (Integer) tab.getTag();
        gridView.smoothScrollToPosition(0);

        adapter.filter(categoryKeys[selectedIndex], "");
        // The watcher is detached while the box is cleared, so clearing it does not fire
        // afterTextChanged and filter a second time.
        searchInput.removeTextChangedListener(this);
        searchInput.setText("");
        searchInput.addTextChangedListener(this);

    }
}
