/*
 * Start screen of the host. It reads host, key, secret, account and entry from its starting
 * intent. It registers HostReceiver, sets the keys, initializes the SDK with the host, and then
 * logs the account in. When the login succeeds, open() parses the entry and starts the matching
 * screen. opened records the result, and ExampleHost polls it.
 */
package com.valnerio.example;

import android.os.Bundle;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiSdkInitializer;
import com.valnerio.sdk.chat.ChatUtils;
import com.valnerio.sdk.listener.AccountListener;
import com.valnerio.sdk.receiver.EweiReceiver;
import com.valnerio.sdk.ticket.SubmitTicketActivity;

/**
 * The host app's start: initializes the SDK with its keys and host, logs the account in and
 * opens the entry point: "chat", "chatlog:CHAT_ID", "ticket:TICKET_ID" or "submit".
 */
public class LauncherActivity extends BaseActivity {
    /**
     * Extra names that ExampleHost also uses to build the starting intent.
     */
    static final String HOST = "host", KEY = "key", SECRET = "secret",
            ACCOUNT = "account", ENTRY = "entry";

    /** Set once the entry point has been asked to open; false when the login failed. */
    Boolean opened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before initialization and login, so notices sent from then on
        // reach it.
        registerReceiver(new HostReceiver(), EweiReceiver.getIntentFilter());
        EweiConfig.setEweiKey(getIntent().getStringExtra(KEY), getIntent().getStringExtra(SECRET));
        EweiSdkInitializer.initialize(getApplicationContext(), getIntent().getStringExtra(HOST));
        EweiConfig.initUserAccount(getIntent().getStringExtra(ACCOUNT), new AccountListener() {
            @Override
            public void onSuccess(boolean success) {
                if (success) {
                    open(getIntent().getStringExtra(ENTRY));
                }
                // Set after open(), so true means the start request was already made; false means
                // the login failed and nothing opened.
                opened = success;
            }
        });
    }

    private void open(String entry) {
        // For example, "chatlog:42" splits into ["chatlog", "42"] and opens history 42, while
        // "chat" splits into ["chat"].
        String[] parts = entry.split(":");
        switch (parts[0]) {
            case "chat":
                ChatUtils.starChatActivity(this, HostChatActivity.class);
                break;
            case "chatlog":
                // Without a part after the colon this throws ArrayIndexOutOfBoundsException; a
                // non-numeric id throws NumberFormatException.
                ChatUtils.startChatLogActivity(this, Integer.valueOf(parts[1]), HostChatLogActivity.class);
                break;
            case "ticket":
                HostScreens.openTicket(this, Integer.parseInt(parts[1]));
                break;
            case "submit":
                SubmitTicketActivity.startActivity(this);
                break;
            default:
                // Thrown inside the login callback, so opened is never set for an unknown entry.
                throw new IllegalArgumentException("unknown entry point " + entry);
        }
    }
}
