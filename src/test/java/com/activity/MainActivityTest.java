/*
 * Robolectric tests of the main screen, driven through the navigation drawer, the back key and
 * dialogs, checked against the main web view, its settings, toasts and the settings object. Every
 * test gets its activity from start. Several tests call start twice, so whatever the first
 * instance persists is what the second instance reads. lastScript reads the last script the shadow
 * recorded on the main web view, which tests use to confirm that a page action was sent.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;

import com.app.AppConstants;
import com.plus.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A null intent gives a plain launch, and an intent carrying a view URI acts as an incoming
     * link. After setup, the main looper clock is advanced two seconds so that delayed work has
     * run before any assertion, such as the splash dialog that
     * launchLoadsTheStartPageBehindTheSplash expects to be hidden.
     */
    public static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * performIdentifierAction runs the activity's menu handling exactly as a tap on that drawer
     * item would. Toggle items flip on every call, which is how NotificationTest switches
     * notifications on and then off again.
     */
    public static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    public static String lastScript(MainActivity activity) {
        return shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchLoadsTheStartPageBehindTheSplash() {
        MainActivity activity = start(null);
        assertEquals(AppConstants.URL_HOME, activity.mainWebView.getUrl());
        assertFalse(activity.logoDialog.isShowing());
    }

    @Test
    public void siteLinkIsRoutedHereAndOpensOnTheMobileSite() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/42"));
        // Resolving the link through the package manager checks that the manifest's intent filter
        // sends the site link to MainActivity.
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), screen);
        assertEquals("https://m.facebook.com/groups/42", start(link).mainWebView.getUrl());
    }

    @Test
    public void drawerPageActionIsHandedToTheBridge() {
        MainActivity activity = start(null);
        select(activity, R.id.nav_messages);
        assertEquals("messages", activity.webBridge.getParameter(AppConstants.KEY_ACTION));
        // A drawer page action is stored under KEY_ACTION and then started by a script ending in
        // run(1);.
        assertTrue(lastScript(activity).endsWith("run(1);"));
    }

    @Test
    public void darkSwitchIsKeptAcrossARestart() {
        // The first instance is dropped right away, so the dark flag and the nav background colour
        // can only come from state it persisted.
        select(start(null), R.id.enable_dark);
        MainActivity restarted = start(null);
        assertTrue(restarted.settings.isDark());
        int navColor = ((ColorDrawable) restarted.findViewById(R.id.nav_view).getBackground()).getColor();
        assertEquals(restarted.getResources().getColor(R.color.color_listview_dark), navColor);
    }

    @Test
    public void fontLevelIsAppliedToTheWebViewAndKept() {
        MainActivity activity = start(null);
        select(activity, R.id.nav_font);
        // Item 3 of the font dialog is expected to map to a text zoom of 120. The second start
        // shows that the level is read back on launch.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(120, activity.mainWebView.getSettings().getTextZoom());
        assertEquals(120, start(null).mainWebView.getSettings().getTextZoom());
    }

    @Test
    public void backClosesTheDrawerThenAsksToExit() {
        MainActivity activity = start(null);
        // Passing false for animation makes the drawer state change at once, so the back press
        // sees it open.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // While the drawer is open, back only closes it, so no exit dialog exists yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proPurchaseEndsUnpaidAndProStaysOffered() {
        MainActivity activity = start(null);
        // Selecting advanced is what leaves nav_pro visible in the drawer menu.
        select(activity, R.id.advanced);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_pro).isVisible());
        select(activity, R.id.nav_pro);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // In the test environment the purchase flow ends unpaid, so a toast is shown and isPro
        // stays false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.settings.isPro());
    }
}
