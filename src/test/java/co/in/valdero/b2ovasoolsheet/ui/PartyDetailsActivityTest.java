/*
 * Tests the party details screen and holds the static helpers that the loan report and new account
 * tests import. Data is written straight to the repository with party, loan and receipt. load then
 * copies it into SampleDataProvider, and open builds a screen and calls settle. click returns the
 * Intent a button started, and press answers the newest AlertDialog and returns its message. The
 * tests cover the loan tabs, card figures and history, the info tab and its actions, deleting an
 * instalment or the whole party, and a party that exists only in the database.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.repo;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Job 8 (party details), plus the helpers of the other loan screens' tests. */
@RunWith(RobolectricTestRunner.class)
public class PartyDetailsActivityTest {
    /**
     * The status every test loan is saved with, and the status a reverted account is expected to
     * return to.
     */
    static final String ACTIVE = "செயலில்";

    /** A 100-day loan of principal/100 a day with `paid` instalments collected. */
    static FinanceAccount loan(String no, String partyId, double principal, int paid, String start) {
        // Example: principal 10000 gives 100 a day, so paid 3 means 300 collected and a balance of
        // 9700. The document charge is fixed at 500 and the term at 100 days.
        double daily = principal / 100;
        return new FinanceAccount(no, partyId, principal, 500, daily, 100, paid, paid * daily,
                principal - paid * daily, start, ACTIVE);
    }

    /** A party saved as NewPartyActivity saves it, its loans as NewAccountActivity saves them. */
    static Party party(String id, String name, String phone, String area, FinanceAccount... loans) throws Exception {
        Party p = new Party(id, name, phone, area, "1 Main St", "Temple", "Ravi", "9000000001");
        repo().insertParty(p);
        // drainDb runs before each account insert, and the tests rely on accounts reading back in
        // the given order; for example, dbAccount("SK7", 1) is FIN-10.
        for (FinanceAccount a : loans) {
            TestSupport.drainDb();
            repo().insertFinanceAccount(a);
        }
        return p;
    }

    /** A receipt as DailyCollectionActivity writes it: one record per account. */
    static void receipt(String no, Party p, String accNo, double amount, String date) {
        // Each receipt gets the time 10:15 AM and an allocation text of the account number and
        // whole-rupee amount, such as FIN-1 (₹100). The loan report test expects that time in its
        // subtitles.
        repo().insertCollectionRecord(new CollectionRecord(no, p.getId(), p.getName(), p.getArea(), amount,
                "10:15 AM", date, accNo + " (₹" + (int) amount + ")", false));
    }

    static void settle() throws Exception {
        // drainDb runs before the main looper idles, so UI work posted by the database step also
        // runs before the caller asserts.
        TestSupport.drainDb();
        ShadowLooper.idleMainLooper();
    }

    /** Loads the database into the shared provider, as SplashActivity does. */
    static void load() throws Exception {
        TestSupport.drainDb();
        // Tests must call this after writing data and before opening a screen that reads the
        // shared provider.
        SampleDataProvider.getInstance().syncFromDatabase(repo().getAllPartiesWithAccounts(), repo().getAllCollectionHistory());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // setup() runs create, start and resume, so work done in onResume has begun before settle.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return a;
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the click started no activity, as the test of a party without loans
        // checks.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reads a TextView inside any view tree, such as a list row or a dialog's decor view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses a button of the newest AlertDialog; returns the dialog's message. */
    static String press(int which) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the click dismisses the dialog.
        String message = text(d.getWindow().getDecorView(), android.R.id.message);
        d.getButton(which).performClick();
        settle();
        return message;
    }

    /** The party list's intent. */
    static Intent details(String partyId) {
        // Carries only the party id. Tests add EXTRA_ACCOUNT_NO themselves to choose a loan.
        return new Intent(TestSupport.app(), PartyDetailsActivity.class).putExtra("EXTRA_PARTY_ID", partyId);
    }

    static FinanceAccount dbAccount(String partyId, int i) {
        // Reads the repository, not the shared provider. i indexes the party's accounts in
        // insertion order.
        return repo().getPartyById(partyId).getAccounts().get(i);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.drainDb();
    }

