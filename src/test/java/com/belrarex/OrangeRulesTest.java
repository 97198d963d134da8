/*
 * Drives the Orange edition's login, new-password, change-password and restore screens in
 * Robolectric against the stub server, checking which inputs a screen turns down on its own and
 * which go out as requests. Each case types into fields, clicks, and then uses one of two helpers:
 * refused expects a toast with no request started, and answered expects the loading overlay and
 * then waits for the reply's toast. setUp switches the Orange edition on and resets the server's
 * database before any screen is built, and tearDown switches the edition off again before
 * finishing the server.
 */
package com.belrarex;

import static com.belrarex.OrangeJobsTest.click;
import static com.belrarex.OrangeJobsTest.type;
import static com.belrarex.OrangeJobsTest.welcome;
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

import com.belrarex.orange.ChangePasswordActivity;
import com.belrarex.orange.CreateNewPasswordActivity;
import com.belrarex.orange.RestorePasswordActivity;
import com.belrarex.orange.WelcomeActivity;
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

import server.CloudServer;

/** The Orange screens' password checks and how the server's errors reach the user. */
@RunWith(RobolectricTestRunner.class)
public class OrangeRulesTest {

    /**
     * The running test application; its shadow records every toast shown, which both click helpers
     * count.
     */
    private Application app;
    /**
     * Server shared through TestServer; tests add users to it and read back passwords and
     * activation state.
     */
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        TestServer.setOrangeEdition(true);
        TestServer.resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Switched off before finishing so the edition is not left on for whatever runs next.
        TestServer.setOrangeEdition(false);
        TestServer.finish();
    }

    /** Clicks and checks the toast the click gives at once, with no request started (no overlay). */
    private void refused(Activity a, int button, String message) {
        // Counting before the click and asserting exactly one more after it shows that this click
        // gave one new toast; a null overlay afterwards shows no request was started.
        int before = shadowOf(app).getShownToasts().size();
        click(a, button);
        assertEquals(before + 1, shadowOf(app).getShownToasts().size());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.loading_overlay));
    }

    /** Clicks and waits for the toast the server's reply gives. */
    private void answered(Activity a, int button, String message) throws Exception {
        // The overlay must be present straight after the click, showing a request went out; await
        // then polls until a new toast exists, and the overlay must be gone once it has.
        int before = shadowOf(app).getShownToasts().size();
        click(a, button);
        assertNotNull(a.findViewById(R.id.loading_overlay));
        TestServer.await(() -> shadowOf(app).getShownToasts().size() > before);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.loading_overlay));
    }

    /**
     * Finds the code's text in error_code and returns the error_message entry at the same index,
     * so the two arrays must stay parallel; a code missing from error_code gives index -1 and an
     * ArrayIndexOutOfBoundsException.
     */
    private String codeMessage(int code) {
        String[] codes = app.getResources().getStringArray(R.array.error_code);
        return app.getResources().getStringArray(R.array.error_message)[Arrays.asList(codes).indexOf(String.valueOf(code))];
    }

    /**
     * Extras come as key, value pairs, so an odd count throws on extras[i + 1]; setup() takes the
     * activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T screen(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Lengths 5 and 10 are turned down on every screen before any request, and on the create and
     * change screens a good length whose confirmation differs gives the mismatch message.
     */
    @Test
    public void passwordsAreSixToNineCharactersAndConfirmed() throws Exception {
        String length = app.getString(R.string.error_password_length_contraint);
        String mismatch = app.getString(R.string.error_confirm_and_pass_not_match);
        String wrong = app.getString(R.string.error_incorrectuserpassword);

        WelcomeActivity w = welcome();
        type(w, R.id.welcome_orange_user_et, "orange-rules@example.com");
        type(w, R.id.welcome_orange_password_et, "12345");
        // The login screen answers a bad length with the wrong-credentials text, not the length
        // text.
        refused(w, R.id.welcome_orange_enter_btn, wrong);
        type(w, R.id.welcome_orange_password_et, "1234567890");
        refused(w, R.id.welcome_orange_enter_btn, wrong);
        // Eleven characters with the spaces but nine digits without: this one is not refused
        // locally and reaches the server, which rejects it.
        type(w, R.id.welcome_orange_password_et, " 123456789 ");
        answered(w, R.id.welcome_orange_enter_btn, wrong);

        CreateNewPasswordActivity c = screen(CreateNewPasswordActivity.class,
                "extra_user", "orange-rules@example.com", "extra_activation_code", "000000");
        type(c, R.id.new_password_edit_text, "abcde");
        type(c, R.id.confirm_password_edit_text, "abcde");
        // "abcde" is five characters, one short of the six the test name gives as the minimum.
        refused(c, R.id.create_new_password_button, length);
        type(c, R.id.new_password_edit_text, "abcdefghij");
        refused(c, R.id.create_new_password_button, length);
        type(c, R.id.new_password_edit_text, "abcdef");
        // Six characters now fit the length rule but no longer match the "abcde" confirmation.
        refused(c, R.id.create_new_password_button, mismatch);

        server.addUser("orange-rules2@example.com", "oldpass1", "Ann", "Lee");
        ChangePasswordActivity p = screen(ChangePasswordActivity.class);
        type(p, R.id.change_password_user, "orange-rules2@example.com");
        type(p, R.id.change_password_actual_password, "12345");
        type(p, R.id.change_password_new_password, "newpass1");
        type(p, R.id.change_password_confirm, "newpass1");
        // The current password is held to the same length rule as the new one.
        refused(p, R.id.change_password_button, length);
        type(p, R.id.change_password_actual_password, "oldpass1");
        type(p, R.id.change_password_new_password, "1234567890");
        refused(p, R.id.change_password_button, length);
        type(p, R.id.change_password_new_password, "newpass2");
        refused(p, R.id.change_password_button, mismatch);

        // Every change attempt above was refused locally, so the stored password is untouched.
        assertEquals("oldpass1", server.user("orange-rules2@example.com").password);
    }

    /**
     * Each server error code reaches the user as the message codeMessage maps it to, through the
     * overlay-then-toast path.
     */
    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        String code = server.addInactiveUser("orange-errors@example.com", "Ann", "Lee");
        Intent activate = new Intent(app, CreateNewPasswordActivity.class).putExtra("extra_user", "orange-errors@example.com")
                .putExtra("extra_activation_code", code + "9").putExtra("activate_user", true);
        // Appending "9" makes the activation code differ from the one the server issued, and
        // activate_user selects the activation request.
        CreateNewPasswordActivity c = Robolectric.buildActivity(CreateNewPasswordActivity.class, activate).setup().get();
        type(c, R.id.new_password_edit_text, "newpass1");
        type(c, R.id.confirm_password_edit_text, "newpass1");
        answered(c, R.id.create_new_password_button, codeMessage(200));
        // After error 200 the screen closes itself and the account stays inactive.
        assertTrue(c.isFinishing());
        assertFalse(server.user("orange-errors@example.com").active);

        RestorePasswordActivity r = screen(RestorePasswordActivity.class);
        type(r, R.id.restore_password_edit_text, "nobody@example.com");
        answered(r, R.id.restore_password_button, codeMessage(201));
        // The unknown address (201) opens no further screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        server.addUser("orange-errors2@example.com", "oldpass1", "Ann", "Lee");
        // "000000" goes with an already active user; the server's reply is error 203.
        c = screen(CreateNewPasswordActivity.class, "extra_user", "orange-errors2@example.com",
                "extra_activation_code", "000000");
        type(c, R.id.new_password_edit_text, "newpass1");
        type(c, R.id.confirm_password_edit_text, "newpass1");
        answered(c, R.id.create_new_password_button, codeMessage(203));

        ChangePasswordActivity p = screen(ChangePasswordActivity.class);
        type(p, R.id.change_password_user, "orange-errors2@example.com");
        type(p, R.id.change_password_actual_password, "wrongpw");
        type(p, R.id.change_password_new_password, "newpass1");
        type(p, R.id.change_password_confirm, "newpass1");
        answered(p, R.id.change_password_button, codeMessage(202));
        // An unknown user (201) reads as a wrong current password here.
        type(p, R.id.change_password_user, "nobody@example.com");
        answered(p, R.id.change_password_button, codeMessage(202));
        // Neither change request altered the stored password, and no screen was opened.
        assertEquals("oldpass1", server.user("orange-errors2@example.com").password);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
