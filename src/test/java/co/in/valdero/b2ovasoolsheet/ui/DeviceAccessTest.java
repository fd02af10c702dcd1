/*
 * Drives the device activation and login screens under Robolectric against the stub that
 * TestSupport.startStub starts, covering registration, the pending and rejected status display,
 * and online and offline login. Each test begins from TestSupport.resetApp. Most tests call
 * register first, so the stub holds a registration under DEVICE_ID, and approveRegistered then
 * rewrites the saved preferences to an approved state. Assertions read widgets by id, the latest
 * dialog and toast through Robolectric shadows, the activity launched next, and
 * DeviceSecurityManager's static queries. Server calls run on DeviceSecurityManager's executor, so
 * results that depend on them are polled with TestSupport.waitFor before asserting.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.DEVICE_ID;
import static co.in.valdero.b2ovasoolsheet.TestSupport.MOBILE;
import static co.in.valdero.b2ovasoolsheet.TestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4: registration request, approval status check, login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccessTest {

    /**
     * Every test expects a fresh start: the first test checks the not-activated badge and the
     * hidden banner before doing anything else.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /**
     * Casts to TextView, so it also reads Buttons and EditTexts, which are TextView subclasses;
     * the check-status button's label is read this way.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The activation and login screens share the ids etMobileNo and etPassword, so one helper
     * fills both screens.
     */
    private static void type(Activity a, String mobile, String password) {
        ((EditText) a.findViewById(R.id.etMobileNo)).setText(mobile);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
    }

    /**
     * The cast requires an androidx AlertDialog. Idling the main looper after the click applies
     * any UI work the click posted before the caller asserts.
     */
    private static void pressPositive(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * getNextStartedActivity consumes the recorded Intent, so a second call for the same launch
     * sees the next one or null. Null means the activity started nothing.
     */
    private static String nextScreen(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Registers MOBILE / PASSWORD through the activation screen and accepts its dialog. */
    private static void register() throws Exception {
        // Builds a fresh activation screen through create, start and resume, then submits valid
        // credentials.
        DeviceActivationActivity act = Robolectric.buildActivity(DeviceActivationActivity.class).setup().get();
        type(act, MOBILE, PASSWORD);
        act.findViewById(R.id.btnActivateDevice).performClick();
        // The request completes off the main thread, so the helper polls until a dialog exists
        // before pressing it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        pressPositive(ShadowDialog.getLatestDialog());
    }

    /** Holds DeviceSecurityManager's request thread until the latch is released, so a request is seen in flight. */
    private static CountDownLatch holdServerRequests() throws Exception {
        // Reads the private static field by reflection. get(null) works only because the field is
        // static, and renaming the field makes this throw NoSuchFieldException.
        Field field = DeviceSecurityManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((ExecutorService) field.get(null)).execute(() -> {
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    /** The preferences of a device that registered here and that the admin has since approved. */
    private static void approveRegistered() {
        // TestSupport.approveDevice(false) writes the approved state. The line below then strips
        // registered_password, so that the offline login later has only what a real registration
        // leaves.
        TestSupport.approveDevice(false);
        // Registration keeps only the salted hash, never the plain password.
        TestSupport.app().getSharedPreferences("vasool_device_security", Context.MODE_PRIVATE)
                .edit().remove("registered_password").commit();
    }

    @Test
    public void registrationValidatesThenReachesServerAndShowsPending() throws Exception {
        // The stub starts with an empty JSON state, so it has no registrations key until a valid
        // request arrives. The has("registrations") check below depends on that.
        TestSupport.startStub(new JSONObject());
        DeviceActivationActivity act = Robolectric.buildActivity(DeviceActivationActivity.class).setup().get();
        // Before any registration, the screen shows this device's id and model, the not-activated
        // badge, and no status banner.
        assertEquals(DEVICE_ID, text(act, R.id.tvDeviceId));
        assertEquals(DeviceSecurityManager.getDeviceModel(), text(act, R.id.tvDeviceModel));
        assertEquals(act.getString(R.string.status_not_activated), text(act, R.id.tvDeviceStatusBadge));
        assertEquals(View.GONE, act.findViewById(R.id.cardStatusBanner).getVisibility());

        // The copy button places DEVICE_ID as the clipboard's first item and confirms with the
        // copied_device_id toast.
        act.findViewById(R.id.btnCopyDeviceId).performClick();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.string.copied_device_id), ShadowToast.getTextOfLatestToast());

        EditText mobile = act.findViewById(R.id.etMobileNo);
        EditText password = act.findViewById(R.id.etPassword);
        // A five-digit mobile number is refused locally, with an error set on the mobile field.
        type(act, "98765", PASSWORD);
        act.findViewById(R.id.btnActivateDevice).performClick();
        assertNotNull(mobile.getError());
        // The password "12 " is refused as well, this time with the error on the password field.
        type(act, MOBILE, "12 ");
        act.findViewById(R.id.btnActivateDevice).performClick();
        assertNotNull(password.getError());
        // The 300 ms pause gives a wrongly sent request time to reach the stub. The absent
        // registrations key then shows that both invalid attempts stayed local.
        Thread.sleep(300);
        assertFalse(TestSupport.stubState().has("registrations"));

        type(act, MOBILE, PASSWORD);
        act.findViewById(R.id.btnActivateDevice).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        pressPositive(ShadowDialog.getLatestDialog());
        // The stub stores registrations keyed by device id, so the entry is read under DEVICE_ID.
        JSONObject reg = TestSupport.stubState().getJSONObject("registrations").getJSONObject(DEVICE_ID);
        assertEquals(MOBILE, reg.getString("mobileNo"));
        assertEquals("காத்திருக்கிறது (Pending)", text(act, R.id.tvDeviceStatusBadge));
        assertEquals(View.VISIBLE, act.findViewById(R.id.cardStatusBanner).getVisibility());
        assertTrue(text(act, R.id.tvStatusBannerDesc).contains(MOBILE));
        // The activate button stays enabled, and the device is still not authorized: registration
        // alone only yields the pending state.
        assertTrue(act.findViewById(R.id.btnActivateDevice).isEnabled());
        assertFalse(DeviceSecurityManager.isDeviceAuthorized(act));
    }

    @Test
    public void statusCheckOnResumeAndButtonStaysPending() throws Exception {
        TestSupport.startStub(new JSONObject());
        register();

        // Coming back to the screen while pending checks quietly.
        CountDownLatch held = holdServerRequests();
        DeviceActivationActivity act = Robolectric.buildActivity(DeviceActivationActivity.class).setup().get();
        View check = act.findViewById(R.id.btnCheckStatus);
        assertFalse(check.isEnabled());
        held.countDown();
        TestSupport.waitFor(check::isEnabled, 10000);
        // The automatic check on resume shows no toast, unlike the manual check below.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, act.findViewById(R.id.cardStatusBanner).getVisibility());
        assertEquals(act.getString(R.string.title_pending_approval), text(act, R.id.tvStatusBannerTitle));
        assertEquals("காத்திருக்கிறது (Pending)", text(act, R.id.tvDeviceStatusBadge));

        // A manual check against the still-pending registration toasts and restores the button
        // label. The stored status stays PENDING, and no other screen opens.
        check.performClick();
        TestSupport.waitFor(check::isEnabled, 10000);
        assertEquals("நிர்வாகி ஒப்புதலுக்காக இன்னும் காத்திருக்கிறது.", ShadowToast.getTextOfLatestToast());
        assertEquals(act.getString(R.string.btn_check_status), text(act, R.id.btnCheckStatus));
        assertEquals("PENDING", DeviceSecurityManager.getAccountStatus(act));
        assertNull(nextScreen(act));

        // A rejected request shows the blocked banner.
        act.getSharedPreferences("vasool_device_security", Context.MODE_PRIVATE)
                .edit().putString("account_status", "REJECTED").commit();
        // account_status is written straight into the preferences, so the new screen renders
        // REJECTED without any request to the stub.
        DeviceActivationActivity rejected = Robolectric.buildActivity(DeviceActivationActivity.class).setup().get();
        assertEquals("கோரிக்கை நிராகரிக்கப்பட்டது", text(rejected, R.id.tvStatusBannerTitle));
        assertEquals("நிராகரிக்கப்பட்டது (Blocked)", text(rejected, R.id.tvDeviceStatusBadge));
    }

    @Test
    public void onlineLoginIsRefusedByServerAndLeadsToActivation() throws Exception {
        TestSupport.startStub(new JSONObject());
        register();
        approveRegistered();
        // A registration that the server refuses leaves the saved access and password alone.
        String[] refused = new String[1];
        DeviceSecurityManager.registerAccount(TestSupport.app(), MOBILE, "    ", new DeviceSecurityManager.ActivationCallback() {
            @Override public void onSuccess(String message) { refused[0] = "accepted"; }
            @Override public void onError(String message) { refused[0] = message; }
        });
        TestSupport.waitFor(() -> refused[0] != null, 10000);
        // A password of four spaces draws the stub's required-fields error through onError.
        assertEquals("deviceId, mobileNo and password are required", refused[0]);
        assertTrue(DeviceSecurityManager.isDeviceAuthorized(TestSupport.app()));
        assertTrue(DeviceSecurityManager.validateAgentPin(TestSupport.app(), MOBILE, PASSWORD));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen prefills the saved mobile number and shows the version label.
        assertEquals(MOBILE, text(login, R.id.etMobileNo));
        assertEquals("பதிப்பு 1.0", text(login, R.id.tvLoginVersion));
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The registration dialog accepted earlier can still be the latest dialog until the login
        // reply arrives, so the wait also requires isShowing. This keeps the old dialog from being
        // pressed.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        pressPositive(ShadowDialog.getLatestDialog());

        // The stub still holds only the pending registration, so the login is refused. Accepting
        // the dialog opens activation, clears authorization and the logged-in flag, and sets the
        // status back to PENDING.
        assertEquals(DeviceActivationActivity.class.getName(), nextScreen(login));
        assertFalse(DeviceSecurityManager.isDeviceAuthorized(login));
        assertFalse(DeviceSecurityManager.isUserLoggedIn(login));
        assertEquals("PENDING", DeviceSecurityManager.getAccountStatus(login));
    }

    @Test
    public void offlineLoginChecksLocalPasswordAndLocksOutAfterFiveFailures() throws Exception {
        TestSupport.startStub(new JSONObject());
        register();
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, loginWithServer answers through its callback before it returns,
        // which is why pending[0] is asserted without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        // While the request is pending, the local password opens nothing.
        String[] pending = new String[1];
        DeviceSecurityManager.loginWithServer(TestSupport.app(), MOBILE, PASSWORD, new DeviceSecurityManager.LoginCallback() {
            @Override public void onSuccess(String message) { pending[0] = "logged in"; }
            @Override public void onError(String message) { pending[0] = message; }
        });
        // While the status is pending, even the correct local password gets the wrong-credentials
        // message.
        assertEquals("தவறான கைபேசி எண் அல்லது கடவுச்சொல்.", pending[0]);
        assertFalse(DeviceSecurityManager.isUserLoggedIn(TestSupport.app()));
        approveRegistered();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btnLogin);
        // An empty mobile number or an empty password only shows the empty-credentials toast.
        type(login, "", PASSWORD);
        button.performClick();
        assertEquals(login.getString(R.string.err_empty_credentials), ShadowToast.getTextOfLatestToast());
        type(login, MOBILE, "");
        button.performClick();
        assertEquals(login.getString(R.string.err_empty_credentials), ShadowToast.getTextOfLatestToast());

        // Four failures, then the right password: the dashboard, and the count starts again.
        for (int i = 0; i < 4; i++) {
            type(login, MOBILE, "wrong" + i);
            button.performClick();
            assertEquals("தவறான கைபேசி எண் அல்லது கடவுச்சொல்.", ShadowToast.getTextOfLatestToast());
        }
        type(login, MOBILE, PASSWORD);
        button.performClick();
        assertEquals(DashboardActivity.class.getName(), nextScreen(login));
        assertTrue(DeviceSecurityManager.isUserLoggedIn(login));

        // Five failures lock out for 5 minutes, even for the right password.
        DeviceSecurityManager.setUserLoggedIn(login, false);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        button = login.findViewById(R.id.btnLogin);
        for (int i = 0; i < 5; i++) {
            // Checking before each attempt shows the lock starts only after the fifth failure.
            assertFalse(DeviceSecurityManager.isLockedOut(login));
            type(login, MOBILE, "wrong" + i);
            button.performClick();
        }
        assertTrue(DeviceSecurityManager.isLockedOut(login));
        long seconds = DeviceSecurityManager.getRemainingLockoutSeconds(login);
        // The lock is 300 s. The lower bound of 290 allows up to 10 s for the five attempts.
        assertTrue(seconds > 290 && seconds <= 300);
        type(login, MOBILE, PASSWORD);
        button.performClick();
        // While locked, the correct password only gets the lockout toast carrying the remaining
        // seconds, here 29x. No screen opens, and no login happens.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("பல தவறான முயற்சிகள். 29"));
        assertNull(nextScreen(login));
        assertFalse(DeviceSecurityManager.isUserLoggedIn(login));
    }
}
