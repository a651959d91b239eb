/*
 * Drives the app's start-up and account screens under Robolectric against the server object. The
 * tests replace some of its replies, stop it, and count the request URLs it records. Each test
 * opens a screen, types into fields, taps buttons and follows the activity that screen starts.
 * Assertions then check dialogs, toasts, the shared preferences and how many requests of each kind
 * were sent. forgetAccounts runs after every test, so a Google or Facebook account chosen in one
 * test does not carry over into the next.
 */
package app.garrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of start-up and the account: start, log in, social log-in, register, OTP, password, guest, main screen. */
public class AccountTest extends AppTest {

    /**
     * Compared as the whole message text, so any change in its wording makes
     * fourthDeviceIsLoggedOut fail.
     */
    static final String DEVICE_LIMIT = "Sorry, You are not allowed to use the app on more than 3 devices with same id !"
            + " Please write to us on support@company.example if u want to access the app on more than 3 devices";

    @After
    public void forgetAccounts() {
        // Clears any account a test chose. googleSignInLogsInTheNamedAccountOnly relies on no
        // Google account being set when it starts.
        GoogleSignInApi.useAccount(null);
        LoginManager.useAccount(null);
    }

    @Test
    public void startOpensLoginThenMainScreenOnceLoggedIn() {
        launch();
        // The start obtains a non-empty public token before any login takes place.
        assertTrue(prefs().getString("public_token", "").length() > 0);
        login("asha", "asha1234");
        open(Splash.class);
        assertEquals("Home", follow(NavigationActivity.class).getSupportActionBar().getTitle());
    }

