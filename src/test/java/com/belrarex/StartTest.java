/*
 * Runs the app's launch path under Robolectric. The package's launch intent must name
 * MainActivity; MainActivity is then set up, and the test waits until it starts WelcomeActivity.
 * That intent builds WelcomeActivity, whose username field, password field and login button must
 * be visible. print then walks the window's view tree and writes out each visible text view. The
 * stub server has to be started first, because server() also writes its URLs into AppConfig.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrarex.activity.MainActivity;
import com.belrarex.activity.WelcomeActivity;
import com.pandasecurity.clouddrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the README runs it: the launcher activity against the replacement server,
 * printing what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutCredentialsOpensTheLoginScreen() throws Exception {
        // Calling server() before any activity exists matters: it starts the stub once per run and
        // stores its URL and logo URL in AppConfig, which the app reads afterwards.
        System.out.println("Server: " + TestServer.server().url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent comes from the manifest, so this checks which activity is declared as
        // the launcher.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent, which getNextStartedActivity
        // removes from the queue, for the assert and the build below. await pumps the main looper
        // and started services, and fails after 30 seconds.
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next[0]).setup().get();
        // Runs tasks still posted to the main looper, so the login views reach their final
        // visibility before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.findViewById(R.id.login_username_edit_text).isShown());
        assertTrue(welcome.findViewById(R.id.login_pass_edit_text).isShown());
        assertTrue(welcome.findViewById(R.id.login_button).isShown());
        System.out.println("First screen: " + welcome.getClass().getName());
        print(welcome.getWindow().getDecorView(), "  ");
    }

    /**
     * Depth-first walk that prints each visible TextView with its resource entry name, text and
     * hint. A hidden view ends the walk for its whole subtree, and the indent is passed on
     * unchanged, so the output is one flat list.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id print an empty name, since getResourceEntryName needs a real
            // resource id.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + text.getText()
                    + "\"" + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
