/*
 * Checks the loan report screen, reached from party SK1's details through its report button, for
 * loans whose dates are set relative to today with TestSupport.day. openReport loads the database
 * into the shared provider, opens the details screen, and then opens the report from the Intent
 * the button click produced. rows forces a layout so that cell can read bound rows, and filter
 * clicks a summary card and returns the header text that names the active filter and its count.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static co.in.valdero.b2ovasoolsheet.ui.PartyDetailsActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.model.Party;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the day-by-day loan report, opened from the party details' report button. */
@RunWith(RobolectricTestRunner.class)
public class LoanReportActivityTest {
    /**
     * The report activity that openReport sets and that cell and filter read.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.drainDb();
    }

    private void openReport() throws Exception {
        load();
        Activity details = open(PartyDetailsActivity.class, details("SK1"));
        a = open(LoanReportActivity.class, click(details, R.id.btnLoanReport));
    }

    private RecyclerView rows() {
        // Measuring and laying out at 1080 by 1500 px makes the RecyclerView bind child views, so
        // getChildAt returns rows. Only rows that fit that height exist, which is why the tests
        // read early positions.
        RecyclerView rv = a.findViewById(R.id.rvLoanDateReport);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1500);
        return rv;
    }

    private String cell(int row, int id) {
        // row is an index among the laid-out children, which equals the adapter position only
        // while the list sits at its top.
        return text(rows().getChildAt(row), id);
    }

    private String filter(int cardId) {
        a.findViewById(cardId).performClick();
        return text(a, R.id.tvReportFilterHeader);
    }

    @Test
    public void marksDaysPaidUnpaidAndUpcomingAndFilters() throws Exception {
        // Given five days ago: instalments fall due from the next day, so day 5 is today. Three are
        // on the account, two with receipts (a restore can leave fewer); the other loan's stays out.
        Party p = party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 3, day(-5)),
                loan("FIN-2", "SK1", 4000, 1, day(-5)));
        // Receipts on days -4 and -3 belong to FIN-1. The FIN-2 receipt on day -2 must not count
        // toward FIN-1.
        receipt("REC-1001", p, "FIN-1", 100, day(-4));
        receipt("REC-1002", p, "FIN-1", 100, day(-3));
        receipt("REC-1003", p, "FIN-2", 40, day(-2));
        openReport();

        // Worked figures for FIN-1: daily 10000/100 = 100, with 3 paid giving 300. Unpaid is 100 −
        // 3 = 97 days, or 9700. Days -4 through 0 are due, five in all, which leaves 95 upcoming
        // days, or 9500.
        assertEquals("Murugan • கடன் 1 (FIN-1)", ((Toolbar) a.findViewById(R.id.toolbarLoanReport)).getSubtitle());
        assertEquals("3 நாட்கள்", text(a, R.id.tvReportPaidDaysCount));
        assertEquals("₹ 300", text(a, R.id.tvReportPaidTotalAmt));
        assertEquals("97 நாட்கள்", text(a, R.id.tvReportUnpaidDaysCount));
        assertEquals("₹ 9,700 நிலுவை", text(a, R.id.tvReportUnpaidTotalAmt));
        assertEquals("₹ 9,500", text(a, R.id.tvReportUpcomingTotalAmt));
        assertEquals("அனைத்து தவணைகளும் (100)", text(a, R.id.tvReportFilterHeader));
        // Rows 0 and 1 carry the two receipts. Row 2 (day -2) is counted as paid with no receipt,
        // row 4 is today's unpaid instalment, and row 5 is the first upcoming day.
        assertEquals(day(-4), cell(0, R.id.tvReportDate));
        assertEquals("ரசீது: REC-1001 • 10:15 AM (" + day(-4) + ")", cell(0, R.id.tvReportSubtitle));
        assertEquals("ரசீது: REC-1002 • 10:15 AM (" + day(-3) + ")", cell(1, R.id.tvReportSubtitle));
        assertEquals("தவணை தொகை பெறப்பட்டது", cell(2, R.id.tvReportSubtitle));
        assertEquals("இன்றைய தவணை இன்னும் பெறப்படவில்லை", cell(4, R.id.tvReportSubtitle));
        assertEquals("⚪ வரவிருப்பது", cell(5, R.id.tvReportStatusBadge));

        assertEquals("செலுத்திய தவணைகள் (3)", filter(R.id.cardFilterPaid));
        assertEquals(3, rows().getAdapter().getItemCount());
        // Clicking the paid card a second time turns the filter off and returns to all 100
        // instalments.
        assertEquals("அனைத்து தவணைகளும் (100)", filter(R.id.cardFilterPaid));
        // Unpaid is 5 due − 3 paid = 2: day -1, which is the first row, and today.
        assertEquals("நிலுவை தவணைகள் (2)", filter(R.id.cardFilterUnpaid));
        assertEquals(day(-1), cell(0, R.id.tvReportDate));
        assertEquals("வரவிருக்கும் தவணைகள் (95)", filter(R.id.cardFilterUpcoming));
        a.findViewById(R.id.btnResetFilter).performClick();
        // Reset restores the full list of 100 instalment rows.
        assertEquals(100, rows().getAdapter().getItemCount());
    }

    @Test
    public void paymentsAfterMaturityGetTheirOwnSection() throws Exception {
        // A 100-day loan given 120 days ago matured 20 days ago.
        Party p = party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 3, day(-120)));
        receipt("REC-1001", p, "FIN-1", 100, day(-119));
        receipt("REC-1002", p, "FIN-1", 200, day(-5));
        openReport();

        // Paid shows 2 days and 300: 100 on day -119 and 200 on day -5. Nothing is upcoming,
        // because the loan has matured.
        assertEquals("2 நாட்கள்", text(a, R.id.tvReportPaidDaysCount));
        assertEquals("₹ 300", text(a, R.id.tvReportPaidTotalAmt));
        assertEquals("0 நாட்கள்", text(a, R.id.tvReportUpcomingDaysCount));
        assertEquals("செலுத்திய தவணைகள் (2)", filter(R.id.cardFilterPaid));
        // Under the paid filter, row 0 is the day -119 instalment and row 1 is the header for
        // payments after maturity, with a badge of one record of 200. Row 2 is that receipt,
        // labelled as the first collection with +₹200.
        assertEquals("1 பதிவுகள் • ₹200", cell(1, R.id.tvSectionHeaderBadge));
        assertEquals("வசூல் 1", cell(2, R.id.tvReportDayNumber));
        assertEquals("+ ₹200", cell(2, R.id.tvReportAmount));
    }
}
