/*
 * Robolectric tests for the three list screens a dashboard card opens: collection history, today's
 * collections and outstanding accounts. setUp stores three parties and four receipts through the
 * static helpers from DashboardActivityTest, then calls TestSupport.settle before any screen is
 * built. Each test then opens a screen, mostly through openFromDashboard so the card's own intent
 * is used. It checks totals, counts, row contents, search, the date filter and the party details
 * intent. The expected figures all come from that fixture: today's receipts sum to ₹300, all four
 * receipts to ₹1,000, and the owing balances to ₹9,900 plus ₹20,000.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static co.in.valdero.b2ovasoolsheet.ui.DashboardActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 11 (collection history), 12 (today's collections) and 13 (outstanding). */
@RunWith(RobolectricTestRunner.class)
public class CollectionListsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a reset app with this device approved, so the screens are not
        // turned away by the device check that DashboardActivityTest exercises.
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
        // SK1 owes on FIN-1 and has closed FIN-2; SK2 owes on FIN-1; SK3 has only a closed loan.
        var murugan = party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 1, "செயலில்"),
                loan("FIN-2", "SK1", 5000, 100, "முடிந்தது"));
        // Through loan, Murugan's FIN-1 has 1 of 100 days paid (daily 100, balance 9,900) and his
        // FIN-2 is fully paid (balance 0). Lakshmi's FIN-1 has nothing paid (daily 200, balance
        // 20,000).
        var lakshmi = party("SK2", "Lakshmi", "9876522222", "Attur", loan("FIN-1", "SK2", 20000, 0, "செயலில்"));
        // Kannan is stored but never owes anything; the outstanding search for his name expects an
        // empty list.
        party("SK3", "Kannan", "9876500003", "Omalur", loan("FIN-1", "SK3", 3000, 100, "முடிந்தது"));
        // Two receipts are dated today (100 + 200 = ₹300), one yesterday (250) and one on a fixed
        // past date (450), so the unfiltered history holds 4 records totalling ₹1,000.
        record("REC-1001", murugan, 100, day(0));
        record("REC-1002", lakshmi, 200, day(0));
        record("REC-1003", murugan, 250, day(-1));
        record("REC-1004", lakshmi, 450, "05/03/2024");
        TestSupport.settle(200);
    }

    /**
     * Opens the date filter's picker, sets a date and presses the given button, then idles the
     * main looper so labels and list are updated before the caller asserts. The month is
     * zero-based as DatePickerDialog expects, so 2 is the third month. The picker is read as the
     * latest dialog, so each call opens a fresh one.
     */
    private static void pickDate(Activity history, int year, int month, int day, int button) {
        history.findViewById(R.id.btnFilterCustomDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- job 11

    @Test
    public void historyFromDashboardShowsTodayWithTotalAndCount() throws Exception {
        // The default filter keeps only today's two receipts, 100 + 200; yesterday's 250 and the
        // older 450 are left out.
        Activity history = openFromDashboard(R.id.cardNavHistory, CollectionHistoryActivity.class);

        assertEquals("₹300", text(history, R.id.tvHistTotalAmount));
        assertEquals("2 வசூல்கள்", text(history, R.id.tvHistCountBadge));
        // The row is found by its receipt label rather than by position, so list order does not
        // matter here.
        View row = row(history, R.id.rvCollectionHistory, R.id.tvHistReceiptNo, "ரசீது: REC-1001");
        assertEquals("Murugan", text(row, R.id.tvHistPartyName));
        assertEquals("+ ₹100", text(row, R.id.tvHistAmount));
        assertEquals("பகுதி: Salem", text(row, R.id.tvHistArea));
        // The time column joins a relative-day word with the fixed time that record() stores.
        assertEquals("இன்று 10:15 AM", text(row, R.id.tvHistTime));
    }

    @Test
    public void historyPickedDateAllAndEmptyDay() throws Exception {
        // Opened before anything filled the shared provider: the screen reads the database itself.
        Activity history = Robolectric.buildActivity(CollectionHistoryActivity.class).setup().get();
        // Today's two receipts are already counted here, without any dashboard having run first.
        assertEquals("2 வசூல்கள்", text(history, R.id.tvHistCountBadge));

        // Yesterday is built from the calendar so the picked date matches the label day(-1) gives.
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_YEAR, -1);
        pickDate(history, y.get(Calendar.YEAR), y.get(Calendar.MONTH),
                y.get(Calendar.DAY_OF_MONTH), DialogInterface.BUTTON_POSITIVE);
        assertEquals(day(-1), text(history, R.id.btnFilterCustomDate));
        // Only REC-1003, for 250, is dated yesterday.
        assertEquals("₹250", text(history, R.id.tvHistTotalAmount));
        assertEquals("1 வசூல்கள்", text(history, R.id.tvHistCountBadge));
        assertEquals(List.of("நேற்று 10:15 AM"), column(history, R.id.rvCollectionHistory, R.id.tvHistTime));

        // Month index 2 with day 5 picks REC-1004's fixed date; its time label carries the full
        // date instead of a relative word.
        pickDate(history, 2024, 2, 5, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("05/03/2024 10:15 AM"), column(history, R.id.rvCollectionHistory, R.id.tvHistTime));

        // The following day has no receipts: the total drops to ₹0, the empty view replaces the
        // list, and the subtitle starts with the picked date.
        pickDate(history, 2024, 2, 6, DialogInterface.BUTTON_POSITIVE);
        assertEquals("₹0", text(history, R.id.tvHistTotalAmount));
        assertEquals(View.VISIBLE, history.findViewById(R.id.layoutEmptyHistory).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rvCollectionHistory).getVisibility());
        assertTrue(text(history, R.id.tvEmptyHistorySubtitle).startsWith("06/03/2024 "));

        // The neutral button clears the filter instead of applying the picked day. The button
        // shows the all-dates label and every receipt returns: 100 + 200 + 250 + 450 = ₹1,000 over
        // 4 records.
        pickDate(history, 2024, 2, 6, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(history.getString(R.string.filter_date_all), text(history, R.id.btnFilterCustomDate));
        assertEquals("₹1,000", text(history, R.id.tvHistTotalAmount));
        assertEquals("4 வசூல்கள்", text(history, R.id.tvHistCountBadge));
        assertEquals(View.VISIBLE, history.findViewById(R.id.rvCollectionHistory).getVisibility());
    }

    // ---- job 12

    @Test
    public void todayFromDashboardListsReceiptsAndOpensParty() throws Exception {
        Activity today = openFromDashboard(R.id.cardDashTodayCollection, TodayVasoolActivity.class);

        // ₹ 300 comes from one receipt each for SK1 and SK2 today, hence 2 parties.
        assertEquals("₹ 300", text(today, R.id.tvTodayVasoolTotalAmount));
        assertEquals("2", text(today, R.id.tvTodayVasoolPartiesCount));
        View row = row(today, R.id.rvTodayVasool, R.id.tvVasoolPartyCode, "SK1");
        assertEquals("Murugan", text(row, R.id.tvVasoolPartyName));
        assertEquals("+ ₹ 100", text(row, R.id.tvVasoolTodayPaid));
        // Instalment of the account still owing only; balance over all accounts.
        assertEquals("₹ 100 / நாள்", text(row, R.id.tvVasoolEmiAmount));
        // Worked: 9,900 on FIN-1 plus 0 on the closed FIN-2. The accounts count of 2 still
        // includes the closed loan.
        assertEquals("₹ 9,900", text(row, R.id.tvVasoolRemainingBalance));
        assertEquals("2 கணக்குகள்", text(row, R.id.tvVasoolAccountsCount));
        assertEquals("REC-1001", text(row, R.id.tvVasoolReceiptNo));

        // Tapping the card starts party details with the party id and its owing account number as
        // extras.
        row.findViewById(R.id.cardTodayVasoolItem).performClick();
        Intent details = Shadows.shadowOf(today).getNextStartedActivity();
        assertEquals(PartyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SK1", details.getStringExtra("EXTRA_PARTY_ID"));
        assertEquals("FIN-1", details.getStringExtra("EXTRA_ACCOUNT_NO"));
    }

    @Test
    public void todaySearchClearAndRecordNewFromEmptyList() throws Exception {
        Activity today = openFromDashboard(R.id.cardDashTodayCollection, TodayVasoolActivity.class);
        EditText search = today.findViewById(R.id.etSearchVasool);

        // Each pair is a query and the single party code it must leave. The queries are a name in
        // another case, a phone fragment only Lakshmi's number contains, a receipt number, an area
        // and a party code. The query is also the assertion message, so a failure names it.
        String[][] cases = {{"lakshmi", "SK2"}, {"522222", "SK2"}, {"rec-1001", "SK1"}, {"salem", "SK1"}, {"sk2", "SK2"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            assertEquals(c[0], List.of(c[1]), column(today, R.id.rvTodayVasool, R.id.tvVasoolPartyCode));
        }
        // The clear button shows while the box holds text. Clicking it empties the search,
        // restores both of today's rows and hides the button again.
        assertEquals(View.VISIBLE, today.findViewById(R.id.btnClearSearch).getVisibility());
        today.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(2, rows(today.findViewById(R.id.rvTodayVasool)).size());
        assertEquals(View.GONE, today.findViewById(R.id.btnClearSearch).getVisibility());

        // Yesterday's receipt is not today's; nothing matching shows the record-new button.
        search.setText("REC-1003");
        assertEquals(View.VISIBLE, today.findViewById(R.id.llEmptyTodayVasool).getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.rvTodayVasool).getVisibility());
        // The empty state's button starts daily collection and finishes this screen.
        today.findViewById(R.id.btnEmptyRecordVasool).performClick();
        assertEquals(DailyCollectionActivity.class.getName(),
                Shadows.shadowOf(today).getNextStartedActivity().getComponent().getClassName());
        assertTrue(today.isFinishing());
    }

    // ---- job 13

    @Test
    public void outstandingFromDashboardListsOwingAccountsAndOpensParty() throws Exception {
        Activity out = openFromDashboard(R.id.cardDashOutstanding, OutstandingDetailsActivity.class);

        // Closed, fully paid accounts are left out.
        assertEquals("₹ 29,900", text(out, R.id.tvOutTotalAmount));
        // 9,900 on SK1's FIN-1 plus 20,000 on SK2's FIN-1 gives ₹ 29,900. SK1's FIN-2 and Kannan's
        // loan are excluded, which leaves 2 accounts.
        assertEquals("2", text(out, R.id.tvOutAccountsCount));
        View row = row(out, R.id.rvOutstandingDetails, R.id.tvOutPartyCode, "SK1");
        assertEquals("Murugan", text(row, R.id.tvOutPartyName));
        assertEquals("FIN-1", text(row, R.id.tvOutAccountNo));
        assertEquals("₹ 9,900", text(row, R.id.tvOutRemainingBalance));
        assertEquals("₹ 100 / நாள்", text(row, R.id.tvOutEmiAmount));
        // 99 days remain: the 100-day term minus the 1 completed day.
        assertEquals("99 நாட்கள் மீதி", text(row, R.id.tvOutRemainingDays));
        assertEquals("9876500001", text(row, R.id.tvOutPhone));

        // As on the today screen, the card passes the party id and account number on to party
        // details.
        row.findViewById(R.id.cardOutstandingItem).performClick();
        Intent details = Shadows.shadowOf(out).getNextStartedActivity();
        assertEquals(PartyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SK1", details.getStringExtra("EXTRA_PARTY_ID"));
        assertEquals("FIN-1", details.getStringExtra("EXTRA_ACCOUNT_NO"));
    }

    @Test
    public void outstandingSearchAndClear() throws Exception {
        Activity out = openFromDashboard(R.id.cardDashOutstanding, OutstandingDetailsActivity.class);
        EditText search = out.findViewById(R.id.etSearchOutstanding);

        // An uppercase name, a lowercase area, a lowercase code and Lakshmi's phone fragment each
        // narrow the list to one party.
        String[][] cases = {{"MURUGAN", "SK1"}, {"attur", "SK2"}, {"sk2", "SK2"}, {"522222", "SK2"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            assertEquals(c[0], List.of(c[1]), column(out, R.id.rvOutstandingDetails, R.id.tvOutPartyCode));
        }
        // Both owing rows share the account number FIN-1, so that query in lowercase keeps both.
        search.setText("fin-1");
        assertEquals(2, rows(out.findViewById(R.id.rvOutstandingDetails)).size());
        search.setText("Kannan"); // only a closed loan
        assertEquals(View.VISIBLE, out.findViewById(R.id.llEmptyOutstanding).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.rvOutstandingDetails).getVisibility());

        // Clearing empties the text itself, which restores both rows and hides the button.
        out.findViewById(R.id.btnClearSearchOutstanding).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, rows(out.findViewById(R.id.rvOutstandingDetails)).size());
        assertEquals(View.GONE, out.findViewById(R.id.btnClearSearchOutstanding).getVisibility());
    }
}
