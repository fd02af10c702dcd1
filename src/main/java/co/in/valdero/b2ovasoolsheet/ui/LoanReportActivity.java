/*
 * Builds a day-by-day installment report for one loan account of one party and shows it in a
 * filterable list. onCreate resolves the party and account from intent extras, then runs
 * initViews, setupToolbar and loadReportData in that order: the toolbar and the report both read
 * currentParty and currentAccount, and the report writes into the views that initViews looks up.
 * loadReportData links collection records to the account and splits them at the maturity date. It
 * spreads in-window money over the loan days one installment at a time, appends after-maturity
 * payments under a header and fills the summary cards. applyFilter then picks the subset of
 * allItems that the nested adapter shows and restyles the three filter cards.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoanReportActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MaterialCardView cardFilterPaid, cardFilterUnpaid, cardFilterUpcoming;
    private TextView tvPaidDays, tvPaidAmt, tvUnpaidDays, tvUnpaidAmt, tvUpcomingDays, tvUpcomingAmt;
    private TextView tvReportFilterHeader, btnResetFilter;
    private RecyclerView rvReport;
    private View layoutEmpty;
    private LoanDateReportAdapter adapter;

    private SampleDataProvider dataProvider;
    private Party currentParty;
    private FinanceAccount currentAccount;
    /**
     * Fallback position of the account in the party's account list, used only when no account
     * number matches; it is also shown one-based in the toolbar subtitle.
     */
    private int loanIndex = 0;

    /**
     * Kept between calls so loadReportData can re-apply the active filter at its end, and so each
     * card's listener can tell whether a second tap should switch back to showing everything.
     */
    private int currentFilter = FILTER_ALL; // 0: ALL, 1: PAID, 2: UNPAID, 3: UPCOMING
    private static final int FILTER_ALL = 0;
    private static final int FILTER_PAID = 1;
    private static final int FILTER_UNPAID = 2;
    private static final int FILTER_UPCOMING = 3;

    /**
     * Full unfiltered report rows, cleared and rebuilt by loadReportData; applyFilter only reads
     * it and always hands the adapter a new list, so the adapter never holds this list itself.
     */
    private List<LoanDateReportItem> allItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_report);

        // The in-memory provider is asked first for both the party and the history;
        // VasoolRepository is consulted only when the provider has nothing.
        dataProvider = SampleDataProvider.getInstance();

        // 1. Read Intent Extras
        String partyId = getIntent().getStringExtra("EXTRA_PARTY_ID");
        String accountNo = getIntent().getStringExtra("EXTRA_ACCOUNT_NO");
        // A missing extra gives index 0, so the first account is picked, the same as for an
        // out-of-range index.
        loanIndex = getIntent().getIntExtra("EXTRA_LOAN_INDEX", 0);

        // 2. Fetch Party with robust fallback
        if (partyId != null) {
            // With a null partyId nothing is looked up, currentParty and currentAccount stay null,
            // and loadReportData later shows a toast and stops.
            currentParty = dataProvider.getPartyById(partyId);
            if (currentParty == null) {
                VasoolRepository repository = VasoolRepository.getInstance(this);
                currentParty = repository.getPartyById(partyId);
            }
        }
        
        // 3. Identify exact account object
        if (currentParty != null && currentParty.getAccounts() != null && !currentParty.getAccounts().isEmpty()) {
            // An account-number match takes priority over the index: if the number matches the
            // account at position 2, that account wins even when loanIndex is 0.
            if (accountNo != null) {
                for (FinanceAccount acc : currentParty.getAccounts()) {
                    if (accountNo.equals(acc.getAccountNumber())) {
                        currentAccount = acc;
                        break;
                    }
                }
            }
            if (currentAccount == null) {
                // An index that is negative or at least the list size falls back to position 0
                // rather than failing; for example, loanIndex 5 with three accounts picks the
                // first account.
                if (loanIndex >= 0 && loanIndex < currentParty.getAccounts().size()) {
                    currentAccount = currentParty.getAccounts().get(loanIndex);
                } else {
                    currentAccount = currentParty.getAccounts().get(0);
                }
            }
        }

        // Order matters: setupToolbar needs the toolbar found by initViews, and loadReportData
        // writes to the summary views and the adapter created there.
        initViews();
        setupToolbar();
        loadReportData();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarLoanReport);
        
        cardFilterPaid = findViewById(R.id.cardFilterPaid);
        cardFilterUnpaid = findViewById(R.id.cardFilterUnpaid);
        cardFilterUpcoming = findViewById(R.id.cardFilterUpcoming);
        
        tvPaidDays = findViewById(R.id.tvReportPaidDaysCount);
        tvPaidAmt = findViewById(R.id.tvReportPaidTotalAmt);
        tvUnpaidDays = findViewById(R.id.tvReportUnpaidDaysCount);
        tvUnpaidAmt = findViewById(R.id.tvReportUnpaidTotalAmt);
        tvUpcomingDays = findViewById(R.id.tvReportUpcomingDaysCount);
        tvUpcomingAmt = findViewById(R.id.tvReportUpcomingTotalAmt);
        
        tvReportFilterHeader = findViewById(R.id.tvReportFilterHeader);
        btnResetFilter = findViewById(R.id.btnResetFilter);
        rvReport = findViewById(R.id.rvLoanDateReport);
        layoutEmpty = findViewById(R.id.layoutEmptyReport);

        rvReport.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so the RecyclerView has an adapter before any data exists;
        // applyFilter later swaps in each filtered list through setList.
        adapter = new LoanDateReportAdapter(new ArrayList<>());
        rvReport.setAdapter(adapter);

        setupFilterListeners();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        String partyName = (currentParty != null && currentParty.getName() != null) ? currentParty.getName() : "";
        // Empty strings keep the subtitle buildable when the party or account could not be
        // resolved.
        String accFormatted = (currentAccount != null) ? Party.formatAccountId(currentAccount.getAccountNumber()) : "";
        
        toolbar.setTitle("வசூல் தவணை அறிக்கை");
        // The loan number comes from the index extra, not from the account actually matched, and
        // is shown one-based: index 0 appears as 1.
        toolbar.setSubtitle(partyName + " • கடன் " + (loanIndex + 1) + " (" + accFormatted + ")");
    }

    private void loadReportData() {
        // Without an account there is nothing to schedule, so the cards keep their layout text and
        // applyFilter is not called.
        if (currentAccount == null) {
            Toast.makeText(this, "கடன் விவரங்கள் கிடைக்கவில்லை", Toast.LENGTH_SHORT).show();
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        
        // Define loan start date
        Calendar startCal = Calendar.getInstance();
        // If the start date is missing or fails to parse, startCal keeps the current date and
        // time, so day 1 becomes tomorrow; hyphens are turned into slashes so dd-MM-yyyy text
        // parses too.
        String startDateStr = currentAccount.getStartDate();
        if (startDateStr != null && !startDateStr.isEmpty()) {
            try {
                Date parsed = sdf.parse(startDateStr.replace('-', '/'));
                if (parsed != null) startCal.setTime(parsed);
            } catch (Exception ignored) {}
        }
        
        // Today is cut to midnight because every dayCal is also cut to midnight, so before and
        // equals compare dates only.
        Calendar todayCal = Calendar.getInstance();
        // Zero out time for todayCal to compare pure dates
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);

        // Non-positive values fall back to 100 days and 100.0 per day, which also keeps the later
        // sumPaid / dailyInst division away from zero.
        int totalD = currentAccount.getTotalDays() > 0 ? currentAccount.getTotalDays() : 100;
        double dailyInst = currentAccount.getDailyInstallment() > 0 ? currentAccount.getDailyInstallment() : 100.0;

        // 1. Fetch actual collection history records for this party and account
        List<CollectionRecord> allHistory = dataProvider.getHistory();
        // An empty or null provider history means the repository's full collection history is used
        // instead.
        if (allHistory == null || allHistory.isEmpty()) {
            VasoolRepository repository = VasoolRepository.getInstance(this);
            allHistory = repository.getAllCollectionHistory();
        }

        List<CollectionRecord> linkedCollections = new ArrayList<>();
        if (allHistory != null && currentParty != null) {
            String accNo = currentAccount.getAccountNumber();
            for (CollectionRecord r : allHistory) {
                // Records of any other party are skipped; this expects currentParty to have a
                // non-null id.
                boolean partyMatch = currentParty.getId().equals(r.getPartyId());
                if (!partyMatch) continue;

                // With no account number to match, every record of the party is linked to this
                // account.
                if (accNo == null) {
                    linkedCollections.add(r);
                    continue;
                }

                // Records without an allocation summary are kept; otherwise an entry must name the account number
                boolean accMatch = r.getAllocationSummary() == null || SampleDataProvider.summaryNamesAccount(r.getAllocationSummary(), accNo);
                if (accMatch) {
                    linkedCollections.add(r);
                }
            }
        }

        // Reverse the history order
        Collections.reverse(linkedCollections);

        // Payments dated after the maturity day go into a separate "After Maturity" group.
        Calendar maturityCal = (Calendar) startCal.clone();
        // Maturity is the start date plus totalD days, which is the same date as the last
        // installment row built below (day totalD). The linked list was reversed above, and
        // buckets are later consumed in that order, so the first record here fills day 1 onwards.
        maturityCal.add(Calendar.DAY_OF_YEAR, totalD);
        // Set maturityCal to end-of-day so precise dd/MM/yyyy comparisons are inclusive
        maturityCal.set(Calendar.HOUR_OF_DAY, 23);
        maturityCal.set(Calendar.MINUTE, 59);
        maturityCal.set(Calendar.SECOND, 59);
        maturityCal.set(Calendar.MILLISECOND, 999);

        List<CollectionRecord> inWindowCollections = new ArrayList<>();
        List<CollectionRecord> afterMaturityCollections = new ArrayList<>();

        // Each linked record goes into exactly one of the two lists: in-window or after-maturity.
        for (CollectionRecord r : linkedCollections) {
            String recDate = r.getDate();
            Calendar rCal = Calendar.getInstance();
            boolean inWindow = true;

            // Records with a null, blank or unparseable date stay in the in-window list.
            if (recDate != null && !recDate.trim().isEmpty()) {
                try {
                    Date parsed = sdf.parse(recDate.trim().replace('-', '/'));
                    if (parsed != null) {
                        rCal.setTime(parsed);
                        // Setting noon keeps a record dated on the maturity day before the
                        // 23:59:59.999 cut-off, while a record dated on the next day falls after
                        // it.
                        rCal.set(Calendar.HOUR_OF_DAY, 12);
                        if (rCal.after(maturityCal)) {
                            inWindow = false; // strictly beyond maturity date → after-maturity bucket
                        }
                    }
                } catch (Exception ignored) {
                    // If date is unparseable, treat as in-window to avoid hiding data
                }
            }

            if (inWindow) {
                inWindowCollections.add(r);
            } else {
                afterMaturityCollections.add(r);
            }
        }

        // 2. Build list of collection buckets to match against daily installments (for days T+1..T+totalD)
        class PaymentBucket {
            /**
             * A record and the part of its money not yet assigned to days; a null record stands
             * for collected money that no record explains.
             */
            CollectionRecord record;
            double remainingAmount;
            PaymentBucket(CollectionRecord record, double amount) {
                this.record = record;
                this.remainingAmount = amount;
            }
        }

        List<PaymentBucket> paymentBuckets = new ArrayList<>();
        double totalAllocatedAmount = 0;

        for (CollectionRecord r : inWindowCollections) {
            // Uses the share named for this account in the allocation summary when one can be
            // parsed, otherwise the whole record amount.
            double amt = getAccountAmountFromRecord(r, currentAccount.getAccountNumber());
            // getAccountAmountFromRecord can still return 0 when the summary holds a parsed zero,
            // for example a bracket containing only "0"; the record's full amount is then used
            // instead.
            if (amt <= 0) {
                amt = r.getAmount(); // direct fallback
            }
            // Records whose amount is zero or negative get no bucket and add nothing to
            // totalAllocatedAmount.
            if (amt > 0) {
                paymentBuckets.add(new PaymentBucket(r, amt));
                totalAllocatedAmount += amt;
            }
        }

        // Compute the total of after-maturity payments so we can offset them from currentAccount.totalCollected
        double afterMaturityTotal = 0;
        // Summed with the same fallback as the in-window loop, but without a positive check, so
        // every after-maturity record contributes its amount.
        for (CollectionRecord r : afterMaturityCollections) {
            double amt = getAccountAmountFromRecord(r, currentAccount.getAccountNumber());
            if (amt <= 0) amt = r.getAmount();
            afterMaturityTotal += amt;
        }

        // Reconcile: in-window bucket should hold the portion of totalCollected that belongs
        // to the loan window (T+1..T+totalD).  Use afterMaturityTotal to exclude late payments.
        double inWindowExpected = currentAccount.getTotalCollected() - afterMaturityTotal;
        // When the account's stored total, minus late payments, exceeds what the in-window records
        // explain by more than 0.01, the difference becomes a record-less bucket at the end. For
        // example, totalCollected 1500, no late payments and records worth 1200 give a 300 bucket,
        // which marks three more days paid at 100 per day. The code never shrinks buckets when
        // records exceed the stored total.
        if (inWindowExpected > totalAllocatedAmount + 0.01) {
            paymentBuckets.add(new PaymentBucket(null, inWindowExpected - totalAllocatedAmount));
        }

        // 3. Iterate over loan days and build allItems (only main 1..totalD days)
        allItems.clear();
        double sumPaid = 0;
        int paidDays = 0;
        double sumUpcoming = 0;
        int upcomingDays = 0;

        // Only ever moves forward, so each bucket is drained before the next one is used.
        int bucketIndex = 0;

        for (int i = 0; i < totalD; i++) {
            Calendar dayCal = (Calendar) startCal.clone();
            // Day n is n days after the start date, so the start date itself carries no
            // installment.
            dayCal.add(Calendar.DAY_OF_YEAR, i + 1);
            
            // Strip time
            dayCal.set(Calendar.HOUR_OF_DAY, 0);
            dayCal.set(Calendar.MINUTE, 0);
            dayCal.set(Calendar.SECOND, 0);
            dayCal.set(Calendar.MILLISECOND, 0);
            
            String dateStr = sdf.format(dayCal.getTime());
            
            LoanDateReportItem item = new LoanDateReportItem();
            item.viewType = LoanDateReportAdapter.TYPE_ITEM;
            item.dayNumber = i + 1;
            item.title = "தவணை " + (i + 1);
            item.dateFormatted = dateStr;
            
            // Buckets with at most 0.01 left are skipped, so rounding residue never counts as a
            // payment.
            while (bucketIndex < paymentBuckets.size() && paymentBuckets.get(bucketIndex).remainingAmount <= 0.01) {
                bucketIndex++;
            }
            
            if (bucketIndex < paymentBuckets.size()) {
                PaymentBucket bucket = paymentBuckets.get(bucketIndex);
                // A day takes at most one installment from one bucket and never combines two
                // buckets. For example, with a 250 bucket and dailyInst 100, days 1 and 2 take 100
                // each, and day 3 takes the last 50 and still counts as paid; day 4 moves to the
                // next bucket.
                double toAllocate = Math.min(dailyInst, bucket.remainingAmount);
                bucket.remainingAmount -= toAllocate;
                
                item.status = 1; // PAID
                // The row always shows the full installment, not the part actually taken, and days
                // are filled regardless of their date, so advance payments mark future days paid.
                item.amount = dailyInst;
                
                CollectionRecord r = bucket.record;
                // The record-less remainder bucket has no receipt, so its days get the generic
                // received subtitle.
                String receipt = (r != null && r.getReceiptNo() != null) ? r.getReceiptNo() : "";
                String time = (r != null && r.getTime() != null) ? r.getTime() : "";
                String recDate = (r != null && r.getDate() != null) ? r.getDate() : "";
                
                if (!receipt.isEmpty()) {
                    item.subtitle = "ரசீது: " + receipt + (time.isEmpty() ? "" : " • " + time) + (recDate.isEmpty() ? "" : " (" + recDate + ")");
                } else {
                    item.subtitle = "தவணை தொகை பெறப்பட்டது";
                }
                
                sumPaid += item.amount;
                paidDays++;
            } else {
                // With no money left, a past day and today are both marked unpaid with different
                // subtitles, and later days are upcoming. Unpaid rows add to no running total; the
                // unpaid card is worked out from sumPaid instead.
                if (dayCal.before(todayCal)) {
                    item.status = 2; // UNPAID
                    item.amount = dailyInst;
                    item.subtitle = "அன்றைய தவணை செலுத்தப்படவில்லை";
                } else if (dayCal.equals(todayCal)) {
                    item.status = 2; // UNPAID (not paid yet today but due today)
                    item.amount = dailyInst;
                    item.subtitle = "இன்றைய தவணை இன்னும் பெறப்படவில்லை";
                } else {
                    item.status = 3; // UPCOMING
                    item.amount = dailyInst;
                    item.subtitle = "வருங்கால தவணை தேதி";
                    sumUpcoming += item.amount;
                    upcomingDays++;
                }
            }
            
            allItems.add(item);
        }

        // 4. If there are after-maturity payments, append a section header + those items
        if (!afterMaturityCollections.isEmpty()) {
            // Section header
            LoanDateReportItem header = new LoanDateReportItem();
            // Status 4 is set on the header too, but the adapter uses only the header text fields
            // for header rows.
            header.viewType = LoanDateReportAdapter.TYPE_HEADER;
            header.status = 4;   // AFTER MATURITY
            header.headerTitle = "முடிவு தேதிக்கு பின் பெற்ற வசூல்";
            // The badge shows the record count and afterMaturityTotal with grouping and no
            // decimals.
            header.headerBadge = String.format(Locale.getDefault(),
                    "%d பதிவுகள் • ₹%,.0f", afterMaturityCollections.size(), afterMaturityTotal);
            allItems.add(header);

            int extraDay = 0;
            for (CollectionRecord r : afterMaturityCollections) {
                // Late items show the record's own amount, not the daily installment, and are
                // numbered from 1 separately from the loan days.
                double amt = getAccountAmountFromRecord(r, currentAccount.getAccountNumber());
                if (amt <= 0) amt = r.getAmount();

                extraDay++;
                LoanDateReportItem item = new LoanDateReportItem();
                item.viewType = LoanDateReportAdapter.TYPE_ITEM;
                item.dayNumber = extraDay;
                item.title = "வசூல் " + extraDay;
                item.dateFormatted = r.getDate() != null ? r.getDate() : "-";
                item.status = 4; // AFTER MATURITY
                item.amount = amt;

                String receipt = r.getReceiptNo() != null ? r.getReceiptNo() : "";
                String time = r.getTime() != null ? r.getTime() : "";
                String recDate = r.getDate() != null ? r.getDate() : "";
                item.subtitle = (receipt.isEmpty() ? "" : "ரசீது: " + receipt)
                        + (time.isEmpty() ? "" : " • " + time)
                        + (recDate.isEmpty() ? "" : " (" + recDate + ")");
                if (item.subtitle.isEmpty()) item.subtitle = "காலாவதியான வசூல் தொகை";

                // Late collections also add to sumPaid and paidDays, so the paid card counts
                // installment days and late records together.
                sumPaid += amt;
                paidDays++;
                allItems.add(item);
            }
        }

        // 5. Build cards summary counts & stats
        tvPaidDays.setText(paidDays + " நாட்கள்");
        // Formatted with grouping separators and no decimals in the default locale.
        tvPaidAmt.setText(String.format(Locale.getDefault(), "₹ %,.0f", sumPaid));
        
        // Unpaid days are estimated from money rather than counted from unpaid rows. For example,
        // totalD 100, dailyInst 100 and sumPaid 2350 round to 24 paid days, leaving 76. The result
        // is clamped at 0 when more was paid than the loan needs.
        int unpaidDays = Math.max(0, totalD - (int) Math.round(sumPaid / dailyInst));
        // The outstanding amount comes straight from the account, with negative balances shown as
        // 0.
        double balance = Math.max(0, currentAccount.getBalanceDue());
        tvUnpaidDays.setText(unpaidDays + " நாட்கள்");
        tvUnpaidAmt.setText(String.format(Locale.getDefault(), "₹ %,.0f நிலுவை", balance));
        
        tvUpcomingDays.setText(upcomingDays + " நாட்கள்");
        tvUpcomingAmt.setText(String.format(Locale.getDefault(), "₹ %,.0f", sumUpcoming));

        // Re-applies whatever filter was active, which is FILTER_ALL on first load.
        applyFilter(currentFilter);
    }

    private void setupFilterListeners() {
        // Tapping the active card again returns to the full list; tapping another card switches to
        // that card's filter.
        cardFilterPaid.setOnClickListener(v -> {
            if (currentFilter == FILTER_PAID) applyFilter(FILTER_ALL);
            else applyFilter(FILTER_PAID);
        });

        cardFilterUnpaid.setOnClickListener(v -> {
            if (currentFilter == FILTER_UNPAID) applyFilter(FILTER_ALL);
            else applyFilter(FILTER_UNPAID);
        });

        cardFilterUpcoming.setOnClickListener(v -> {
            if (currentFilter == FILTER_UPCOMING) applyFilter(FILTER_ALL);
            else applyFilter(FILTER_UPCOMING);
        });

        btnResetFilter.setOnClickListener(v -> applyFilter(FILTER_ALL));
    }

    private void applyFilter(int filterType) {
        currentFilter = filterType;

        // Stroke widths are given in dp and converted to pixels with the screen density, then
        // truncated to int.
        float scale = getResources().getDisplayMetrics().density;
        int thickStroke = (int) (2.5f * scale);
        int normalStroke = (int) (1f * scale);

        // Reset stroke & elevations
        cardFilterPaid.setStrokeWidth(normalStroke);
        cardFilterPaid.setStrokeColor(Color.parseColor("#86EFAC")); // Light green
        cardFilterPaid.setCardElevation(0f);
        cardFilterPaid.setAlpha(1.0f);

        // Every card is reset to its base look before the selected one is highlighted, so
        // switching filters leaves no earlier highlight behind.
        cardFilterUnpaid.setStrokeWidth(normalStroke);
        cardFilterUnpaid.setStrokeColor(Color.parseColor("#FECACA")); // Light red
        cardFilterUnpaid.setCardElevation(0f);
        cardFilterUnpaid.setAlpha(1.0f);

        cardFilterUpcoming.setStrokeWidth(normalStroke);
        cardFilterUpcoming.setStrokeColor(Color.parseColor("#E2E8F0")); // Light gray
        cardFilterUpcoming.setCardElevation(0f);
        cardFilterUpcoming.setAlpha(1.0f);

        List<LoanDateReportItem> filteredList = new ArrayList<>();

        if (filterType == FILTER_PAID) {
            cardFilterPaid.setStrokeWidth(thickStroke);
            cardFilterPaid.setStrokeColor(Color.parseColor("#16A34A"));
            cardFilterPaid.setCardElevation(4f * scale);
            cardFilterUnpaid.setAlpha(0.6f);
            cardFilterUpcoming.setAlpha(0.6f);

            // Counts both paid installment days and after-maturity items, but not the header row.
            int paidItemCount = 0;
            boolean hasAfterMaturity = false;
            for (LoanDateReportItem item : allItems) {
                if (item.viewType == LoanDateReportAdapter.TYPE_ITEM && (item.status == 1 || item.status == 4)) {
                    paidItemCount++;
                    if (item.status == 4) hasAfterMaturity = true;
                }
            }
            for (LoanDateReportItem item : allItems) {
                if (item.viewType == LoanDateReportAdapter.TYPE_HEADER) {
                    // Include header only if after-maturity items exist
                    if (hasAfterMaturity) filteredList.add(item);
                } else if (item.status == 1 || item.status == 4) {
                    filteredList.add(item);
                }
            }
            // The paid count comes from paidItemCount rather than the list size, because the list
            // may also contain the header row.
            tvReportFilterHeader.setText(String.format(Locale.getDefault(), "செலுத்திய தவணைகள் (%d)", paidItemCount));
            btnResetFilter.setVisibility(View.VISIBLE);

        } else if (filterType == FILTER_UNPAID) {
            cardFilterUnpaid.setStrokeWidth(thickStroke);
            cardFilterUnpaid.setStrokeColor(Color.parseColor("#DC2626"));
            cardFilterUnpaid.setCardElevation(4f * scale);
            cardFilterPaid.setAlpha(0.6f);
            cardFilterUpcoming.setAlpha(0.6f);

            for (LoanDateReportItem item : allItems) {
                if (item.viewType == LoanDateReportAdapter.TYPE_ITEM && item.status == 2) {
                    filteredList.add(item);
                }
            }
            // The list size equals the item count here, since no header row passes this filter.
            tvReportFilterHeader.setText(String.format(Locale.getDefault(), "நிலுவை தவணைகள் (%d)", filteredList.size()));
            btnResetFilter.setVisibility(View.VISIBLE);

        } else if (filterType == FILTER_UPCOMING) {
            cardFilterUpcoming.setStrokeWidth(thickStroke);
            cardFilterUpcoming.setStrokeColor(Color.parseColor("#475569"));
            cardFilterUpcoming.setCardElevation(4f * scale);
            cardFilterPaid.setAlpha(0.6f);
            cardFilterUnpaid.setAlpha(0.6f);

            for (LoanDateReportItem item : allItems) {
                if (item.viewType == LoanDateReportAdapter.TYPE_ITEM && item.status == 3) {
                    filteredList.add(item);
                }
            }
            tvReportFilterHeader.setText(String.format(Locale.getDefault(), "வரவிருக்கும் தவணைகள் (%d)", filteredList.size()));
            btnResetFilter.setVisibility(View.VISIBLE);

        } else {
            // FILTER_ALL
            filteredList.addAll(allItems);
            // The header row is left out of the total shown in the heading.
            int totalDayCount = 0;
            for (LoanDateReportItem item : filteredList) {
                if (item.viewType == LoanDateReportAdapter.TYPE_ITEM) totalDayCount++;
            }
            tvReportFilterHeader.setText(String.format(Locale.getDefault(), "அனைத்து தவணைகளும் (%d)", totalDayCount));
            btnResetFilter.setVisibility(View.GONE);
        }

        // setList stores this new list, so later rebuilds of allItems do not change what is on
        // screen until the next applyFilter call.
        adapter.setList(filteredList);
        // The empty view appears whenever the chosen filter matches nothing, for example the
        // upcoming filter once every day is paid.
        layoutEmpty.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads this account's share of a record from its allocation summary: the text inside the
     * first parentheses after the first occurrence of accNo, keeping only digits and dots. For
     * example, "(₹1,250)" becomes "1250", giving 1250.0. The record's full amount is returned when
     * the summary is null, does not contain the number, has no bracket pair after it, leaves
     * nothing after stripping, or fails to parse.
     */
    private double getAccountAmountFromRecord(CollectionRecord r, String accNo) {
        if (r == null) return 0;
        String summary = r.getAllocationSummary();
        if (summary != null && accNo != null && summary.contains(accNo)) {
            try {
                // If no "(" follows the account number, startIdx is -1; the check below then
                // rejects the pair before any substring is taken.
                int startIdx = summary.indexOf("(", summary.indexOf(accNo));
                int endIdx = summary.indexOf(")", startIdx);
                if (startIdx != -1 && endIdx != -1) {
                    String amtStr = summary.substring(startIdx + 1, endIdx);
                    // Removing everything but digits and dots drops currency signs and grouping
                    // commas; text with two dots, such as "1.2.3", still fails parseDouble and is
                    // caught below.
                    amtStr = amtStr.replaceAll("[^0-9.]", "");
                    if (!amtStr.isEmpty()) {
                        return Double.parseDouble(amtStr);
                    }
                }
            } catch (Exception ignored) {}
        }
        return r.getAmount();
    }

    /**
     * A plain row holder: header rows use headerTitle and headerBadge, item rows use the remaining
     * fields, and viewType decides which group applies.
     */
    private static class LoanDateReportItem {
        int viewType; // 0 = ITEM, 1 = HEADER
        int status; // 1=PAID, 2=UNPAID, 3=UPCOMING, 4=AFTER_MATURITY
        int dayNumber;
        String title;
        String dateFormatted;
        double amount;
        String subtitle;
        String headerTitle;  // used when viewType == 1
        String headerBadge;  // e.g. "3 பதிவுகள் • ₹1,500"
    }

    /**
     * Renders two row kinds chosen by each item's viewType, so the TYPE constants must match the
     * values loadReportData stores in viewType.
     */
    private static class LoanDateReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM   = 0;
        private static final int TYPE_HEADER = 1;

        private List<LoanDateReportItem> items;

        LoanDateReportAdapter(List<LoanDateReportItem> items) {
            this.items = items;
        }

        /**
         * Keeps the caller's list by reference and redraws every row, with no per-item change
         * events.
         */
        void setList(List<LoanDateReportItem> newList) {
            this.items = newList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The returned value is passed to onCreateViewHolder, which inflates the header layout
            // for TYPE_HEADER and the item layout for anything else.
            return items.get(position).viewType;
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvBadge;
            HeaderViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvSectionHeaderTitle);
                tvBadge = v.findViewById(R.id.tvSectionHeaderBadge);
            }
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            View viewStatusStrip;
            TextView tvDayNumber;
            TextView tvDate;
            TextView tvStatusBadge;
            TextView tvSubtitle;
            TextView tvAmount;

            ItemViewHolder(View v) {
                super(v);
                viewStatusStrip = v.findViewById(R.id.viewStatusStrip);
                tvDayNumber = v.findViewById(R.id.tvReportDayNumber);
                tvDate = v.findViewById(R.id.tvReportDate);
                tvStatusBadge = v.findViewById(R.id.tvReportStatusBadge);
                tvSubtitle = v.findViewById(R.id.tvReportSubtitle);
                tvAmount = v.findViewById(R.id.tvReportAmount);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than TYPE_HEADER gets the item layout.
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loan_report_section_header, parent, false);
                return new HeaderViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loan_date_report, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            LoanDateReportItem item = items.get(position);

            // Header rows bind only their two texts and return early; a null title falls back to
            // the after-maturity heading text.
            if (rawHolder instanceof HeaderViewHolder) {
                HeaderViewHolder h = (HeaderViewHolder) rawHolder;
                h.tvTitle.setText(item.headerTitle != null ? item.headerTitle : "முடிவு தேதிக்கு பின் பெற்ற வசூல்");
                h.tvBadge.setText(item.headerBadge != null ? item.headerBadge : "");
                return;
            }

            ItemViewHolder holder = (ItemViewHolder) rawHolder;

            // An empty or null title falls back to the day number.
            holder.tvDayNumber.setText(item.title != null && !item.title.isEmpty() ? item.title : ("தவணை " + item.dayNumber));
            holder.tvDate.setText(item.dateFormatted);
            holder.tvSubtitle.setText(item.subtitle);

            // Styling based on status
            if (item.status == 1) {
                // PAID
                holder.viewStatusStrip.setBackgroundColor(Color.parseColor("#16A34A"));
                holder.tvStatusBadge.setText("✓ செலுத்தப்பட்டது");
                holder.tvStatusBadge.setTextColor(Color.parseColor("#15803D"));
                holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_active);
                holder.tvAmount.setText(String.format(Locale.getDefault(), "+ ₹%,.0f", item.amount));
                holder.tvAmount.setTextColor(Color.parseColor("#15803D"));
                
            } else if (item.status == 2) {
                // UNPAID
                holder.viewStatusStrip.setBackgroundColor(Color.parseColor("#DC2626"));
                holder.tvStatusBadge.setText("⚠ செலுத்தப்படவில்லை");
                holder.tvStatusBadge.setTextColor(Color.parseColor("#B91C1C"));
                holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_pending);
                holder.tvAmount.setText(String.format(Locale.getDefault(), "₹%,.0f நிலுவை", item.amount));
                holder.tvAmount.setTextColor(Color.parseColor("#B91C1C"));
                
            } else if (item.status == 4) {
                // AFTER MATURITY — teal accent to distinguish after loan-window payments
                holder.viewStatusStrip.setBackgroundColor(Color.parseColor("#0D9488"));
                holder.tvStatusBadge.setText("✓ பிந்தைய வசூல்");
                holder.tvStatusBadge.setTextColor(Color.parseColor("#0F766E"));
                holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_active);
                holder.tvAmount.setText(String.format(Locale.getDefault(), "+ ₹%,.0f", item.amount));
                holder.tvAmount.setTextColor(Color.parseColor("#0F766E"));

            } else {
                // UPCOMING
                holder.viewStatusStrip.setBackgroundColor(Color.parseColor("#94A3B8"));
                // Any status other than 1, 2 or 4, including an unset 0, gets the upcoming style.
                holder.tvStatusBadge.setText("⚪ வரவிருப்பது");
                holder.tvStatusBadge.setTextColor(Color.parseColor("#475569"));
                holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_closed);
                holder.tvAmount.setText(String.format(Locale.getDefault(), "₹%,.0f", item.amount));
                holder.tvAmount.setTextColor(Color.parseColor("#64748B"));
            }
        }

        @Override
        public int getItemCount() {
            // Reads the list most recently given to setList.
            return items.size();
        }
    }
}