    @Test
    public void showsLoanTabsCardHistoryAndInfoAndOpensEachAction() throws Exception {
        Party p = party("SK3", "Murugan", "9876500001", "Salem",
                loan("FIN-1", "SK3", 10000, 2, "01/03/2025"), loan("FIN-2", "SK3", 5000, 0, "10/03/2025"));
        receipt("REC-1001", p, "FIN-1", 100, "02/03/2025");
        receipt("REC-1002", p, "FIN-1", 100, "03/03/2025");
        load();
        // As today's collections opens it: on the receipt's loan.
        Activity a = open(PartyDetailsActivity.class, details("SK3").putExtra("EXTRA_ACCOUNT_NO", "FIN-2"));
        assertEquals("Murugan", text(a, R.id.tvPartyDetailName));
        assertEquals("FIN-2", text(a, R.id.tvCardLoanTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutEmptyPaymentHistory).getVisibility());
        Intent report = click(a, R.id.btnLoanReport);
        assertEquals(LoanReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("FIN-2", report.getStringExtra("EXTRA_ACCOUNT_NO"));
        assertEquals(1, report.getIntExtra("EXTRA_LOAN_INDEX", -1));

        ViewGroup tabs = a.findViewById(R.id.llLoanTabsContainer);
        // There are three tabs: the two loans plus the party info tab, which is clicked as index 2
        // below.
        assertEquals(3, tabs.getChildCount());
        assertEquals("கடன் 1 (FIN-1)", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getText());
        tabs.getChildAt(0).performClick();
        // For FIN-1, 2 of 100 days are paid, and 10000 − 200 = 9800 is due. The start shown is
        // 02/03/2025, a day after the 01/03/2025 given, and 99 days later, 09/06/2025, is the last
        // day.
        assertEquals("2 / 100", text(a, R.id.tvCardDaysProgress));
        assertEquals("₹ 9,800", text(a, R.id.tvCardBalanceDue));
        assertEquals("₹ 200", text(a, R.id.tvCardRepaid));
        assertEquals("02/03/2025", text(a, R.id.tvCardStartDate));
        assertEquals("09/06/2025", text(a, R.id.tvCardEndDate));
        // History, oldest first, with the running total.
        ViewGroup rows = a.findViewById(R.id.llPaymentHistoryContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("02/03/2025", text(rows.getChildAt(0), R.id.tvPaymentDate));
        // The second history row shows the running total: 100 + 100 = 200.
        assertEquals("₹ 200", text(rows.getChildAt(1), R.id.tvPaymentTotal));

        ((ViewGroup) a.findViewById(R.id.llLoanTabsContainer)).getChildAt(2).performClick();
        // The info tab hides the accounts content, joins address and area, and shows the guarantor
        // with the guarantor's phone.
        assertEquals(View.GONE, a.findViewById(R.id.layoutTabAccountsContent).getVisibility());
        assertEquals("1 Main St, Salem", text(a, R.id.tvDetailAddressFull));
        assertEquals("Ravi (9000000001)", text(a, R.id.tvDetailGuarantorFull));
        // Call starts an Intent with a tel: URI. Edit passes the party id to NewPartyActivity.
        assertEquals("tel:9876500001", click(a, R.id.btnCallParty).getDataString());
        Intent edit = click(a, R.id.btnEditParty);
        assertEquals(NewPartyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("SK3", edit.getStringExtra("EXTRA_PARTY_ID"));
        assertEquals(NewAccountActivity.class.getName(), click(a, R.id.btnAddNewAccount).getComponent().getClassName());
    }

    @Test
    public void deletingAnInstalmentRevertsTheAccountAndDeletingThePartyRemovesAll() throws Exception {
        Party p = party("SK1", "Lakshmi", "9876500002", "Attur", loan("FIN-1", "SK1", 10000, 3, "01/03/2025"));
        receipt("REC-1001", p, "FIN-1", 100, "02/03/2025");
        receipt("REC-1002", p, "FIN-1", 100, "03/03/2025");
        // A backup restore gives a receipt saved without an allocation a blank one.
        repo().insertCollectionRecord(new CollectionRecord("REC-1003", "SK1", "Lakshmi", "Attur", 100,
                "10:15 AM", "04/03/2025", "", false));
        load();
        Activity a = open(PartyDetailsActivity.class, details("SK1"));
        ViewGroup rows = a.findViewById(R.id.llPaymentHistoryContainer);

        // Row 2 is REC-1003, whose allocation is blank, yet deleting it still restores 100 to
        // FIN-1: 9700 becomes 9800.
        rows.getChildAt(2).findViewById(R.id.btnDeleteInstallment).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(9800, dbAccount("SK1", 0).getBalanceDue(), 0);
        rows.getChildAt(1).findViewById(R.id.btnDeleteInstallment).performClick();
        // Cancelling leaves both remaining rows.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.btnDeleteInstallment).performClick();
        // Deleting REC-1002 takes FIN-1 back to 1 paid day and 9900 due, both on the card and in
        // the repository.
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).contains("REC-1002"));
        assertEquals(1, rows.getChildCount());
        assertEquals("₹ 9,900", text(a, R.id.tvCardBalanceDue));
        assertEquals(1, dbAccount("SK1", 0).getCompletedDays());
        assertEquals(9900, dbAccount("SK1", 0).getBalanceDue(), 0);
        assertEquals("REC-1001", repo().getAllCollectionHistory().get(0).getReceiptNo());

        a.findViewById(R.id.btnDeleteParty).performClick();
        // Deleting the party finishes the screen and removes the party from the repository and the
        // provider, along with all of the party's receipts.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(repo().getPartyById("SK1"));
        assertNull(SampleDataProvider.getInstance().getPartyById("SK1"));
        assertEquals(0, repo().getAllCollectionHistory().size());
    }

    @Test
    public void deletingAReceiptRevertsOnlyItsLoanAndOnlyWhatItCleared() throws Exception {
        // FIN-1's last 100 was paid with 300; FIN-10 took 50.
        FinanceAccount cleared = loan("FIN-1", "SK7", 10000, 99, "01/03/2025");
        // 99 paid leaves 100 due, so the 300 overpays: the balance goes to 0 and the collected
        // total to 9900 + 300 = 10200.
        cleared.applyCollection(300);
        Party p = party("SK7", "Kannan", "9876500007", "Salem", cleared, loan("FIN-10", "SK7", 5000, 1, "01/03/2025"));
        receipt("REC-1001", p, "FIN-10", 50, "02/03/2025");
        receipt("REC-1002", p, "FIN-1", 300, "08/06/2025");
        load();
        // The screen opens on FIN-10, so history row 0 is REC-1001.
        Activity a = open(PartyDetailsActivity.class, details("SK7").putExtra("EXTRA_ACCOUNT_NO", "FIN-10"));
        ViewGroup rows = a.findViewById(R.id.llPaymentHistoryContainer);
        rows.getChildAt(0).findViewById(R.id.btnDeleteInstallment).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("FIN-10", dbAccount("SK7", 1).getAccountNumber());
        // Removing REC-1001 restores FIN-10 to 5000 and leaves FIN-1 at 0 and 10200.
        assertEquals(5000, dbAccount("SK7", 1).getBalanceDue(), 0);
        assertEquals(0, dbAccount("SK7", 0).getBalanceDue(), 0);
        assertEquals(10200, dbAccount("SK7", 0).getTotalCollected(), 0);

        ((ViewGroup) a.findViewById(R.id.llLoanTabsContainer)).getChildAt(0).performClick();
        rows.getChildAt(0).findViewById(R.id.btnDeleteInstallment).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the 300 brings collected back to 9900, but the balance returns only to 100, the
        // amount that receipt cleared, and the loan is active again.
        assertEquals(100, dbAccount("SK7", 0).getBalanceDue(), 0);
        assertEquals(9900, dbAccount("SK7", 0).getTotalCollected(), 0);
        assertEquals(ACTIVE, dbAccount("SK7", 0).getStatus());
    }

    @Test
    public void partyWithoutLoansOrPhoneOnlyInTheDatabase() throws Exception {
        party("SK5", "Selvi", "", "Omalur");
        // The party is never loaded into the provider, so the screen has to read it from the
        // database.
        TestSupport.drainDb();
        // Not yet in the shared provider: the screen reads the database.
        Activity a = open(PartyDetailsActivity.class, details("SK5"));
        assertEquals("Selvi", text(a, R.id.tvPartyDetailName));
        // With no loans, the tab strip is hidden and the info content shows directly.
        assertEquals(View.GONE, a.findViewById(R.id.scrollLoanTabs).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutTabPartyInfoContent).getVisibility());
        // Report and call both start nothing. Each shows a toast instead, because there are no
        // loans and no phone number.
        assertNull(click(a, R.id.btnLoanReport));
        assertEquals("கடன் கணக்குகள் எதுவும் இல்லை", ShadowToast.getTextOfLatestToast());
        assertNull(click(a, R.id.btnCallParty));
        assertEquals("தொலைபேசி எண் இல்லை", ShadowToast.getTextOfLatestToast());
    }
}
