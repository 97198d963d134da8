/*
 * Runs the start, sign-in, sign-up and setup flows under Robolectric, each from the screen it
 * opens on, against the stub cloud server. Each test checks what the app stores, which screen it
 * starts next and what the server records. setUp resets the server's database and signs the app
 * out before each test. tearDown destroys any file browser a test opened, finishes the server and
 * clears the static AppConfig flags. The static helpers newEmail, nextActivity, type, click and
 * logIn are reused by other test classes through static imports.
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belrarex.activity.MainActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.PasscodeActivity;
import com.belrarex.activity.SetupActivity;
import com.belrarex.activity.WelcomeActivity;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.SessionStore;
import com.belrarex.favorites.CameraSetupFragment;
import com.belrarex.service.BelrarexSynchronizer;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.CloudServer;

/** Start, sign-in, sign-up and setup, each from the screen the app opens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Shared count behind newEmail; it is static, so it keeps rising across tests and across
     * classes that import newEmail, and addresses stay distinct within a run.
     */
    static int accounts;
    private Application app;
    private CloudServer server;
    /** The file browser registers receivers that would outlive the test unless it is destroyed. */
    private org.robolectric.android.controller.ActivityController<NavigationActivity> browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.resetDatabase();
        // Starts every test signed out, so credentials stored by an earlier test cannot change
        // where the app routes.
        SessionStore.logout(app);
    }

    @After
    public void tearDown() throws Exception {
        if (browser != null) {
            // Steps the browser down through pause and stop before destroy, in lifecycle order.
            browser.pause().stop().destroy();
        }
        TestServer.finish();
        AppConfig.isTablet = false;
        AppConfig.encryptedLoginBuild = false;
        AppConfig.companyEdition = false;
        AppConfig.skipLogos = false;
        AppConfig.cameraVideoEnabled = false;
    }

    static String newEmail() {
        return "signin" + (++accounts) + "@example.com";
    }

    static Intent nextActivity(Application app) throws Exception {
        // A one-slot array lets the lambda record the Intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Polls the app's shadow instead of reading it once, so a start that comes only after the
        // server answers is still caught; the returned Intent is consumed.
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Casts the view to TextView, so the id must name a text view; setText replaces the content
     * rather than appending to it.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // Failing on a hidden view keeps a test from pressing a button the user could not reach.
        assertTrue(a.findViewById(id).isShown());
        a.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as fragment changes and toasts,
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials into the login fragment and presses its button. */
    static void logIn(Activity welcome, String user, String password) {
        type(welcome, R.id.login_username_edit_text, user);
        type(welcome, R.id.login_pass_edit_text, password);
        click(welcome, R.id.login_button);
    }

    private String storedId() {
        // Null when no account id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("id", null);
    }

    @Test
    public void launcherWithStoredCredentialsAsksThePasscodeThenOpensNavigation() throws Exception {
        String login = TestServer.signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("passcode", "1234").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // Two launches in turn, the wrong code 1235 first and then the right 1234, each with a
        // fresh MainActivity built from the launcher Intent.
        for (String typed : new String[] {"1235", "1234"}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
            // This launch asks the passcode screen for mode 0 with request code 0.
            assertEquals(0, asked.intent.getIntExtra("passcode_mode", -1));
            assertEquals(0, asked.requestCode);
            // Drops the same launch from the app's list of started activities, so the later checks
            // on that list see only what comes after it.
            shadowOf(app).getNextStartedActivity();

            PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, asked.intent).setup().get();
            int[] digits = {R.id.passcodeInput1, R.id.passcodeInput2, R.id.passcodeInput3, R.id.passcodeInput4};
            // Each digit goes into its own field, and typing the fourth makes the passcode screen
            // finish by itself.
            for (int i = 0; i < 4; i++) {
                type(passcode, digits[i], typed.substring(i, i + 1));
            }
            assertTrue(passcode.isFinishing());
            // The passcode screen's own result code is handed back to MainActivity as its returned
            // result.
            shadowOf(main).receiveResult(asked.intent, shadowOf(passcode).getResultCode(), null);
            if (typed.equals("1235")) {
                assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast());
                assertTrue(main.isFinishing());
                // A wrong code closes the start screen without opening anything.
                assertNull(shadowOf(app).getNextStartedActivity());
            } else {
                assertEquals(NavigationActivity.class.getName(), nextActivity(app).getComponent().getClassName());
                assertTrue(main.isFinishing());
            }
        }
        // The stored account id survives the wrong attempt.
        assertEquals(login, storedId());
    }

    @Test
    public void phoneSignInStoresTheSessionAndOpensSetup() throws Exception {
        String email = newEmail();
        CloudServer.User user = server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // The device is not a tablet, so the login fields sit on the welcome screen itself.
        logIn(welcome, email, "secret12");
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertTrue(SessionStore.hasCredentials(app));
        assertEquals(String.valueOf(user.id), storedId());
        assertEquals("Ann", SessionStore.getAccount(app).getFirstName());
        // The sign-in also registers this device with the server under its Android id.
        assertNotNull(server.device(email, DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void tabletWelcomeLeadsToSignUpOrSignIn() throws Exception {
        AppConfig.isTablet = true;
        String email = newEmail();
        server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On a tablet the welcome screen first offers new or existing user and has no login
        // button.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(welcome.findViewById(R.id.login_button));

        click(welcome, R.id.welcome_new_user_button);
        assertTrue(welcome.findViewById(R.id.signup_fragment_btn_register).isShown());
        // Back returns from the sign-up form to the choice, so that the existing-user button can
        // be clicked.
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(welcome, R.id.welcome_existing_user_button);
        logIn(welcome, email, "secret12");
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        assertNotNull(server.device(email, DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        AppConfig.isTablet = true;
        String email = newEmail();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(welcome, R.id.welcome_new_user_button);
        type(welcome, R.id.signup_fragment_edt_first_name, "Bea");
        type(welcome, R.id.signup_fragment_edt_last_name, "Ruiz");
        type(welcome, R.id.signup_fragment_edt_mail, email);
        type(welcome, R.id.signup_fragment_edt_password, "longsecret");
        // Register sends the form, and the server record checked below must hold exactly the typed
        // password and names.
        click(welcome, R.id.signup_fragment_btn_register);

        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        CloudServer.User user = server.user(email);
        assertEquals("longsecret", user.password);
        assertEquals("Bea", user.firstName);
        assertEquals("Ruiz", user.lastName);
        assertEquals("en", user.language);
        assertEquals(String.valueOf(user.id), storedId());
        assertNotNull(server.device(email, DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void setupStoresTheChoicesAndOpensNavigationWithTheSync() throws Exception {
        String login = TestServer.signIn();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Waiting until the first-time flag is cleared keeps the clicks below from racing the
        // start of setup.
        TestServer.await(() -> !SessionStore.isFirstTimeLogged(app));

        // With the second camera radio chosen, Next stores camera sync on with the 3G option.
        click(setup, R.id.camera_setup_radio_2);
        click(setup, R.id.camera_setup_next);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("synchronize_camera", false));
        assertEquals("synchronize_3G", prefs.getString("synchronize_camera_option", null));

        click(setup, R.id.ContactSetupPrevious);
        // Previous from the contacts step leaves a single fragment, the camera step, instead of
        // stacking a new one.
        assertEquals(1, setup.getSupportFragmentManager().getFragments().size());
        CameraSetupFragment camera = (CameraSetupFragment) setup.getSupportFragmentManager()
                .findFragmentByTag(CameraSetupFragment.TAG);
        assertTrue(camera.getView().findViewById(R.id.camera_setup_radio_2).isShown());
        // Next is pressed through the camera fragment's own view, which is found by its tag.
        camera.getView().findViewById(R.id.camera_setup_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        click(setup, R.id.contact_setup_check_box);
        click(setup, R.id.ContactSetupDone);
        // One click on the contact box leads to a stored false; reading with a default of true
        // makes a missing key fail.
        assertFalse(prefs.getBoolean("automatic_backup_contact", true));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(BelrarexSynchronizer.class.getName(), sync.getComponent().getClassName());
        // Done starts the synchronizer with force_sync set and then opens the file browser.
        assertTrue(sync.getBooleanExtra("force_sync", false));
        Intent navigation = nextActivity(app);
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // The browser is kept in the field so that tearDown destroys it.
        browser = Robolectric.buildActivity(NavigationActivity.class, navigation).setup();
        Activity nav = browser.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The header shows the signed-in account's first name and e-mail.
        assertEquals("Ann", ((TextView) nav.findViewById(R.id.navigation_edittext_name)).getText().toString());
        assertEquals(server.user(login).email,
                ((TextView) nav.findViewById(R.id.navigation_edittext_email)).getText().toString());
    }

    @Test
    public void encryptedLoginEditionSignsInWithEncryptedCredentials() throws Exception {
        // With the encrypted-login build flag on, the same sign-in must still reach setup, store
        // the id and register the device.
        AppConfig.encryptedLoginBuild = true;
        String email = newEmail();
        CloudServer.User user = server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        logIn(welcome, email, "secret12");
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        assertEquals(String.valueOf(user.id), storedId());
        assertNotNull(server.device(email, DeviceHelper.getAndroidId(app)));
    }

    @Test
    public void genericSignInOfACompanyAccountStoresItsLogos() throws Exception {
        String email = newEmail();
        server.addUser(email, "secret12", "Ann", "Lee", "acme");
        // Each logo file holds its own name as bytes, so the content read back shows which served
        // file landed where.
        String[] served = {"android_icon", "android_logo_watermark", "android_menu"};
        for (String name : served) {
            File logo = server.logoFile("acme", name + ".png");
            logo.getParentFile().mkdirs();
            Files.write(logo.toPath(), name.getBytes());
        }
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        logIn(welcome, email, "secret12");
        assertEquals(SetupActivity.class.getName(), nextActivity(app).getComponent().getClassName());
        // Stored names pair with served ones by index, so android_icon is expected as
        // androidcompanyicon, and so on.
        String[] stored = {"androidcompanyicon", "androidcompanywatermark", "androidcompanymenu"};
        for (int i = 0; i < stored.length; i++) {
            File logo = new File(TestServer.storage(), "panda/.Company_logo/" + stored[i] + ".png");
            assertEquals(served[i], new String(Files.readAllBytes(logo.toPath())));
        }
    }

    @Test
    public void companyEditionRefusesANonCompanyAccount() throws Exception {
        AppConfig.companyEdition = true;
        AppConfig.skipLogos = true;
        String email = newEmail();
        server.addUser(email, "secret12", "Ann", "Lee");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        logIn(welcome, email, "secret12");
        // The refusal comes as a toast after the server answers, so the test waits for one.
        TestServer.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Incorrect user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The user stays on the welcome screen with the button usable again and nothing stored.
        assertTrue(welcome.findViewById(R.id.login_button).isEnabled());
        assertFalse(SessionStore.hasCredentials(app));
    }
}
