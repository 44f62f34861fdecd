/*
 * Robolectric tests that drive MainActivity through its drawer and then run the screens it starts.
 * Pages are fed in through the main WebView, and the intent MainActivity starts is taken from its
 * shadow. The started screen is built from that intent, and where it reports back, its result is
 * handed to MainActivity by hand. Each test starts its own MainActivity through the helpers from
 * MainActivityTest.
 */
package com.activity;

import static com.activity.MainActivityTest.select;
import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.app.TopPagesDialog;
import com.app.UserSettingsActivity;
import com.plus.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Loads the URL, then calls the WebView's chrome client directly with the title, because the
     * shadow WebView only records the URL and raises no page callbacks.
     */
    static void title(MainActivity main, String url, String title) {
        WebView web = main.mainWebView;
        web.loadUrl(url);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
    }

    /**
     * Picks an item of the drawer's "More" menu and returns the screen it starts.
     */
    static Intent more(MainActivity main, int item) {
        select(main, R.id.nav_more);
        // Index into the More dialog's list, as the tests below use it: 0 opens history, 1 opens
        // bookmarks, 2 bookmarks the loaded page and 3 opens settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Pops the next intent MainActivity started, or null when the chosen item started none.
        return shadowOf(main).getNextStartedActivity();
    }

    static ListView list(Intent intent) {
        // Builds a fresh HistoryActivity, so its count reflects what was stored rather than an
        // earlier adapter.
        return (ListView) Robolectric.buildActivity(HistoryActivity.class, intent).setup().get().findViewById(R.id.listview);
    }

    @Test
    public void titledPagesAreListedFilteredAndReturned() {
        MainActivity main = start(null);
        title(main, "https://m.facebook.com/groups/", "Groups");
        title(main, "https://m.facebook.com/events/", "Events");
        Intent history = more(main, 0);
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        ((SearchView) screen.findViewById(R.id.search)).setQuery("group", false);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The shadow does not deliver results on its own; passing the history intent with the
        // screen's result code and data lets MainActivity load the picked URL.
        shadowOf(main).receiveResult(history, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("https://m.facebook.com/groups/", main.mainWebView.getUrl());
    }

    @Test
    public void bookmarkedPageIsListedAndDeletedInTrashMode() {
        MainActivity main = start(null);
        main.mainWebView.loadUrl("https://m.facebook.com/saved/");
        more(main, 2);
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, more(main, 1)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals("https://m.facebook.com/saved/", screen.adapter.getBookmark(0).url);
        // Trash mode is switched on first, and the row is then built through getView to reach its
        // delete control.
        screen.findViewById(R.id.btn_trash).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        // A new bookmark screen shows zero rows, so the delete reached storage and not only the
        // adapter.
        assertEquals(0, list(more(main, 1)).getAdapter().getCount());
    }

    @Test
    public void topPagesAreFilteredAndATapNavigates() {
        MainActivity main = start(null);
        select(main, R.id.nav_top_pages);
        TopPagesDialog dialog = (TopPagesDialog) ShadowDialog.getLatestDialog();
        // Runs work posted to the main looper, so the dialog's posted setup has run before its
        // views are queried.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) dialog.findViewById(R.id.grid);
        ((LinearLayout) dialog.findViewById(R.id.cover_slide)).getChildAt(4).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.input)).setText("MESSI");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("https://mobile.facebook.com/leomessi", main.mainWebView.getUrl());
    }

    @Test
    public void settingsScreenShowsItsPreferencesAndItsArrowCloses() {
        Intent settings = more(start(null), 3);
        assertEquals(UserSettingsActivity.class.getName(), settings.getComponent().getClassName());
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class, settings).setup().get();
        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Clicks each ImageButton in the toolbar, which is how Toolbar shows its navigation arrow,
        // then expects the screen to be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
