/*
 * Drives the main screen and the lock screen under Robolectric to check account switching,
 * passcodes and account removal. Helpers report an account as the page would, by setting its
 * c_user cookie and calling the bridge. Others create a passcode through the key icon and the lock
 * screen, and press pad keys by their digits. Lock screen results are handed back to the main
 * screen by hand with receiveResult, since no real activity stack runs.
 */
package com.activity;

import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppConstants;
import com.model.User;
import com.plus.fb.R;
import com.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    static void report(MainActivity main, String id) {
        android.webkit.CookieManager.getInstance().setCookie(AppConstants.URL_HOME, "c_user=" + id);
        main.webBridge.onPageReported("User " + id);
        // Idling the main looper runs the work the report posts, so the account is known before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LockScreenActivity lockScreen(Intent intent) {
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    /**
     * Builds a lock screen request for account 42 with the given passcode, the user passed as JSON
     * in the same way the screens exchange it.
     */
    static Intent lockIntent(String passcode, int type) {
        User user = new User();
        user.setId("42");
        user.setPasscode(passcode);
        return new Intent().putExtra("type", type).putExtra("user", AppUtils.toJson(user));
    }

    /**
     * Presses the pad's keys, found by the digit they show.
     */
    static void press(Activity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            lock.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys) {
                // findViewsWithText also matches texts that merely contain the digit, such as a
                // message saying 3 times, so only exact labels are clicked.
                if (((TextView) key).getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
    }

    /**
     * Creates the passcode 1234 for the account on the main screen through the key icon.
     */
    static void createPasscode(MainActivity main) {
        main.headerKeyView.performClick();
        // The first item of the key icon's dialog leads to the lock screen that creates the
        // passcode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LockScreenActivity lock = lockScreen(request);
        press(lock, "1234");
        lock.findViewById(R.id.enter).performClick();
        // The lock screen's result goes back to the main screen by hand, so the main screen can
        // keep the passcode.
        shadowOf(main).receiveResult(request, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
    }

    @Test
    public void passcodeIsAskedForWhenItsAccountIsReportedAgain() {
        MainActivity main = start(null);
        report(main, "42");
        createPasscode(main);
        // A second main screen must still know the passcode, so it has to outlast the first
        // instance.
        MainActivity restarted = start(null);
        report(restarted, "42");
        Intent lock = shadowOf(restarted).getNextStartedActivityForResult().intent;
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // Type 2 is the request made when a locked account is reported again.
        assertEquals(2, lock.getIntExtra("type", -1));
        assertEquals("1234", ((User) AppUtils.fromJson(lock.getStringExtra("user"), User.class)).getPasscode());
    }

    @Test
    public void threeWrongPasscodesLockTheKeys() {
        LockScreenActivity lock = lockScreen(lockIntent("1234", 2));
        press(lock, "0000");
        assertEquals("Wrong passcode", ((TextView) lock.findViewById(R.id.wrong)).getText().toString());
        // Eight digits are two more four-digit tries, three misses in all, and no enter press is
        // needed.
        press(lock, "00000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) lock.findViewById(R.id.wrong)).getText().toString().startsWith("Wrong passcode 3 times"));
        press(lock, "1234");
        // After three misses even the right passcode leaves the screen open.
        assertFalse(lock.isFinishing());
    }

    @Test
    public void missesStillCountAfterSwitchingAccounts() {
        User other = new User();
        other.setId("7");
        other.setPasscode("5555");
        User self = (User) AppUtils.fromJson(lockIntent("1234", 2).getStringExtra("user"), User.class);
        // Two accounts are stored under key_user, so the lock screen's drop-down can offer account
        // 7 at position 1.
        AppUtils.putString(RuntimeEnvironment.getApplication(), "key_user", AppUtils.toJson(Arrays.asList(self, other)));
        LockScreenActivity lock = lockScreen(lockIntent("1234", 2));
        press(lock, "00000000");
        lock.findViewById(R.id.main_drop).performClick();
        ((ListView) lock.accountPopup.getContentView()).performItemClick(null, 1, 1);
        // Two misses on account 42 plus one on account 7 reach the limit, so the count is not
        // reset by the switch.
        press(lock, "0000");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) lock.findViewById(R.id.wrong)).getText().toString().startsWith("Wrong passcode 3 times"));
    }

    @Test
    public void rightPasscodeUnlocksAndReturnsTheAccount() {
        LockScreenActivity lock = lockScreen(lockIntent("1234", 2));
        press(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        Intent result = shadowOf(lock).getResultIntent();
        assertEquals(2, result.getIntExtra("type", -1));
        assertEquals("42", ((User) AppUtils.fromJson(result.getStringExtra("user"), User.class)).getId());
    }

    static ListView openAccounts(MainActivity main) {
        main.userNameView.performClick();
        return (ListView) main.accountPopup.getContentView();
    }

    @Test
    public void accountIsSwitchedFromThePopup() {
        MainActivity main = start(null);
        // Accounts are listed in the order reported, so row 0 is account 1.
        report(main, "1");
        report(main, "2");
        ListView accounts = openAccounts(main);
        accounts.performItemClick(null, 0, 0);
        // Switching rewrites the c_user cookie and reloads the home page.
        assertEquals("1", AppUtils.getCookie(AppConstants.URL_HOME, "c_user"));
        assertEquals(AppConstants.URL_HOME, main.mainWebView.getUrl());
    }

    @Test
    public void switchingToALockedAccountPromptsForItsPasscode() {
        MainActivity main = start(null);
        report(main, "1");
        createPasscode(main);
        report(main, "2");
        openAccounts(main).performItemClick(null, 0, 0);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Type 3, not 2, marks a passcode asked for on switching.
        assertEquals(3, request.getIntExtra("type", -1));
        LockScreenActivity lock = lockScreen(request);
        assertEquals("Enter Passcode", ((TextView) lock.findViewById(R.id.title)).getText().toString());
        press(lock, "1234");
        shadowOf(main).receiveResult(request, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        // The switch completes once the lock screen's result is received.
        assertEquals("1", AppUtils.getCookie(AppConstants.URL_HOME, "c_user"));
    }

    @Test
    public void removingTheCurrentAccountLogsOut() {
        MainActivity main = start(null);
        report(main, "42");
        createPasscode(main);
        ListView accounts = openAccounts(main);
        // Row 0 is the current account 42, and its delete button is clicked on a freshly built row
        // view.
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.delete).performClick();
        assertEquals(AppConstants.URL_LOGIN, main.mainWebView.getUrl());
        assertEquals(main.getString(R.string.default_name), main.userNameView.getText().toString());
        // Removing the only account leaves an empty JSON list stored.
        assertEquals("[]", AppUtils.getString(main, "key_user", ""));
    }
}
