/*
 * Tests the local checks, routing and error toasts that sign-in, sign-up and setup depend on,
 * under Robolectric against the stub cloud server. Each test starts from a reset database and a
 * signed-out app and clears the static AppConfig flags afterwards. Server answers come back
 * asynchronously, so awaitToast waits on the count of toasts shown so far, and each call must pass
 * the number already shown in that test. The helpers shared from SignInJobsTest type into fields
 * and press buttons.
 */
package com.belrarex;

import static com.belrarex.SignInJobsTest.click;
import static com.belrarex.SignInJobsTest.logIn;
import static com.belrarex.SignInJobsTest.newEmail;
import static com.belrarex.SignInJobsTest.nextActivity;
import static com.belrarex.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.SetupActivity;
import com.belrarex.activity.WelcomeActivity;
import com.belrarex.cache.SessionStore;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/** The checks, routing and error messages the sign-in, sign-up and setup jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.resetDatabase();
        SessionStore.logout(app);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finish();
        TestServer.server();
        AppConfig.isTablet = false;
        AppConfig.companyEdition = false;
        AppConfig.skipLogos = false;
        AppConfig.cameraVideoEnabled = false;
    }

    /** Waits for the toast an answer of the server brings. */
    private String awaitToast(int before) throws Exception {
        // With two toasts shown, awaitToast(2) waits for the third and returns its text.
        TestServer.await(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginChecksTheFieldsShowsErrorsAndRoutesALaterSignInToNavigation() throws Exception {
        String email = newEmail();
        server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Blank fields are refused locally before any request; spaces alone count as empty, and
        // the toast is there without waiting.
        logIn(welcome, "   ", "secret12");
        assertEquals("Enter your user name", ShadowToast.getTextOfLatestToast());
        logIn(welcome, email, "  ");
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        // The wrong password gives the third toast, after the two local ones.
        logIn(welcome, email, "wrong-password");
        assertEquals("Incorrect user name or password.", awaitToast(2));
        // Port 1 on the loopback address cannot be reached, which gives the unreachable-server
        // message as the fourth toast.
        AppConfig.serverUrl = "http://127.0.0.1:1/api";
        logIn(welcome, email, "secret12");
        assertEquals("The server cannot be reached. Check your connection.", awaitToast(3));
        // After the failure the screen stays, the button works again, and nothing is stored or
        // started.
        assertFalse(welcome.isFinishing());
        assertTrue(welcome.findViewById(R.id.login_button).isEnabled());
        assertFalse(SessionStore.hasCredentials(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Setup already shown: the sign-in goes straight to the file browser.
        TestServer.server();
        SessionStore.setCameraTipsShown(app);
        // The spaces around the address and password still lead to a successful sign-in.
        logIn(welcome, " " + email + " ", " secret12 ");
        assertEquals(NavigationActivity.class.getName(), nextActivity(app).getComponent().getClassName());
    }

    @Test
    public void signUpChecksNamesPasswordAndEmailAndShowsTheServersRefusal() throws Exception {
        AppConfig.isTablet = true;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(welcome, R.id.welcome_new_user_button);

        // Each row holds first name, last name, e-mail, password and the expected toast; each row
        // fails a local check, so the toast shows at once and no user reaches the server.
        String[][] cases = {
            {"", "Ruiz", "bea@example.com", "longsecret", "Enter your first name"},
            {"Bea", "", "bea@example.com", "longsecret", "Enter your last name"},
            {"Bea", "Ruiz", "bea@example.com", " short12 ", "Enter a valid password"},
            {"Bea", "Ruiz", "bea@example", "longsecret", "Enter a valid email address"},
            {"Bea", "Ruiz", "bea ruiz@example.com", "longsecret", "Enter a valid email address"},
        };
        for (String[] c : cases) {
            type(welcome, R.id.signup_fragment_edt_first_name, c[0]);
            type(welcome, R.id.signup_fragment_edt_last_name, c[1]);
            type(welcome, R.id.signup_fragment_edt_mail, c[2]);
            type(welcome, R.id.signup_fragment_edt_password, c[3]);
            click(welcome, R.id.signup_fragment_btn_register);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertNull(server.user(c[2]));
        }

        // An address already taken: the server refuses it and the form stays.
        String taken = newEmail().replace("@", "+news@my-");
        server.addUser(taken, "other-secret", "Ann", "Lee");
        // The names typed in the last case stay in their fields, so only mail and password are
        // retyped.
        type(welcome, R.id.signup_fragment_edt_mail, taken);
        type(welcome, R.id.signup_fragment_edt_password, "longsecret");
        click(welcome, R.id.signup_fragment_btn_register);
        // The five local refusals are already shown, so this waits for the sixth toast.
        assertEquals("An error occurred. Please try again.", awaitToast(cases.length));
        assertTrue(welcome.findViewById(R.id.signup_fragment_btn_register).isEnabled());
        // The refused sign-up leaves the existing account's password untouched.
        assertEquals("other-secret", server.user(taken).password);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Presses Enter twice on a hardware keyboard, the second time while the first request runs. */
    private static void pressEnterTwice(Activity a, int id) {
        View field = a.findViewById(id);
        // Both presses are sent before the looper idles, so the second arrives while the first
        // request is under way.
        for (int i = 0; i < 2; i++) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long progressDialogs() {
        // Counts every ProgressDialog shown so far in the test, so the total only grows: one after
        // the sign-in, two after the sign-up.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void enterPressedAgainWhileRunningSignsInOrRegistersOnce() throws Exception {
        String email = newEmail();
        server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        type(welcome, R.id.login_username_edit_text, email);
        type(welcome, R.id.login_pass_edit_text, "secret12");
        pressEnterTwice(welcome, R.id.login_pass_edit_text);
        // A single dialog shows that the second Enter started no second sign-in.
        assertEquals(1, progressDialogs());
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());

        AppConfig.isTablet = true;
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(welcome, R.id.welcome_new_user_button);
        type(welcome, R.id.signup_fragment_edt_first_name, "Bea");
        type(welcome, R.id.signup_fragment_edt_last_name, "Ruiz");
        type(welcome, R.id.signup_fragment_edt_mail, newEmail());
        type(welcome, R.id.signup_fragment_edt_password, "longsecret");
        pressEnterTwice(welcome, R.id.signup_fragment_edt_password);
        assertEquals(2, progressDialogs());
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
    }

    @Test
    public void aRecreatedWelcomeKeepsWhatWasStored() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestServer.signIn();
        // The activity is destroyed and rebuilt, and credentials stored meanwhile by signIn must
        // survive it.
        welcome.recreate();
        assertTrue(SessionStore.hasCredentials(app));
    }

    @Test
    public void companyEditionLetsACompanyAccountIn() throws Exception {
        AppConfig.companyEdition = true;
        AppConfig.skipLogos = true;
        String email = newEmail();
        // In the company edition the same login succeeds when the account belongs to a company,
        // here ono.
        CloudServer.User user = server.addUser(email, "secret12", "Ann", "Lee", "ono");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        logIn(welcome, email, "secret12");
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        assertEquals(String.valueOf(user.id), PreferenceManager.getDefaultSharedPreferences(app).getString("id", null));
    }

    @Test
    public void cameraOptionKeyFollowsTheVideoEdition() throws Exception {
        AppConfig.cameraVideoEnabled = true;
        TestServer.signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With video enabled, the camera step reads its choice from the video key, so this stored
        // 3G value checks the second radio.
        prefs.edit().putString("synchronize_camera_video_option", "synchronize_3G").commit();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TestServer.await(() -> !SessionStore.isFirstTimeLogged(app));

        assertTrue(((RadioButton) setup.findViewById(R.id.camera_setup_radio_2)).isChecked());
        click(setup, R.id.camera_setup_radio_3);
        click(setup, R.id.camera_setup_next);
        // Radio 3 turns camera sync off, stores wifi under the video key and leaves the plain key
        // unset, and Next moves on to the contact step.
        assertFalse(prefs.getBoolean("synchronize_camera", true));
        assertEquals("wifi", prefs.getString("synchronize_camera_video_option", null));
        assertNull(prefs.getString("synchronize_camera_option", null));
        assertTrue(setup.findViewById(R.id.ContactSetupDone).isShown());
    }
}
