/*
 * Lists each finance account that has a positive balance or the matching status, shows their total
 * and count, and lets the user filter the list and open a party. Each onResume reloads the data on
 * the database executor. The load reads parties with accounts plus the collection history,
 * re-syncs SampleDataProvider, builds one OutstandingPartyItem per qualifying account, and posts
 * the results to the UI thread. allItems holds the full computed list and filteredItems the shown
 * subset; the adapter is built on filteredItems, and filterList refills that list from allItems on
 * every query or reload. Tapping an item opens PartyDetailsActivity with the party id and, when
 * present, the account number.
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
import co.in.valdero.b2ovasoolsheet.adapter.OutstandingDetailsAdapter;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.OutstandingPartyItem;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OutstandingDetailsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tvOutTotalAmount, tvOutAccountsCount;
    private EditText etSearchOutstanding;
    private ImageView btnClearSearchOutstanding;
    private RecyclerView rvOutstandingDetails;
    private LinearLayout llEmptyOutstanding;

    private OutstandingDetailsAdapter adapter;
    /**
     * Cleared and refilled only inside runOnUiThread, the same thread on which filterList reads
     * it.
     */
    private final List<OutstandingPartyItem> allItems = new ArrayList<>();
    /**
     * This same list instance is handed to the adapter constructor and is cleared and refilled by
     * filterList.
     */
    private final List<OutstandingPartyItem> filteredItems = new ArrayList<>();
    private VasoolRepository repository;
    private SampleDataProvider dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outstanding_details);

        repository = VasoolRepository.getInstance(this);
        dataProvider = SampleDataProvider.getInstance();

        initViews();
        setupToolbar();
        setupRecyclerView();
        setupSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the load happens on every resume, coming back from another screen recomputes the
        // list and totals.
        loadOutstandingData();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarOutstandingDetails);
        tvOutTotalAmount = findViewById(R.id.tvOutTotalAmount);
        tvOutAccountsCount = findViewById(R.id.tvOutAccountsCount);
        etSearchOutstanding = findViewById(R.id.etSearchOutstanding);
        btnClearSearchOutstanding = findViewById(R.id.btnClearSearchOutstanding);
        rvOutstandingDetails = findViewById(R.id.rvOutstandingDetails);
        llEmptyOutstanding = findViewById(R.id.llEmptyOutstanding);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setSubtitle(getTamilFormattedDate());
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        rvOutstandingDetails.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OutstandingDetailsAdapter(this, filteredItems);
        rvOutstandingDetails.setAdapter(adapter);

        adapter.setOnItemClickListener(item -> {
            Intent intent = new Intent(OutstandingDetailsActivity.this, PartyDetailsActivity.class);
            // Each value is sent under two key names, so the target can read either one.
            intent.putExtra("EXTRA_PARTY_ID", item.getPartyId());
            intent.putExtra("PARTY_ID", item.getPartyId());
            // Account extras are added only for a non-blank number, and that number is trimmed;
            // the party id is sent as is.
            if (item.getAccountNumber() != null && !item.getAccountNumber().trim().isEmpty()) {
                intent.putExtra("EXTRA_ACCOUNT_NO", item.getAccountNumber().trim());
                intent.putExtra("ACCOUNT_NO", item.getAccountNumber().trim());
            }
            startActivity(intent);
        });
    }

    private void setupSearch() {
        etSearchOutstanding.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                // The clear button is visible only while the trimmed query is non-empty.
                btnClearSearchOutstanding.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                filterList(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnClearSearchOutstanding.setOnClickListener(v -> {
            // Setting empty text fires onTextChanged, which already filters with an empty query;
            // the explicit call then repeats that same filter.
            etSearchOutstanding.setText("");
            filterList("");
        });
    }

    private void loadOutstandingData() {
        // Database reads run off the main thread on the shared write executor, and all view
        // updates are posted back through runOnUiThread.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            List<Party> parties = repository.getAllPartiesWithAccounts();
            List<CollectionRecord> history = repository.getAllCollectionHistory();
            // The provider is re-synced with the freshly read rows before the list is computed.
            dataProvider.syncFromDatabase(parties, history);

            List<OutstandingPartyItem> computedList = new ArrayList<>();
            double totalOutstanding = 0.0;
            int accountsCount = 0;

            if (parties != null) {
                for (Party party : parties) {
                    if (party.getAccounts() != null) {
                        for (FinanceAccount account : party.getAccounts()) {
                            // An account qualifies if its balance is above zero or its status
                            // equals the literal. For example, balances of 500 and 0 where the
                            // second has that status give a total of 500 and a count of 2.
                            if (account.getBalanceDue() > 0 || ("செயலில்".equals(account.getStatus()))) {
                                totalOutstanding += account.getBalanceDue();
                                accountsCount++;

                                OutstandingPartyItem item = new OutstandingPartyItem(
                                        party.getId(),
                                        party.getName(),
                                        party.getPhone(),
                                        party.getArea(),
                                        account.getAccountNumber(),
                                        account.getPrincipalAmount(),
                                        account.getDailyInstallment(),
                                        account.getCompletedDays(),
                                        account.getTotalDays(),
                                        account.getBalanceDue(),
                                        account.getStatus()
                                );
                                computedList.add(item);
                            }
                        }
                    }
                }
            }

            // Effectively final copies are needed because the lambda below cannot capture the
            // counters that the loop changed.
            double finalTotalOutstanding = totalOutstanding;
            int finalAccountsCount = accountsCount;

            runOnUiThread(() -> {
                allItems.clear();
                allItems.addAll(computedList);

                // Formats with grouping and no decimals in the device locale; for example,
                // 125000.4 becomes "₹ 125,000" under an English locale.
                tvOutTotalAmount.setText(String.format(Locale.getDefault(), "₹ %,.0f", finalTotalOutstanding));
                tvOutAccountsCount.setText(String.valueOf(finalAccountsCount));

                // Re-applies the current search text, so a reload keeps the user's filter.
                String currentQuery = etSearchOutstanding.getText().toString().trim();
                filterList(currentQuery);
            });
        });
    }

    private void filterList(String query) {
        filteredItems.clear();
        // An empty query shows every item. Otherwise an item matches on a case-insensitive
        // substring of name, area, party id or account number, or on a plain substring of the
        // phone.
        if (query.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            for (OutstandingPartyItem item : allItems) {
                if (item.getPartyName().toLowerCase(Locale.getDefault()).contains(lowerQuery) ||
                        item.getArea().toLowerCase(Locale.getDefault()).contains(lowerQuery) ||
                        item.getPartyId().toLowerCase(Locale.getDefault()).contains(lowerQuery) ||
                        item.getAccountNumber().toLowerCase(Locale.getDefault()).contains(lowerQuery) ||
                        item.getPhone().contains(lowerQuery)) {
                    filteredItems.add(item);
                }
            }
        }
        // The empty-state layout and the list swap visibility depending on whether any item
        // matched.
        adapter.updateList(filteredItems);
        boolean isEmpty = filteredItems.isEmpty();
        rvOutstandingDetails.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        llEmptyOutstanding.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a label of the day, the Tamil month name and the year from the device's current
     * calendar.
     */
    private String getTamilFormattedDate() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        String[] tamilMonths = {"ஜனவரி", "பிப்ரவரி", "மார்ச்", "ஏப்ரல்", "மே", "ஜூன்",
                "ஜூலை", "ஆகஸ்ட்", "செப்டம்பர்", "அக்டோபர்", "நவம்பர்", "டிசம்பர்"};
        // Calendar.MONTH is zero-based (0 to 11), matching the array index; for example, 2 selects
        // the third name. Any value outside that range gives an empty name.
        String monthName = (month >= 0 && month < 12) ? tamilMonths[month] : "";

        return String.format(Locale.getDefault(), "%d %s %d", day, monthName, year);
    }
}
