/*
 * Robolectric tests for the daily collection screen and its payment sheet. setUp stores two
 * parties whose loans started days ago, using the PartyDetailsActivityTest helpers; openScreen
 * calls load and starts the screen with an extra-less intent. row finds a party's list row,
 * openSheet taps that row's collect button and keeps the dialog that appears, and confirm presses
 * the sheet's confirm button and returns the latest toast. The tests check the due figures, the
 * automatic and manual split of a received amount across a party's accounts, the refusal messages,
 * the list filters, and what is stored after a save or a refusal.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.repo;
import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static co.in.valdero.b2ovasoolsheet.ui.PartyDetailsActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Job 10: daily collection, opened as the dashboard's card opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class DailyCollectionActivityTest {
    /**
     * Kept from setUp so a test can add a receipt for this party before the screen opens.
     */
    private Party murugan;
    /**
     * The controller is kept so a test can run a pause and resume cycle after saving.
     */
    private ActivityController<DailyCollectionActivity> screen;
    private Activity a;
    /**
     * The payment sheet from the last openSheet call; shown, field and alloc all look up views
     * inside it.
     */
    private Dialog sheet;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
        // Loans given three days ago: two instalments have fallen due on each.
        murugan = party("SK1", "Murugan", "9876500001", "Salem",
                loan("FIN-1", "SK1", 10000, 0, day(-3)), loan("FIN-2", "SK1", 5000, 0, day(-3)));
        // Lakshmi gives a second party and a second area, Attur.
        party("SK2", "Lakshmi", "9876500002", "Attur", loan("FIN-1", "SK2", 20000, 0, day(-1)));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.drainDb();
    }

    /**
     * load() is called before the activity is built and settle after it, so the list checks run
     * against a populated screen.
     */
    private void openScreen() throws Exception {
        load();
        screen = Robolectric.buildActivity(DailyCollectionActivity.class,
                new Intent(TestSupport.app(), DailyCollectionActivity.class)).setup();
        a = screen.get();
        settle();
    }

    /**
     * Lays the list out at a fixed 1080 by 4000 so its child rows exist, then returns the first
     * row whose name matches. Rows beyond that height are not found, and a missing name fails the
     * test.
     */
    private View row(String name) {
        RecyclerView rv = a.findViewById(R.id.rvDailyParties);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(text(rv.getChildAt(i), R.id.tvRowPartyName))) return rv.getChildAt(i);
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * The sheet is taken as the latest dialog after settling, so any later dialog would replace it
     * in this lookup.
     */
    private void openSheet(String name) throws Exception {
        row(name).findViewById(R.id.btnRowCollectPayment).performClick();
        settle();
        sheet = ShadowDialog.getLatestDialog();
    }

    private String shown(int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private EditText field(int id) {
        return sheet.findViewById(id);
    }

    /**
     * Allocation rows sit in the container in account order: index 0 is FIN-1 (instalment 100) and
     * index 1 is FIN-2 (instalment 50) in these tests.
     */
    private EditText alloc(int i) {
        return ((ViewGroup) sheet.findViewById(R.id.llAllocationAccountsContainer)).getChildAt(i).findViewById(R.id.etAllocAmount);
    }

    /**
     * When the sheet refuses, the toast returned is the error. When it accepts, a confirmation
     * dialog follows, and the caller answers it with press.
     */
    private String confirm() throws Exception {
        sheet.findViewById(R.id.btnConfirmCollection).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void collectsSplitsAcrossActiveAccountsAndSaves() throws Exception {
        openScreen();
        assertEquals("2 நபர்கள்", text(a, R.id.tvPartyCount));
        assertEquals("செலுத்த வேண்டும்", text(row("Lakshmi"), R.id.tvRowPaidStatusBadge));

        openSheet("Murugan");
        // Due is the daily sum 100 + 50 and the balance is 10,000 + 5,000. Previous pending is two
        // fallen-due instalments on each loan: 2 × 100 + 2 × 50 = 300.
        assertEquals("₹150", shown(R.id.tvCollPartyDue));
        assertEquals("₹15000", shown(R.id.tvCollPartyBalance));
        assertEquals("₹300", shown(R.id.tvCollPartyPrevPending));
        // The received amount starts at today's due, split one instalment per account.
        assertEquals("150", field(R.id.etTotalReceived).getText().toString());
        assertEquals("100", alloc(0).getText().toString());
        assertEquals("50", alloc(1).getText().toString());
        // Auto mode: one instalment each, the rest to the first loan.
        field(R.id.etTotalReceived).setText("250");
        // 250 − 100 − 50 leaves 100, which goes to FIN-1: 100 + 100 = 200, so nothing remains
        // unallocated.
        assertEquals("200", alloc(0).getText().toString());
        assertEquals("மீதி: ₹0", shown(R.id.tvUnallocatedRemaining));

        confirm();
        // The confirmation text names the total. The positive button saves, shows the saved toast
        // and closes the sheet.
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).contains("₹250"));
        assertEquals(a.getString(R.string.msg_collection_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
        // One record is expected per account that got money, compared as a set so their order does
        // not matter.
        Set<String> saved = new HashSet<>();
        for (CollectionRecord r : repo().getAllCollectionHistory()) {
            saved.add(r.getPartyId() + " " + r.getDate() + " " + r.getAllocationSummary() + " " + (int) r.getAmount());
        }
        assertEquals(new HashSet<>(Arrays.asList("SK1 " + day(0) + " FIN-1 (₹200) 200",
                "SK1 " + day(0) + " FIN-2 (₹50) 50")), saved);
        FinanceAccount fin1 = dbAccount("SK1", 0);
        // FIN-1 took 200 at 100 a day: 2 days completed and 10,000 − 200 = 9,800 left. FIN-2 took
        // 50: 5,000 − 50 = 4,950.
        assertEquals("2 200 9800", fin1.getCompletedDays() + " " + (int) fin1.getTotalCollected() + " " + (int) fin1.getBalanceDue());
        assertEquals(4950, dbAccount("SK1", 1).getBalanceDue(), 0);

        assertEquals("✓ இன்று வசூலானது", text(row("Murugan"), R.id.tvRowPaidStatusBadge));
        assertEquals("₹0", text(row("Murugan"), R.id.tvRowPartyDailyDue));
        // After a pause and resume, the row balance reads 9,800 + 4,950 = 14,750.
        screen.pause().resume();
        assertEquals("₹14750", text(row("Murugan"), R.id.tvRowPartyBalanceDue));
    }

    @Test
    public void areaSpinnerAndSearchNarrowTheList() throws Exception {
        openScreen();
        Spinner areas = a.findViewById(R.id.spinnerCollArea);
        // There are three entries: position 0 is the unfiltered choice, since selecting it lets
        // both parties show again, and the two areas follow, with Salem at position 2.
        assertEquals(3, areas.getCount());
        assertEquals("Salem", areas.getItemAtPosition(2));
        areas.setSelection(2);
        settle();
        assertEquals("1 நபர்கள்", text(a, R.id.tvPartyCount));
        row("Murugan");
        areas.setSelection(0);
        settle();

        EditText search = a.findViewById(R.id.etSearchParty);
        // Search ignores case and matches phone fragments; 0001 appears only in Murugan's number.
        search.setText("LAKSH");
        assertEquals("1 நபர்கள்", text(a, R.id.tvPartyCount));
        search.setText("0001");
        row("Murugan");
        search.setText("nobody");
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEmptyPartiesView).getVisibility());
        a.findViewById(R.id.btnClearSearch).performClick();
        assertEquals("2 நபர்கள்", text(a, R.id.tvPartyCount));
    }

    @Test
    public void refusesEmptyBadZeroAndMismatchedAmounts() throws Exception {
        openScreen();
        openSheet("Murugan");
        EditText total = field(R.id.etTotalReceived);
        // Each bad amount is refused with its own message before anything is stored: empty, not a
        // number, and zero.
        total.setText("");
        assertEquals("பெற்ற தொகையை உள்ளிடவும்", confirm());
        total.setText(".");
        assertEquals("செல்லுபடியாகும் தொகையை உள்ளிடவும்", confirm());
        total.setText("0");
        assertEquals("தொகை 0-க்கு மேல் இருக்க வேண்டும்", confirm());

        // Manual mode: the typed split must add up to the amount received.
        sheet.findViewById(R.id.rbManualAllocation).performClick();
        total.setText("150");
        alloc(0).setText("100");
        alloc(1).setText("20");
        // With 100 + 20 typed against 150, 30 is left unallocated and confirm is refused with the
        // mismatch error.
        assertEquals("மீதி: ₹30", shown(R.id.tvUnallocatedRemaining));
        assertEquals(a.getString(R.string.err_allocation_mismatch), confirm());
        // Once the split adds up, confirm asks first; the negative answer keeps the sheet open and
        // leaves the history empty.
        alloc(1).setText("50");
        confirm();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sheet.isShowing());
        assertEquals(0, repo().getAllCollectionHistory().size());
    }

    @Test
    public void anAccountCollectedTodayIsLockedAndNotCollectedAgain() throws Exception {
        // FIN-1 already has today's receipt, so only FIN-2's 50 is due. FIN-1's allocation reads 0
        // and is disabled in manual mode.
        receipt("REC-1001", murugan, "FIN-1", 100, day(0));
        openScreen();
        openSheet("Murugan");
        assertEquals("50", field(R.id.etTotalReceived).getText().toString());
        assertEquals("0", alloc(0).getText().toString());
        sheet.findViewById(R.id.rbManualAllocation).performClick();
        assertFalse(alloc(0).isEnabled());
        assertTrue(alloc(1).isEnabled());

        // Even with an amount in the locked field, the save is refused before anything is written.
        field(R.id.etTotalReceived).setText("150");
        alloc(0).setText("100");
        alloc(1).setText("50");
        confirm();
        // The dialog after confirm reports the account already collected today, and the history
        // still holds only the earlier receipt.
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).contains("ஏற்கனவே வசூல்"));
        assertEquals(1, repo().getAllCollectionHistory().size());
    }
}
