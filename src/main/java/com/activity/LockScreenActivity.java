/*
 * Shows a four-digit passcode pad for one account and hands the result back to the caller through
 * setResult. The caller passes a mode in the "type" extra and the account as JSON in the "user"
 * extra. The mode picks the title and which buttons show, and it decides whether four digits are
 * checked against the stored passcode or just enable Enter. Digit taps arrive in onClick, which
 * builds passcodeInput and redraws the dots in pinRow. A match or a press of Enter ends in
 * finishWithType, while three misses start a ten-second lockout run by lockoutRunnable on the
 * handler. The drop-down lists the saved accounts so the user can switch, which reloads the header
 * through populateUser.
 */
package com.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adapter.AccountAdapter;
import com.app.AppController;
import com.app.AppConstants;
import com.model.CircleTransform;
import com.model.User;
import com.util.AppUtils;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LockScreenActivity extends Activity implements View.OnClickListener {

    LinearLayout pinRow;
    TextView wrongText;
    TextView enterButton;
    TextView cancelButton;
    TextView titleText;
    ArrayList<User> users;
    /**
     * populateUser picks the title from these labels by passcodeType: 2 gives "Enter Passcode", 1
     * gives "Create a Passcode" and 0 gives "Enter new Passcode". Any other type leaves the title
     * as it was.
     */
    public final String enterPasscodeLabel = "Enter Passcode";
    public final String createPasscodeLabel = "Create a Passcode";
    public final String enterNewPasscodeLabel = "Enter new Passcode";
    User user;
    /**
     * Mode from the "type" extra. In modes 0 and 1, four digits enable Enter. In modes 2 and 3,
     * four digits are compared with the user's stored passcode. Switching to a different account
     * sets it to 2.
     */
    private int passcodeType = 0;
    PopupWindow accountPopup;
    /**
     * Holds at most four digits, because a fifth press empties it.
     */
    StringBuilder passcodeInput = new StringBuilder();
    final String userKey = "key_user";
    /**
     * While true, digit taps and the account drop-down are ignored. onWrongPasscode sets it on the
     * third miss and lockoutRunnable clears it.
     */
    boolean locked = false;
    int wrongAttempts = 0;
    /**
     * Time of the third miss, which is where the lockout window starts.
     */
    long lastWrongTime;
    long lockoutDuration = 10000; // 10 seconds

    Handler handler = new Handler();
    /**
     * Re-posts itself every 100 ms while the lockout lasts, refreshing the countdown. Once the
     * window has passed it hides the message and clears locked and wrongAttempts, so three new
     * misses are needed to lock again.
     */
    Runnable lockoutRunnable = new Runnable() {
        public void run() {
            if (System.currentTimeMillis() - lastWrongTime > lockoutDuration) {
                wrongText.setVisibility(View.INVISIBLE);
                wrongText.setText("");
                locked = false;
                wrongAttempts = 0;
            } else {
                // Remaining whole seconds, rounded down: 3500 ms after the third miss gives (10000
                // - 3500) / 1000 = 6, shown as "Please wait for 6s!".
                String txt = "Wrong passcode 3 times\n Please wait for " + (int) ((lockoutDuration - (System.currentTimeMillis() - lastWrongTime)) / 1000) + "s!";
                wrongText.setVisibility(View.VISIBLE);
                wrongText.setText(txt);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Wires the buttons, loads the saved account list and reads the mode and the current user from
     * the intent. populateUser must come last because it uses user, passcodeType and the views
     * found here.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        findViewById(R.id.main_drop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked) {
                    createAccountPopup().showAsDropDown(v, -5, 0);
                }
            }
        });
        // The account list is parsed only when the string saved under userKey is non-empty;
        // otherwise users stays null.
        if (!AppUtils.getString(this, userKey, "").isEmpty()) {
            users = (ArrayList<User>) AppUtils.fromJson(AppUtils.getString(this, userKey, ""), User[].class);
        }

        pinRow = findViewById(R.id.row_pin);
        cancelButton = findViewById(R.id.cancel);
        titleText = findViewById(R.id.title);
        enterButton = findViewById(R.id.enter);
        wrongText = findViewById(R.id.wrong);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithType(passcodeType);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all typed digits at once, not just the last one. Because the input is
                // then empty, the loop below resets every dot to pad_normal.
                passcodeInput = new StringBuilder();
                wrongText.setVisibility(View.INVISIBLE);
                wrongText.setText("");
                for (int i = 0; i < pinRow.getChildCount(); i++) {
                    if (i < passcodeInput.length()) {
                        pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_pressed);
                    } else {
                        pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_normal);
                    }
                }
                enterButton.setEnabled(false);
                enterButton.setAlpha(0.2f);
            }
        });
        // Enter starts disabled and dimmed; onClick enables it only when four digits are typed in
        // mode 0 or 1.
        enterButton.setEnabled(false);
        enterButton.setAlpha(0.2f);
        passcodeType = getIntent().getIntExtra("type", 0);
        // The item listener in the popup parses this same extra again, so it can tell the opening
        // account apart from one chosen later.
        user = (User) AppUtils.fromJson(getIntent().getStringExtra("user"), User.class);
        populateUser();
    }

    /**
     * Fills the header for the current user and sets the title and buttons by passcodeType. Type 2
     * hides Cancel and Enter and shows "forget". Type 3 shows only Cancel. Other types show both.
     * It clears the digits typed so far; wrongAttempts and locked carry over to the new account.
     */
    private void populateUser() {
        // A programmatic backspace click clears earlier digits and the error text before the new
        // account is shown.
        findViewById(R.id.backspace).performClick();
        ImageView avatar = findViewById(R.id.avatar);
        // The avatar URL is built from the user's id through the format constant and drawn cropped
        // by CircleTransform.
        String url = String.format(AppConstants.AVATAR_URL_FORMAT, user.getId());
        TextView name = findViewById(R.id.user_name);
        name.setText(user.getName());

        Picasso.with(this).load(url).transform(new CircleTransform()).into(avatar);
        if (passcodeType == 2) {
            titleText.setText(enterPasscodeLabel);
        } else if (passcodeType == 1) {
            titleText.setText(createPasscodeLabel);
        } else if (passcodeType == 0) {
            titleText.setText(enterNewPasscodeLabel);
        }
        if (passcodeType == 2) {
            cancelButton.setVisibility(View.GONE);
            enterButton.setVisibility(View.GONE);
        } else if (passcodeType == 3) {
            cancelButton.setVisibility(View.VISIBLE);
            enterButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            enterButton.setVisibility(View.VISIBLE);
        }
        TextView forget = findViewById(R.id.forget);
        if (passcodeType == 2) {
            forget.setVisibility(View.VISIBLE);
        } else {
            forget.setVisibility(View.GONE);
        }
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog theme follows the app-wide dark setting.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LockScreenActivity.this, AppController.getInstance().isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                dialogBuilder.setMessage(R.string.relogin).setPositiveButton("Re-Login",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Re-Login ends the screen with type 4, the same result as adding
                                // an account.
                                addAccount();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                Dialog dialog = dialogBuilder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

            }
        });
    }

    /**
     * Back does nothing, so the screen closes only through Cancel or by finishing with a result.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * A new popup is built on each drop-down tap and kept in accountPopup so the item listener can
     * dismiss it.
     */
    public PopupWindow createAccountPopup() {
        accountPopup = new PopupWindow(this);
        final ListView accountList = new ListView(this);
        accountList.setDivider(AppController.getInstance().isDark() ? new ColorDrawable(0xff20282e) : new ColorDrawable(0xffd1d1d1));
        accountList.setDividerHeight(2);
        accountList.setBackgroundResource(R.drawable.rtc_video_chat_head_shadow);

        View footer = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null, false);
        footer.findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer's add-account button finishes with type 4.
                addAccount();
            }
        });
        if (AppController.getInstance().isDark()) {
            footer.setBackgroundColor(Color.parseColor("#1e272b"));
        }
        accountList.setFooterDividersEnabled(true);
        accountList.addFooterView(footer);
        AccountAdapter adapter = new AccountAdapter(LockScreenActivity.this, users, false);
        accountList.setAdapter(adapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Switching needs a network connection; without one a toast is shown and the popup
                // just closes.
                if (AppUtils.isNetworkAvailable(LockScreenActivity.this)) {
                    User openingUser = (User) AppUtils.fromJson(getIntent().getStringExtra("user"), User.class);
                    user = users.get(position);
                    // Picking the account that opened the screen restores the original mode. Any
                    // other account must be unlocked with its own passcode, in mode 2.
                    if (openingUser.getId().equals(user.getId())) {
                        passcodeType = getIntent().getIntExtra("type", 0);
                    } else {
                        passcodeType = 2;
                    }

                    // An account with no passcode is returned at once with type 2. The return
                    // skips the second dismiss below.
                    if (user.getPasscode() == null) {
                        Intent intent = new Intent();
                        intent.putExtra("type", 2);
                        intent.putExtra("user", AppUtils.toJson(user));
                        setResult(RESULT_OK, intent);
                        accountPopup.dismiss();
                        finish();
                        return;
                    } else {
                        populateUser();
                    }

                } else
                    AppUtils.showToast(LockScreenActivity.this, AppConstants.MSG_NO_INTERNET);
                accountPopup.dismiss();
            }
        });
        accountPopup.setFocusable(true);
        int width = AppUtils.getScreenWidth(this);
        // The popup takes two thirds of the screen width: for example, 1080 px gives 720 px.
        int popupWidth = width * 2 / 3;

        accountPopup.setWidth(popupWidth);
        accountPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        accountPopup.setContentView(accountList);
        ColorDrawable popupBackground = new ColorDrawable(
                Color.TRANSPARENT);
        accountPopup.setBackgroundDrawable(popupBackground);
        return accountPopup;
    }

    private void addAccount() {
        finishWithType(4);
    }

    /**
     * Stores passcodeInput as the user's passcode and returns the user as JSON with the given
     * type. In modes 0 and 1 the caller gets the newly typed digits. In modes 2 and 3 it gets the
     * digits that matched. For type 4 it gets whatever was typed, possibly nothing.
     */
    private void finishWithType(int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        user.setPasscode(passcodeInput.toString());
        intent.putExtra("user", AppUtils.toJson(user));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Empties the input, so the loop resets every dot. It then shows the message and counts the
     * miss.
     */
    private void onWrongPasscode() {
        passcodeInput = new StringBuilder();
        wrongText.setVisibility(View.VISIBLE);
        wrongText.setText("Wrong passcode");
        for (int i = 0; i < pinRow.getChildCount(); i++) {
            if (i < passcodeInput.length()) {
                pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_pressed);
            } else {
                pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_normal);
            }
        }
        wrongAttempts++;
        // Only the third miss starts the lockout. Taps are ignored while locked, so the count
        // cannot pass 3 before lockoutRunnable sets it back to 0.
        if (wrongAttempts == 3) {
            locked = true;
            lastWrongTime = System.currentTimeMillis();
            handler.post(lockoutRunnable);
        }
    }

    private void finishWithSavedType() {
        finishWithType(passcodeType);
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so it no longer touches the views after the screen is gone.
        handler.removeCallbacks(lockoutRunnable);
        super.onDestroy();
    }

    /**
     * Handles a digit pad press: the pressed view is read as a TextView, and its text is appended
     * as the digit.
     */
    @Override
    public void onClick(View v) {
        if (!locked) {
            String digit = ((TextView) v).getText().toString();
            passcodeInput.append(digit);
            wrongText.setVisibility(View.INVISIBLE);
            enterButton.setEnabled(false);
            enterButton.setAlpha(0.2f);
            // Once four digits are in, the next press makes five and empties the input, dropping
            // that digit.
            if (passcodeInput.length() == 5) {
                passcodeInput = new StringBuilder();
            }
            // The first passcodeInput.length() dots are drawn pressed and the rest normal; with 2
            // digits, children 0 and 1 are pressed.
            for (int i = 0; i < pinRow.getChildCount(); i++) {
                if (i < passcodeInput.length()) {
                    pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_pressed);
                } else {
                    pinRow.getChildAt(i).setBackgroundResource(R.drawable.pad_normal);
                }
            }
            // On the fourth digit, modes 0 and 1 enable Enter, while modes 2 and 3 compare the
            // digits with the stored passcode. A mismatch goes to onWrongPasscode. Other modes do
            // nothing here.
            if (passcodeInput.length() == 4) {
                if (passcodeType == 0) {
                    enterButton.setEnabled(true);
                    enterButton.setAlpha(1);
                }
                if (passcodeType == 2 || passcodeType == 3) {
                    if (passcodeInput.toString().equals(user.getPasscode())) {
                        finishWithSavedType();
                    } else {
                        onWrongPasscode();
                    }
                }
                if (passcodeType == 1) {
                    enterButton.setEnabled(true);
                    enterButton.setAlpha(1);
                }
            }
        }
    }
}
