/*
 * Shows the collections recorded today as a searchable list with a running total and an entry
 * count. Each time the screen resumes, loadTodayVasoolData reads parties and collection history on
 * the database executor and keeps only records whose date string equals today's. It joins each
 * record to its party to build display items, then hands the results to the UI thread. On the UI
 * thread, allTodayItems holds the full set and filteredItems holds the subset matching the search
 * box; the adapter is built on filteredItems, so every refresh goes through filterList, which also
 * toggles the empty-state panel.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.adapter.TodayVasoolAdapter;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;
import co.in.valdero.b2ovasoolsheet.model.TodayVasoolItem;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TodayVasoolActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tvTodayVasoolTotalAmount;
    private TextView tvTodayVasoolPartiesCount;
    private EditText etSearchVasool;
    private ImageView btnClearSearch;
    private RecyclerView rvTodayVasool;
    private LinearLayout llEmptyTodayVasool;
    private MaterialButton btnEmptyRecordVasool;

    private TodayVasoolAdapter adapter;
    /**
     * Full set of today's items, replaced only on the UI thread after each load; filterList reads
     * it as the source for every search.
     */
    private final List<TodayVasoolItem> allTodayItems = new ArrayList<>();
    /**
     * The same list instance is given to the adapter, so filterList clears and refills it in place
     * instead of creating a new list.
     */
    private final List<TodayVasoolItem> filteredItems = new ArrayList<>();
    private VasoolRepository repository;
    private SampleDataProvider dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_vasool);

        // The repository and provider must be set before onResume, which is always called after
        // onCreate and starts the first load.
        repository = VasoolRepository.getInstance(this);
        dataProvider = SampleDataProvider.getInstance();

        initViews();
        setupToolbar();
        setupRecyclerView();
        setupSearch();
        setupActions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means the list and totals are rebuilt whenever the
        // user comes back, for example from party details or daily collection.
        loadTodayVasoolData();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarTodayVasool);
        tvTodayVasoolTotalAmount = findViewById(R.id.tvTodayVasoolTotalAmount);
        tvTodayVasoolPartiesCount = findViewById(R.id.tvTodayVasoolPartiesCount);
        etSearchVasool = findViewById(R.id.etSearchVasool);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        rvTodayVasool = findViewById(R.id.rvTodayVasool);
        llEmptyTodayVasool = findViewById(R.id.llEmptyTodayVasool);
        btnEmptyRecordVasool = findViewById(R.id.btnEmptyRecordVasool);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Set Tamil formatted subtitle
            getSupportActionBar().setSubtitle(getTamilFormattedDate());
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        rvTodayVasool.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is constructed before setupSearch installs the listener; filterList calls
        // adapter.updateList, so this order keeps the adapter non-null when the first text change
        // arrives.
        adapter = new TodayVasoolAdapter(this, filteredItems);
        rvTodayVasool.setAdapter(adapter);

        adapter.setOnItemClickListener(item -> {
            Intent intent = new Intent(this, PartyDetailsActivity.class);
            // The same party id is written under two extra keys.
            intent.putExtra("EXTRA_PARTY_ID", item.getPartyId());
            intent.putExtra("PARTY_ID", item.getPartyId());
            // The account number is added only when it is non-blank, and it is trimmed first, so a
            // value of spaces adds no account extras.
            if (item.getAccountNumber() != null && !item.getAccountNumber().trim().isEmpty()) {
                intent.putExtra("EXTRA_ACCOUNT_NO", item.getAccountNumber().trim());
                intent.putExtra("ACCOUNT_NO", item.getAccountNumber().trim());
            }
            startActivity(intent);
        });
    }

    private void setupSearch() {
        etSearchVasool.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke using the trimmed text, so a query of only
                // spaces behaves like an empty query and shows the full list.
                String query = s.toString().trim();
                btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                filterList(query);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnClearSearch.setOnClickListener(v -> {
            // Setting empty text also fires onTextChanged, which hides this button and refilters;
            // the direct filterList call then runs the empty filter a second time.
            etSearchVasool.setText("");
            filterList("");
        });
    }

    private void setupActions() {
        // Null-checked because the empty-state button is wired up only when the layout supplies
        // it.
        if (btnEmptyRecordVasool != null) {
            btnEmptyRecordVasool.setOnClickListener(v -> {
                startActivity(new Intent(this, DailyCollectionActivity.class));
                // Finishing here keeps this screen off the back stack, so going back from daily
                // collection does not return to it.
                finish();
            });
        }
    }

    private void loadTodayVasoolData() {
        // Database reads run off the main thread; every view update from this work happens inside
        // runOnUiThread below.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            List<Party> dbParties = repository.getAllPartiesWithAccounts();
            List<CollectionRecord> dbCollections = repository.getAllCollectionHistory();
            // The shared provider is brought in line with the same party and collection lists
            // before today's items are built from them.
            dataProvider.syncFromDatabase(dbParties, dbCollections);

            // Today's date is formatted as two-digit day, two-digit month and four-digit year; a
            // record counts only if its trimmed date string is exactly equal, so a different
            // separator or a missing leading zero excludes it.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String todayStr = sdf.format(new Date());
            
            List<TodayVasoolItem> todayItems = new ArrayList<>();
            double totalTodayCollection = 0.0;
            
            for (CollectionRecord rec : dbCollections) {
                String recDate = rec.getDate() != null ? rec.getDate().trim() : "";
                if (recDate.equals(todayStr)) {
                    // The total adds every matching record, so two receipts from one party today
                    // both count, and each also becomes its own list item.
                    totalTodayCollection += rec.getAmount();
                    
                    Party dbParty = null;
                    if (dbParties != null) {
                        for (Party p : dbParties) {
                            // The party is found by a linear, case-insensitive id search, taking
                            // the first match; with no match the record's own name and area are
                            // used.
                            if (p.getId().equalsIgnoreCase(rec.getPartyId())) {
                                dbParty = p;
                                break;
                            }
                        }
                    }
                    
                    String name = rec.getPartyName();
                    String phone = "";
                    String area = rec.getArea();
                    double dailyInstallment = 0.0;
                    double totalBalanceDue = 0.0;
                    // Defaults for a record with no matched party: one account, an empty phone and
                    // account number, and fixed day counters of 0 paid out of 100, which are not
                    // recomputed below.
                    int totalAccounts = 1;
                    String accNo = "";
                    int paidDays = 0;
                    int totalDays = 100;
                    
                    if (dbParty != null) {
                        name = dbParty.getName();
                        phone = dbParty.getPhone();
                        area = dbParty.getArea();
                        
                        if (dbParty.getAccounts() != null && !dbParty.getAccounts().isEmpty()) {
                            totalAccounts = dbParty.getAccounts().size();
                            
                            // Calculate active installment and balance due
                            double activeInst = 0.0;
                            double balanceSum = 0.0;
                            for (FinanceAccount acc : dbParty.getAccounts()) {
                                balanceSum += acc.getBalanceDue();
                                // The daily installment sums accounts that either carry the status
                                // literal or still owe money; balances are summed over all
                                // accounts regardless of status.
                                if ("செயலில்".equals(acc.getStatus()) || acc.getBalanceDue() > 0) {
                                    activeInst += acc.getDailyInstallment();
                                }
                            }
                            
                            // If no account qualified, all installments are summed instead: with
                            // accounts of 100 and 50 per day, both at zero balance and another
                            // status, the result is 150 rather than 0.
                            if (activeInst == 0) {
                                for (FinanceAccount acc : dbParty.getAccounts()) {
                                    activeInst += acc.getDailyInstallment();
                                }
                            }
                            dailyInstallment = activeInst;
                            totalBalanceDue = balanceSum;
                            // Only the first account's number is shown, even when the party has
                            // several accounts.
                            accNo = dbParty.getAccounts().get(0).getAccountNumber();
                        } else {
                            // With no accounts, or no matched party, the amount collected today
                            // stands in for the daily installment.
                            dailyInstallment = rec.getAmount();
                        }
                    } else {
                        dailyInstallment = rec.getAmount();
                    }
                    
                    todayItems.add(new TodayVasoolItem(
                            rec.getReceiptNo(),
                            rec.getPartyId(),
                            name,
                            phone,
                            area,
                            cleanTimeDisplay(rec.getTime()),
                            rec.getDate(),
                            rec.getAmount(),
                            accNo,
                            dailyInstallment,
                            paidDays,
                            totalDays,
                            totalBalanceDue,
                            totalAccounts
                    ));
                }
            }
            
            // Final copy so the UI lambda can capture the loop total.
            final double snapshotTotal = totalTodayCollection;
            
            // The lists are swapped and the views are set on the UI thread, so filterList never
            // runs while the background loop is still building items.
            runOnUiThread(() -> {
                allTodayItems.clear();
                allTodayItems.addAll(todayItems);

                // The total is grouped with no decimals, so 12345.6 shows as the rupee sign
                // followed by 12,346.
                tvTodayVasoolTotalAmount.setText(String.format(Locale.getDefault(), "₹ %,.0f", snapshotTotal));
                // This counts list items, one per receipt, not distinct parties.
                tvTodayVasoolPartiesCount.setText(String.valueOf(todayItems.size()));

                String query = etSearchVasool.getText().toString().trim();
                // The current search text is reapplied so an active filter survives a reload.
                filterList(query);
            });
        });
    }

    private void filterList(String query) {
        filteredItems.clear();
        if (query.isEmpty()) {
            filteredItems.addAll(allTodayItems);
        } else {
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            for (TodayVasoolItem item : allTodayItems) {
                // A match on any field keeps the item: name, area, party id and receipt are
                // compared lowercase, while phone is compared as stored against the lowercased
                // query.
                boolean matchesName = item.getPartyName().toLowerCase(Locale.getDefault()).contains(lowerQuery);
                boolean matchesArea = item.getArea().toLowerCase(Locale.getDefault()).contains(lowerQuery);
                boolean matchesId = item.getPartyId().toLowerCase(Locale.getDefault()).contains(lowerQuery);
                boolean matchesPhone = item.getPhone().contains(lowerQuery);
                boolean matchesReceipt = item.getReceiptNo().toLowerCase(Locale.getDefault()).contains(lowerQuery);

                if (matchesName || matchesArea || matchesId || matchesPhone || matchesReceipt) {
                    filteredItems.add(item);
                }
            }
        }
        adapter.updateList(filteredItems);

        // Handle empty state visibility
        if (filteredItems.isEmpty()) {
            rvTodayVasool.setVisibility(View.GONE);
            llEmptyTodayVasool.setVisibility(View.VISIBLE);
        } else {
            rvTodayVasool.setVisibility(View.VISIBLE);
            llEmptyTodayVasool.setVisibility(View.GONE);
        }
    }

    private String cleanTimeDisplay(String rawTime) {
        if (rawTime == null) return "";
        // Removes every occurrence of the fixed word-and-space prefix and trims, so a stored time
        // carrying that prefix shows just the time; null becomes an empty string.
        return rawTime.replace("இன்று ", "").trim();
    }

    private String getTamilFormattedDate() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, which matches the array indexes: with day 5 and month
        // index 2, the subtitle is 5, then the third month name, then the year.
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        String[] tamilMonths = {
                "ஜனவரி", "பிப்ரவரி", "மார்ச்", "ஏப்ரல்", "மே", "ஜூன்",
                "ஜூலை", "ஆகஸ்ட்", "செப்டம்பர்", "அக்டோபர்", "நவம்பர்", "டிசம்பர்"
        };

        String tamilMonth = (month >= 0 && month < 12) ? tamilMonths[month] : "";
        return String.format(Locale.getDefault(), "%d %s %d", day, tamilMonth, year);
    }
}
