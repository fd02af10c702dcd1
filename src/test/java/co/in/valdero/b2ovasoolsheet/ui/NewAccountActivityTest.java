/*
 * Exercises the new finance account screen, with two parties saved and loaded into the shared
 * provider in setUp: SK1 without loans, and SK2 with FIN-1. One test opens the screen from SK2's
 * details, checks the live disbursal and daily-due figures, picks a start date and confirms. The
 * other opens it without a party extra, checks principal validation, and cancels the confirmation.
 * Results are read from SampleDataProvider and the repository through helpers imported from
 * PartyDetailsActivityTest.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.repo;
import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static co.in.valdero.b2ovasoolsheet.ui.PartyDetailsActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Job 9: a new finance account, opened from the party details' add-account button. */
@RunWith(RobolectricTestRunner.class)
public class NewAccountActivityTest {
    /**
     * The screen under test. Each test sets it before type or error is used.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
        party("SK1", "Kumar", "9876500003", "Attur");
        party("SK2", "Lakshmi", "9876500002", "Salem", loan("FIN-1", "SK2", 10000, 4, "01/03/2025"));
        load();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.drainDb();
    }

    private void type(int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private String error() {
        // getError returns null when no error is set, so calling this then throws
        // NullPointerException.
        return ((EditText) a.findViewById(R.id.etPrincipalAmount)).getError().toString();
    }

    @Test
    public void createsTheAccountWithItsDailyDueAndChosenDate() throws Exception {
        Activity details = open(PartyDetailsActivity.class, details("SK2"));
        a = open(NewAccountActivity.class, click(details, R.id.btnAddNewAccount));
        Spinner spinner = a.findViewById(R.id.spinnerPartySelection);
        // Opened for SK2, the spinner offers only that party, labelled as name (area), and the
        // start date defaults to today.
        assertEquals(1, spinner.getCount());
        assertEquals("Lakshmi (Salem)", spinner.getSelectedItem());
        assertEquals(day(0), text(a, R.id.etStartDate));

        // 20000 − 1500 = 18500 is disbursed, while the daily due stays at 20000/100 = 200. The
        // document charge lowers only the disbursal.
        type(R.id.etPrincipalAmount, "20000");
        type(R.id.etDocCharge, "1500");
        assertEquals("₹18500", text(a, R.id.tvDisbursalAmount));
        assertEquals("₹200 / நாள் (100 தவணைகள்)", text(a, R.id.tvDailyDueCalculation));
        a.findViewById(R.id.etStartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 3 is April, and the field shows 05/04/2025.
        picker.updateDate(2025, 3, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("05/04/2025", text(a, R.id.etStartDate));

        a.findViewById(R.id.btnCreateAccount).performClick();
        String asked = press(DialogInterface.BUTTON_POSITIVE);
        // The confirmation names FIN-2, since SK2 already has FIN-1, along with the principal and
        // the daily due. The trailing newline makes ₹200 match as the whole amount, not as the
        // prefix of ₹2000.
        assertTrue(asked, asked.contains("FIN-2") && asked.contains("₹20000") && asked.contains("₹200\n"));
        assertEquals(a.getString(R.string.msg_account_created), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The new account appears in both the shared provider and the repository.
        assertEquals(2, SampleDataProvider.getInstance().getPartyById("SK2").getAccounts().size());
        FinanceAccount f = dbAccount("SK2", 1);
        // The balance due starts at the full principal of 20000, not the 18500 disbursed.
        assertEquals("FIN-2 20000 1500 200 100 20000 05/04/2025 " + ACTIVE, f.getAccountNumber() + " " + (int) f.getPrincipalAmount()
                + " " + (int) f.getDocCharge() + " " + (int) f.getDailyInstallment() + " " + f.getTotalDays() + " "
                + (int) f.getBalanceDue() + " " + f.getStartDate() + " " + f.getStatus());
    }

    @Test
    public void refusesMissingOrBadPrincipalAndSavesNothingOnCancel() throws Exception {
        // Without a party extra every party is offered, newest first.
        a = open(NewAccountActivity.class, new Intent(TestSupport.app(), NewAccountActivity.class));
        Spinner spinner = a.findViewById(R.id.spinnerPartySelection);
        assertEquals(2, spinner.getCount());
        // An empty principal and a lone "." draw different errors, and neither opens a
        // confirmation dialog.
        a.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals("கடன் தொகையை உள்ளிடவும்", error());
        type(R.id.etPrincipalAmount, ".");
        a.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals("செல்லுபடியாகும் தொகையை உள்ளிடவும்", error());
        assertNull(ShadowDialog.getLatestDialog());

        // A charge above the principal leaves nothing to hand over.
        type(R.id.etPrincipalAmount, "1550");
        type(R.id.etDocCharge, "2000");
        // 1550 − 2000 would be −450, which is shown as ₹0. The daily due of 1550/100 = 15.5 is
        // shown rounded as ₹16.
        assertEquals("₹0", text(a, R.id.tvDisbursalAmount));
        assertEquals("₹16 / நாள் (100 தவணைகள்)", text(a, R.id.tvDailyDueCalculation));
        // SK2 was saved after SK1, so with newest first, index 1 is Kumar (SK1).
        spinner.setSelection(1);
        a.findViewById(R.id.btnCreateAccount).performClick();
        // Cancelling the confirmation keeps the screen open and leaves SK1 with no accounts in the
        // repository.
        assertTrue(press(DialogInterface.BUTTON_NEGATIVE).contains("Kumar"));
        assertFalse(a.isFinishing());
        assertEquals(0, repo().getPartyById("SK1").getAccounts().size());
    }
}