    @Test
    public void loginWithPasswordOpensMainScreen() {
        NavigationActivity main = login("asha", "asha1234");
        // A password login leaves login true and social false, while the social tests expect both
        // to be true.
        assertTrue(prefs().getBoolean("login", false));
        assertFalse(prefs().getBoolean("social", true));
        assertEquals("Home", main.getSupportActionBar().getTitle());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = loginScreen().get();
        type(login, R.id.email, "asha");
        type(login, R.id.password, "wrong");
        tap(login, R.id.login);
        waitForMessage("Invalid User Name or Password");
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void loginFieldsMustBeFilled() {
        LoginActivity login = loginScreen().get();
        tap(login, R.id.login);
        waitForToast("Please enter user name");
        type(login, R.id.email, "asha");
        tap(login, R.id.login);
        waitForToast("Please enter password");
        // Both empty-field checks stop before any request is sent, so the token request count
        // stays zero.
        assertEquals(0, count("/login/token.php"));
    }

    @Test
    public void googleSignInLogsInTheNamedAccountOnly() {
        LoginActivity login = loginScreen().get();
        signInWithGoogle(login);
        // With no Google account set, the first attempt fails and sends no social-login request.
        // After an account is named, exactly one request carries auth=google.
        waitForMessage("Login Failed, Please try later");
        assertEquals(0, count("wsapp_social_login"));

        GoogleSignInApi.useAccount("kiran@example.com");
        signInWithGoogle(login);
        follow(NavigationActivity.class);
        assertEquals(1, count("auth=google"));
        assertTrue(prefs().getBoolean("login", false) && prefs().getBoolean("social", false));
    }

    @Test
    public void facebookLoginSendsTheTokenAndOpensMainScreen() {
        LoginManager.useAccount("kiran@example.com");
        LoginActivity login = loginScreen().get();
        tap(login, R.id.login_button);
        follow(NavigationActivity.class);
        assertEquals(1, count("auth=facebook"));
        assertTrue(prefs().getBoolean("login", false) && prefs().getBoolean("social", false));
    }

    @Test
    public void registerChecksEachField() {
        Register register = registerScreen(loginScreen().get());
        // Each row gives first name, last name, email, password, phone and the expected toast,
        // with exactly one field broken: an empty name, an email without @, a 5-character password
        // or a 9-digit phone. The leading space belongs to the toast text.
        String[][] cases = {
                {"", "Kumar", "kiran@example.com", "secret1", "9000000001", " Please enter First Name"},
                {"Kiran", "", "kiran@example.com", "secret1", "9000000001", " Please enter Last Name"},
                {"Kiran", "Kumar", "kiran.example.com", "secret1", "9000000001", " Please enter Email"},
                {"Kiran", "Kumar", "kiran@example.com", "secre", "9000000001", " Password should contain minimum of 6 character"},
                {"Kiran", "Kumar", "kiran@example.com", "secret1", "900000000", " Please enter valid phone number"}};
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4]);
            waitForToast(c[5]);
        }
        assertEquals(0, count("wsapp_create_users"));
    }

    @Test
    public void registerShowsTheServersRefusals() {
        Register register = registerScreen(loginScreen().get());
        fill(register, "Asha", "Rao", "asha@example.com", "secret1", "9000000001");
        // The server refuses a taken username, then a taken phone number, then an email that
        // contains @ but no dot after it. The form stays open through all three.
        waitForMessage("Username asha has been already taken. Please try to register with a different name.");
        fill(register, "Kiran", "Kumar", "kiran@example.com", "secret1", "9876500001");
        waitForMessage("There is an existing user with this phone number.Please use a different number to register.");
        fill(register, "Kiran", "Kumar", "kiran@example", "secret1", "9000000001");
        waitForMessage("Enter valid email");
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerThenOtpLogsTheNewUserIn() {
        ActivityController<LoginActivity> login = loginScreen();
        Register register = registerScreen(login.get());
        fill(register, "Kiran", "Kumar", "kiran@example.com", "secret1", "9000000001");
        OTP otp = follow(OTP.class);
        assertText("9000000001", otp, R.id.phone);
        // The code must be read only after the OTP request completes, which is why it is fetched
        // through the screen's progress dialog.
        type(otp, R.id.otp, smsTo(otp.progressDialog, "9000000001"));
        tap(otp, R.id.verify);
        waitFor("OTP to close", otp::isFinishing);
        // Cycles the login screen through stop and restart as happens when OTP closes. The test
        // then expects it to start Blank, which leads on to the main screen.
        login.pause().stop().restart().start().resume();
        follow(Blank.class);
        assertEquals("Home", follow(NavigationActivity.class).getSupportActionBar().getTitle());
        assertTrue(prefs().getBoolean("login", false));
    }

    @Test
    public void registerKeepsThePasswordOutOfTheUrl() {
        Register register = registerScreen(loginScreen().get());
        fill(register, "Kiran", "Kumar", "kiran@example.com", "secret1", "9000000001");
        follow(OTP.class);
        // The password must not appear in any recorded request URL.
        assertEquals(0, count("secret1"));
    }

    @Test
    public void unconfirmedUserConfirmsWithOtpAndIsLoggedIn() {
        ActivityController<LoginActivity> login = loginScreen();
        type(login.get(), R.id.email, "ravi");
        type(login.get(), R.id.password, "ravi1234");
        tap(login.get(), R.id.login);
        ok("You account has not been verified. An OTP will be sent to 9876500002. Please use it to complete the verification.");
        assertFalse(prefs().getBoolean("login", false));
        OTP otp = follow(OTP.class);
        assertText("9876500002", otp, R.id.phone);
        String code = smsTo(otp.progressDialog, "9876500002");
        // A wrong code is refused on the device, so no validation request reaches the server.
        type(otp, R.id.otp, "12345");
        tap(otp, R.id.verify);
        waitForMessage("Invalid OTP ! Please enter a valid OTP");
        assertEquals(0, count("wsapp_valid_otp"));
        type(otp, R.id.otp, code);
        tap(otp, R.id.verify);
        waitFor("OTP to close", otp::isFinishing);
        login.pause().stop().restart().start().resume();
        follow(Blank.class);
        follow(NavigationActivity.class);
        // The profile fetched after this login stores the new user's name, which shows the request
        // used that user's token.
        waitFor("the profile with ravi's token", () -> "ravi".equals(prefs().getString("username", "")));
    }

    @Test
    public void blankShowsAnErrorForAMalformedTokenReply() {
        // A non-JSON token reply drives Blank into its error dialog.
        server.reply("/login/token.php", "not json");
        showsAnErrorAndCloses(Blank.class);
    }

    @Test
    public void forgotPasswordSetsANewPassword() {
        ForgotPassword forgot = forgotPassword(loginScreen().get(), "9876500001");
        assertText("Phone : 9876500001", forgot, R.id.sent_to);
        type(forgot, R.id.otp, smsTo(forgot.progressDialog, "9876500001"));
        type(forgot, R.id.new_password, "fresh123");
        type(forgot, R.id.new_password_confirm, "fresh123");
        tap(forgot, R.id.update);
        ok("Password was reset successfully ");
        assertTrue(forgot.isFinishing());
        // A successful login with the new password shows that the reset reached the server.
        login("asha", "fresh123");
    }

    @Test
    public void forgotPasswordChecksPhoneOtpAndPasswords() {
        LoginActivity login = loginScreen().get();
        tap(login, R.id.forgot);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.phone_number)).setText("987650000");
        popup.findViewById(R.id.proceed_password_reset).performClick();
        waitForToast("Enter valid 10 digit phone number");
        assertTrue(popup.isShowing());

        ForgotPassword forgot = forgotPassword(login, "9876500001");
        String otp = smsTo(forgot.progressDialog, "9876500001");
        type(forgot, R.id.otp, "12345");
        tap(forgot, R.id.update);
        waitForMessage("Invalid OTP ! Please enter a valid OTP");
        type(forgot, R.id.otp, otp);
        // Each row gives the new password, its confirmation and the expected toast. The rows run
        // with a valid OTP already typed, so only the password checks can fail.
        String[][] cases = {
                {"", "fresh123", "Please enter valid New Password"},
                {"fresh123", "", "Please enter valid Confirm New Password"},
                {"fresh", "fresh", "Password should be have minimum of 6 characters"},
                {"fresh123", "fresh124", "New Password and Confirm New Password should match"}};
        for (String[] c : cases) {
            type(forgot, R.id.new_password, c[0]);
            type(forgot, R.id.new_password_confirm, c[1]);
            tap(forgot, R.id.update);
            waitForToast(c[2]);
        }
        assertEquals(0, count("wsapp_update_users"));
    }

    @Test
    public void guestGoesToMainScreenWithoutAccount() {
        assertEquals("Home", guest().getSupportActionBar().getTitle());
        assertFalse(prefs().getBoolean("login", false));
        // A guest never registers the device.
        assertEquals(0, count("core_user_add_user_device"));
    }

    @Test
    public void drawerOpensTheEightSections() {
        NavigationActivity main = login("asha", "asha1234");
        // Drawer index i must open sections[i] with toolbar title titles[i], so the two arrays
        // must stay in the same order.
        Class<?>[] sections = {HomeFragment.class, ProfileFragment.class, ShopFragment.class, OrdersFragment.class,
                ReferralFragment.class, HelpFragment.class, HowWeWorkFragment.class, ForumFragment.class};
        String[] titles = {"Home", "Profile", "Shop", "My Orders", "Invite", "Help", "How we work", "Forum"};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i], section(main, i).getClass());
            assertEquals(titles[i], main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void deviceIsRegisteredOnce() {
        login("asha", "asha1234");
        waitFor("did_updated", () -> "true".equals(prefs().getString("did_updated", "")));
        open(Splash.class);
        follow(NavigationActivity.class);
        // Waits until the second start has made its profile request. runFor(500) then gives a late
        // device request time to show, so a count of 1 means the second start sent none.
        waitFor("the second start's profile request", () -> count("wsapp_me") == 2);
        runFor(500);
        assertEquals(1, count("core_user_add_user_device"));
    }

    @Test
    public void fourthDeviceIsLoggedOut() {
        login("asha", "asha1234");
        for (String did : new String[] {"tablet2", "tablet3"}) {
            // Each pass stands in a new device by changing the stored id and clearing the done
            // flag. Together with the login's own device, that makes three registered devices.
            prefs().edit().putString("did", did).remove("did_updated").commit();
            open(NavigationActivity.class);
            waitFor(did + " registered", () -> "true".equals(prefs().getString("did_updated", "")));
        }
        // The fourth id is refused: the app returns to login, shows DEVICE_LIMIT, sets login to
        // false and removes the private token.
        prefs().edit().putString("did", "tablet4").remove("did_updated").commit();
        open(NavigationActivity.class);
        follow(LoginActivity.class);
        waitForMessage(DEVICE_LIMIT);
        assertFalse(prefs().getBoolean("login", true));
        assertFalse(prefs().contains("private_token"));
    }

    @Test
    public void serverDownShowsNoConnection() {
        // With the server stopped, Splash's request fails as a no-connection error, and tapping OK
        // on that message closes Splash.
        server.stop();
        Splash splash = open(Splash.class);
        ok("No Internet Connection");
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startShowsAnErrorForAMalformedTokenReply() {
        // An empty JSON object carries no token, and the test expects Splash to report this as an
        // error and close.
        server.reply("/login/public_token.php", "{}");
        showsAnErrorAndCloses(Splash.class);
    }

    private long count(String part) {
        // Matches a substring of each recorded request, so the part may be a path, a function
        // name, a parameter or a value. For example, "secret1" counts every request whose URL
        // contains that password.
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    /** Starts the app from Splash and opens the LoginActivity it starts, keeping its controller. */
    private ActivityController<LoginActivity> loginScreen() {
        open(Splash.class);
        // Builds LoginActivity from the Intent Splash started, so any extras it carries are kept.
        // It returns the controller so tests can drive the screen's lifecycle.
        return Robolectric.buildActivity(LoginActivity.class, startedIntent(LoginActivity.class)).setup();
    }

    private Register registerScreen(LoginActivity login) {
        tap(login, R.id.register);
        return follow(Register.class);
    }

    private static void fill(Register register, String first, String last, String email, String password, String phone) {
        type(register, R.id.first_name, first);
        type(register, R.id.last_name, last);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        type(register, R.id.phone, phone);
        tap(register, R.id.submit);
    }

    private ForgotPassword forgotPassword(LoginActivity login, String phone) {
        tap(login, R.id.forgot);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.phone_number)).setText(phone);
        popup.findViewById(R.id.proceed_password_reset).performClick();
        return follow(ForgotPassword.class);
    }

    private static void signInWithGoogle(LoginActivity login) {
        tap(login, R.id.sign_in_button);
        // Takes the sign-in Intent the tap started, runs SignInHubActivity on it and hands its
        // result back to the login screen, as the system would.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, chooser.intent).setup().get();
        shadowOf(login).receiveResult(chooser.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    /** Opens the screen, taps OK on its error message and checks that the screen closes. */
    private static void showsAnErrorAndCloses(Class<? extends Activity> screen) {
        Activity opened = open(screen);
        ok("Error Occured, Please try later");
        assertTrue(opened.isFinishing());
    }

    /** Taps OK on the shown message dialog with this text. */
    private static void ok(String message) {
        waitForMessage(message);
        // Clicks OK only on showing dialogs whose message view matches the text exactly. The main
        // looper is then idled, so work posted by the click runs before the test continues.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's OTP reply and returns the code the backend sent to the phone (its SMS). */
    private String smsTo(ProgressDialog loading, String phone) {
        // A closed dialog marks the OTP request as done; reading earlier could find no code
        // recorded for the phone.
        waitFor("the OTP reply", () -> !loading.isShowing());
        return server.otpSentTo(phone);
    }

}
