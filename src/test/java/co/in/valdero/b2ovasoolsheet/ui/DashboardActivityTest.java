/*
 * Tests the dashboard's figures, card navigation, logout and device check, and provides static
 * helpers that the other screen tests import. party, loan and record write fixtures through the
 * repository from TestSupport. openFromDashboard builds the dashboard, clicks a card and starts
 * the target screen from the intent that click fired. text, column, row and rows read views from
 * activities and from RecyclerView rows after a forced layout.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.repo;
import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 5 (dashboard), plus the data and screen helpers the list and form tests share. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    // ---- helpers shared with the other screen tests

    /** Saved as NewPartyActivity and NewAccountActivity save them. */
    static Party party(String id, String name, String phone, String area, FinanceAccount... accounts) {
        // Only id, name, phone and area vary; the address and the remaining fields are fixed.
        Party p = new Party(id, name, phone, area, "1 Main St", "Temple", "", "");
        repo().insertParty(p);
        // Each account is stored and also attached to the returned Party, so callers get the party
        // with its accounts without reading them back.
        for (FinanceAccount a : accounts) {
            repo().insertFinanceAccount(a);
            p.addAccount(a);
        }
        return p;
    }

    /** A 100-day loan with `paidDays` instalments of principal/100 already collected. */
    static FinanceAccount loan(String no, String partyId, double principal, int paidDays, String status) {
        // For example, principal 10,000 with 1 paid day gives daily 100, collected 100 and balance
        // 9,900; with all 100 days paid the balance is 0. The start date is fixed.
        double daily = principal / 100;
        return new FinanceAccount(no, partyId, principal, 0, daily, 100, paidDays, paidDays * daily,
                principal - paidDays * daily, "01/01/2025", status);
    }

    static void record(String receipt, Party p, double amount, String date) {
        // Every record gets the same fixed time and a summary naming FIN-1 with the amount cut to
        // whole rupees, e.g. 100 gives FIN-1 (₹100), whatever accounts the party has.
        repo().insertCollectionRecord(new CollectionRecord(receipt, p.getId(), p.getName(), p.getArea(), amount,
                "10:15 AM", date, "FIN-1 (₹" + (int) amount + ")", false));
    }

    /** Loads the database into the shared provider, as SplashActivity does at start. */
    static void sync() throws Exception {
        // Settles first, then hands every party with its accounts and the full history to
        // SampleDataProvider's shared instance.
        TestSupport.settle(200);
        SampleDataProvider.getInstance().syncFromDatabase(repo().getAllPartiesWithAccounts(), repo().getAllCollectionHistory());
    }

    /**
     * Returns the next intent started after the click, or null when the click started nothing. The
     * intent is taken off Robolectric's queue, so each call sees only newer starts.
     */
    static Intent clickAndGetIntent(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen a dashboard card opens, from the intent its click fired. */
    static <T extends Activity> T openFromDashboard(int cardId, Class<T> screen) throws Exception {
        // The dashboard is built and settled before the click. The target class is checked, and
        // the screen is then built from the card's own intent, so any extras the card adds reach
        // it.
        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.settle(200);
        Intent intent = clickAndGetIntent(dash, cardId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.settle(300);
        return activity;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> column(Activity a, int listId, int id) {
        List<String> values = new ArrayList<>();
        // Values come in the list's child order, one for each shown row.
        for (View row : rows(a.findViewById(listId))) values.add(text(row, id));
        return values;
    }

    /** The shown row whose view `id` reads `value`. */
    static View row(Activity a, int listId, int id, String value) {
        // The first shown row that matches is returned; a missing value fails the test.
        for (View row : rows(a.findViewById(listId))) if (text(row, id).equals(value)) return row;
        throw new AssertionError("no row " + value);
    }

    static List<View> rows(RecyclerView rv) {
        // The list is measured and laid out at a fixed 1080 by 6000 so its child rows exist to
        // read; only rows that fit that height are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    // ---- job 5

    @Before
    public void setUp() throws Exception {
        // Tests that need fixtures add them inside the test, after this reset.
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
    }

    @Test
    public void showsTodaysFiguresAndOpensEachScreen() throws Exception {
        Party a = party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 1, "செயலில்"),
                loan("FIN-2", "SK1", 5000, 100, "முடிந்தது"));
        Party b = party("SK2", "Lakshmi", "9876500002", "Attur", loan("FIN-1", "SK2", 20000, 0, "செயலில்"));
        record("REC-1001", a, 100, day(0));
        record("REC-1002", b, 200, day(0));
        record("REC-1003", a, 100, day(-1));
        TestSupport.settle(200);

        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.settle(300);

        // Only today's records count; the closed, fully paid account is neither active nor owed.
        assertEquals("₹ 300", text(dash, R.id.tvDashTodayCollected));
        // The outstanding figure sums the two open balances, 9,900 + 20,000.
        assertEquals("₹ 29,900", text(dash, R.id.tvDashOutstanding));
        assertEquals("2", text(dash, R.id.tvDashActiveAccountsCount));
        assertEquals("2", text(dash, R.id.tvDashTotalMembersCount));
        // The agent label is the prefix string followed by the logged-in mobile number in
        // brackets.
        assertEquals(dash.getString(R.string.dash_agent_prefix) + "(" + TestSupport.MOBILE + ")", text(dash, R.id.tvAgentName));
        Calendar now = Calendar.getInstance();
        // The date line uses the Tamil month name from SimpleDateFormat's MMMM pattern with the ta
        // locale, between the day and year numbers.
        assertEquals(String.format(Locale.getDefault(), "இன்றைய தேதி: %d %s %d", now.get(Calendar.DAY_OF_MONTH),
                new SimpleDateFormat("MMMM", new Locale("ta")).format(now.getTime()), now.get(Calendar.YEAR)),
                text(dash, R.id.tvTodayDate));
        // The shared provider was refreshed for the other screens.
        assertEquals(2, SampleDataProvider.getInstance().getParties().size());

        // cards and screens are parallel arrays: each card's click must start the screen at the
        // same index.
        int[] cards = {R.id.cardNavPartyList, R.id.cardNavNewParty, R.id.cardNavDailyCollection, R.id.cardNavHistory,
                R.id.cardNavReportsSync, R.id.cardDashTodayCollection, R.id.cardDashOutstanding};
        Class<?>[] screens = {AreaPartyListActivity.class, NewPartyActivity.class, DailyCollectionActivity.class,
                CollectionHistoryActivity.class, ReportsSyncActivity.class, TodayVasoolActivity.class,
                OutstandingDetailsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(screens[i].getName(), clickAndGetIntent(dash, cards[i]).getComponent().getClassName());
        }
        // The two count cards only display.
        assertNull(clickAndGetIntent(dash, R.id.cardDashActiveAccounts));
        assertNull(clickAndGetIntent(dash, R.id.cardDashTotalMembers));
    }

    @Test
    public void logoutAsksThenClearsSessionAndOpensLogin() throws Exception {
        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // The first logout is answered with the negative button: the dialog closes, the session
        // stays and nothing is started.
        dash.findViewById(R.id.btnDashboardLogout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(DeviceSecurityManager.isUserLoggedIn(dash));
        assertNull(Shadows.shadowOf(dash).getNextStartedActivity());

        // A second logout is confirmed. The session ends but the device stays authorized, and
        // login starts with exactly NEW_TASK and CLEAR_TASK so the old task is cleared. The
        // dashboard shows the logged-out toast and finishes.
        dash.findViewById(R.id.btnDashboardLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DeviceSecurityManager.isUserLoggedIn(dash));
        assertTrue(DeviceSecurityManager.isDeviceAuthorized(dash));
        Intent login = Shadows.shadowOf(dash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals(dash.getString(R.string.msg_logged_out), ShadowToast.getTextOfLatestToast());
        assertTrue(dash.isFinishing());
    }

    @Test
    public void deviceNoLongerApprovedLeavesForActivation() throws Exception {
        // Approved for another device id: the check revokes it on resume.
        TestSupport.app().getSharedPreferences("vasool_device_security", 0).edit()
                .putString("registered_device_id", "FFFF000011112222").commit();
        // commit writes synchronously, so the other device id is stored before the dashboard is
        // created. Building it through resume is enough for the check to start activation, finish
        // the dashboard and drop the device's authorization.
        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent next = Shadows.shadowOf(dash).getNextStartedActivity();
        assertEquals(DeviceActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dash.isFinishing());
        assertFalse(DeviceSecurityManager.isDeviceAuthorized(dash));
    }
}
