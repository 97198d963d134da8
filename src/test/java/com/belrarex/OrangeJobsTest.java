/*
 * Robolectric tests that walk the account screens of the edition switched on by
 * TestServer.setOrangeEdition, against the stub server. Each button press is expected to start the
 * next activity. nextIntent waits for that intent and checks its target, and open builds the
 * activity from the same intent, so the extras pass from screen to screen as they would on a
 * device. The edition is turned on and the database reset before each test, and the edition is
 * turned off again after it. The tests check the resulting server state: passwords, activation and
 * registered devices.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrarex.activity.MainActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.SetupActivity;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.favorites.SettingsFragment;
import com.belrarex.orange.ActivateUserActivity;
import com.belrarex.orange.ActivationCodeActivity;
import com.belrarex.orange.ChangePasswordActivity;
import com.belrarex.orange.CreateNewPasswordActivity;
import com.belrarex.orange.OrangeLoadingGifView;
import com.belrarex.orange.PasswordStoredActivity;
import com.belrarex.orange.RestorePasswordActivity;
import com.belrarex.orange.TermsOfUseActivity;
import com.belrarex.orange.WelcomeActivity;
import com.belrarex.ui.GifImageView;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import server.CloudServer;

/** The Orange edition's account screens, driven from their buttons against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OrangeJobsTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        // The edition is set before any activity is built, so every screen in the test is the
        // edition's own.
        TestServer.setOrangeEdition(true);
        TestServer.resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // The flag is cleared before the server is finished, so tests outside this class run in
        // the default edition.
        TestServer.setOrangeEdition(false);
        TestServer.finish();
    }

    /**
     * Waits for the next started activity, asserts that its class is the expected screen and
     * returns the intent so tests can read its flags and extras. The waiting lambda stores the
     * intent in a one-element array.
     */
    static Intent nextIntent(Class<? extends Activity> type) throws Exception {
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static <T extends Activity> T open(Class<T> type) throws Exception {
        // The activity is built from the captured intent instead of a new one, so the extras set
        // by the previous screen reach it.
        return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
    }

    static WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * Any text field works through the TextView cast, since EditText extends TextView.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // A disabled button fails the test here instead of being clicked without effect.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    /** Signs in a new account, opens the app from the launcher and picks Settings in the drawer. */
    static SettingsFragment settings() throws Exception {
        TestServer.signIn();
        // Started from the launcher with an account already signed in, MainActivity is expected to
        // go straight to the browser.
        Robolectric.buildActivity(MainActivity.class).setup();
        NavigationActivity nav = open(NavigationActivity.class);
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // The drawer opens without animation so that its rows can be used at once.
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView items = nav.findViewById(R.id.navigation_recycler_view);
        // Measure and layout give the list its child views; without them getChildCount would find
        // no rows to match.
        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 480, 800);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = items.getChildAt(i).findViewById(R.id.navigation_drawer_item_text);
            // The Settings entry is found by its displayed label, so the click does not depend on
            // its position in the drawer.
            if (text != null && text.getText().toString().equals(nav.getString(R.string.menu_settings))) {
                items.getChildAt(i).performClick();
            }
        }
        // The drawer's closing slide does not run here; closing it at once ends it as the slide would.
        drawer.closeDrawer(GravityCompat.START, false);
        // The fragment transaction runs asynchronously, so the test polls for the tag before
        // returning the fragment.
        TestServer.await(() -> nav.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) != null);
        return (SettingsFragment) nav.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    @Test
    public void signInFromTheLauncherOpensSetup() throws Exception {
        server.addUser("orange-signin@example.com", "secret1", "Ann", "Lee");
        Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeActivity w = open(WelcomeActivity.class);
        type(w, R.id.welcome_orange_user_et, "orange-signin@example.com");
        type(w, R.id.welcome_orange_password_et, "secret1");
        click(w, R.id.welcome_orange_enter_btn);
        // Signing in must lead to SetupActivity, close the welcome screen and register this
        // device's Android id with the server.
        nextIntent(SetupActivity.class);
        assertTrue(w.isFinishing());
        assertNotNull(server.device("orange-signin@example.com", DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void activateUserSetsThePasswordAndSignsIn() throws Exception {
        String email = "orange-activate@example.com";
        // The account starts inactive, and the returned code is what the activation form expects.
        String code = server.addInactiveUser(email, "Ann", "Lee");
        click(welcome(), R.id.welcome_orange_create_password_btn);
        ActivateUserActivity a = open(ActivateUserActivity.class);
        type(a, R.id.activate_user_user, email);
        type(a, R.id.activate_user_code, code);
        click(a, R.id.activate_user_button);
        CreateNewPasswordActivity c = open(CreateNewPasswordActivity.class);
        type(c, R.id.new_password_edit_text, "newpass1");
        type(c, R.id.confirm_password_edit_text, "newpass1");
        click(c, R.id.create_new_password_button);
        PasswordStoredActivity s = open(PasswordStoredActivity.class);
        // Storing the password is what activates the account: both are checked once the
        // confirmation screen is open.
        assertTrue(server.user(email).active);
        assertEquals("newpass1", server.user(email).password);
        click(s, R.id.password_stored_button);
        nextIntent(SetupActivity.class);
        assertNotNull(server.device(email, DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void restorePasswordWithTheMailedCode() throws Exception {
        String email = "orange-restore@example.com";
        server.addUser(email, "oldpass1", "Ann", "Lee");
        click(welcome(), R.id.welcome_orange_forgot_password_btn);
        RestorePasswordActivity r = open(RestorePasswordActivity.class);
        type(r, R.id.restore_password_edit_text, email);
        click(r, R.id.restore_password_button);
        ActivationCodeActivity a = open(ActivationCodeActivity.class);
        // The server's mailed code stands in for the code the user would read from the email.
        type(a, R.id.activation_code_edit_text, server.mailedCode(email));
        click(a, R.id.activation_code_button);
        CreateNewPasswordActivity c = open(CreateNewPasswordActivity.class);
        type(c, R.id.new_password_edit_text, "newpass2");
        type(c, R.id.confirm_password_edit_text, "newpass2");
        click(c, R.id.create_new_password_button);
        PasswordStoredActivity s = open(PasswordStoredActivity.class);
        // The confirmation screen receives the account's email in extra_user.
        assertEquals(email, s.getIntent().getStringExtra("extra_user"));
        assertEquals("newpass2", server.user(email).password);
    }

    @Test
    public void changePasswordFromWelcomeAndFromSettings() throws Exception {
        String email = "orange-change@example.com";
        server.addUser(email, "oldpass1", "Ann", "Lee");
        click(welcome(), R.id.welcome_orange_change_password_btn);
        ChangePasswordActivity c = open(ChangePasswordActivity.class);
        change(c, email, "oldpass1", "newpass3");
        // The default passed is true, so this passes only if from_settings is present and false.
        assertFalse(open(PasswordStoredActivity.class).getIntent().getBooleanExtra("from_settings", true));
        assertEquals("newpass3", server.user(email).password);

        // The same form is then reached from Settings for the account settings() signed in, whose
        // current password is secret.
        settings().findPreference("change_password").performClick();
        c = open(ChangePasswordActivity.class);
        // Here the default is false, so the extra must be present and true.
        assertTrue(c.getIntent().getBooleanExtra("from_settings", false));
        String login = com.belrarex.cache.SessionStore.getAccount(app).getId();
        change(c, server.user(login).email, "secret", "newpass4");
        PasswordStoredActivity s = open(PasswordStoredActivity.class);
        assertEquals("newpass4", server.user(login).password);
        click(s, R.id.password_stored_button);
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so the return to the browser
        // carries no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextIntent(NavigationActivity.class).getFlags());
    }

    /**
     * Fills the four fields of the form, with the confirmation equal to the new password, and
     * presses the button.
     */
    static void change(ChangePasswordActivity c, String user, String current, String password) {
        type(c, R.id.change_password_user, user);
        type(c, R.id.change_password_actual_password, current);
        type(c, R.id.change_password_new_password, password);
        type(c, R.id.change_password_confirm, password);
        click(c, R.id.change_password_button);
    }

    @Test
    public void termsOfUseFromSettingsLoadsItsPage() throws Exception {
        settings().findPreference("terms_of_use").performClick();
        TermsOfUseActivity t = open(TermsOfUseActivity.class);
        WebView web = t.findViewById(R.id.webView);
        // The page is checked through the last URL the WebView was asked to load; no page content
        // is fetched.
        assertEquals("https://docs.example/mobile/app/condicionesdeuso.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadingOverlayShowsWhileTheRequestRuns() throws Exception {
        server.addUser("orange-overlay@example.com", "secret1", "Ann", "Lee");
        WelcomeActivity w = welcome();
        type(w, R.id.welcome_orange_user_et, "orange-overlay@example.com");
        // A wrong password keeps the request failing, so the overlay must both appear and go away
        // with no next screen.
        type(w, R.id.welcome_orange_password_et, "wrong12");
        // The GifImageView threads are recorded before the click, so threads started by other
        // screens are not counted against the overlay.
        Set<Thread> before = gifThreads();
        click(w, R.id.welcome_orange_enter_btn);
        ViewGroup overlay = w.findViewById(R.id.loading_overlay);
        // The overlay is checked straight after the click, while the request is still running,
        // with the button disabled meanwhile.
        assertTrue(overlay.isShown());
        assertTrue(overlay.getChildAt(0) instanceof OrangeLoadingGifView);
        assertFalse(w.findViewById(R.id.welcome_orange_enter_btn).isEnabled());
        // The overlay is removed from the view tree rather than hidden, so the wait is for
        // findViewById to return null.
        TestServer.await(() -> w.findViewById(R.id.loading_overlay) == null);
        assertEquals(w.getString(R.string.error_incorrectuserpassword), ShadowToast.getTextOfLatestToast());
        assertTrue(w.findViewById(R.id.welcome_orange_enter_btn).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The spinner's frame thread ends with the overlay.
        TestServer.await(() -> before.containsAll(gifThreads()));
    }

    /**
     * Collects every live thread whose stack has a frame from GifImageView. The prefix match also
     * catches its nested and anonymous classes.
     */
    static Set<Thread> gifThreads() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((t, frames) -> {
            if (Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(GifImageView.class.getName()))) {
                threads.add(t);
            }
        });
        return threads;
    }
}
