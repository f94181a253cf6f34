/*
 * Runs the host app under Robolectric against the server that StandInServer.start() returns, and
 * prints what the screen it opens shows. It points the SDK's push and upload settings at that
 * server, binds the push service by hand, and launches LauncherActivity with keys, account and
 * entry from system properties. It then polls for up to 15 seconds for the activity the launcher
 * starts, builds it, and lets it settle. settle() lets background answers reach the main thread,
 * print() walks the view tree, and texts() flattens one adapter row into a single line.
 */
package com.valnerio.example;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.service.WebSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app in its host (Robolectric) against the stand-in server started for
 * it, and prints what the opened screen shows. Run it with
 * {@code mvn -q test -Dtest=ExampleHost -Daccount=demo-user -Dentry=chat}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The host's push and upload settings, then the push service: Android creates it when
        // the SDK binds it, under Robolectric the host does.
        EweiSetting.setEweiPushUrls(server.pushUrl());
        EweiSetting.setUploadHost(server.uploadHost());
        ServiceController<WebSocketService> push = Robolectric.buildService(WebSocketService.class).create();
        ComponentName name = new ComponentName(app, WebSocketService.class);
        // Registers the created service's binder for this component name, so a bindService call
        // from the SDK gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, push.get().onBind(new Intent().setComponent(name)));
        try {
            // Each extra falls back to a default when its property is unset; for example
            // -Dentry=ticket:7 asks for ticket 7 instead of the chat.
            Intent start = new Intent(app, LauncherActivity.class)
                    .putExtra(LauncherActivity.HOST, server.url())
                    .putExtra(LauncherActivity.KEY, System.getProperty("key", "harbour-app-key"))
                    .putExtra(LauncherActivity.SECRET, System.getProperty("secret", "harbour-app-secret"))
                    .putExtra(LauncherActivity.ACCOUNT, System.getProperty("account", "demo-user"))
                    .putExtra(LauncherActivity.ENTRY, System.getProperty("entry", "chat"));
            // setup() drives the activity through create, start and resume, so onCreate runs and
            // the login request goes out here.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
            Activity screen = null;
            // Each round lasts about 20 ms plus the looper drain; the loop ends when a screen
            // exists or 15000 ms have passed.
            for (long end = System.currentTimeMillis() + 15000; screen == null && System.currentTimeMillis() < end; ) {
                settle();
                // opened stays null while the login is pending; Boolean.FALSE.equals matches only
                // an explicit false and tolerates the null.
                if (Boolean.FALSE.equals(launcher.opened)) {
                    System.out.println("login failed");
                    return;
                }
                // Returns the next intent the app started and removes it from the queue, so the
                // first intent found becomes the screen.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    // The class is taken from the intent, so whatever activity the launcher chose
                    // is created with that intent's extras.
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
            }
            if (screen == null) {
                System.out.println("nothing opened");
                return;
            }
            // Another 100 rounds, at least two seconds of sleeping, so the opened screen's own
            // requests can answer and render.
            for (int i = 0; i < 100; i++) {
                settle();
            }
            System.out.println("screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView(), "");
        } finally {
            // Runs on the early returns and on exceptions too, so the service is destroyed and the
            // server shut down in every case.
            push.destroy();
            server.shutdown();
        }
    }

    /** Lets answers from the stand-in arrive and be shown. */
    private static void settle() throws InterruptedException {
        // The sleep gives other threads time to post their results; idle() then runs everything
        // queued on the main looper. The order matters.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible texts, and a list's rows one per line. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView is tested before ViewGroup because it is one. Its rows come from the adapter
        // rather than from its children, so rows off the screen print too.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // A null adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // A null convertView makes the adapter build a fresh row view for each position.
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                // Rows are numbered from 1; a row holding two texts prints like "row 2: | Alice |
                // hi".
                System.out.println(indent + "row " + (i + 1) + ":" + row);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts, such as unfilled fields, print nothing.
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof ViewGroup) {
            // Children print with the same indent as their parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Appends each visible non-empty text in the subtree to out, each one prefixed with " | ".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text is not a ViewGroup either, so it adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
