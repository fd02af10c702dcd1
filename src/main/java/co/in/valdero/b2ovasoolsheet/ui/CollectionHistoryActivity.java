/*
 * Lists saved collection records for one day or for all days, with a rupee total and a record
 * count above the list. applyFilter reads history from the shared SampleDataProvider; when that is
 * empty it reads the repository directly and syncs parties and history back into the provider. A
 * record's date string matches a day when it contains that day in dd/MM/yyyy or dd-MM-yyyy form.
 * The screen starts on Today, onResume re-runs the current mode, and the date picker switches to a
 * chosen day or, through its neutral button, to all records.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.adapter.CollectionHistoryAdapter;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CollectionHistoryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView btnFilterCustomDate, tvHistTotalAmount, tvHistCountBadge, tvEmptyHistorySubtitle;
    private RecyclerView rvCollectionHistory;
    private LinearLayout layoutEmptyHistory;

    private SampleDataProvider dataProvider;
    private CollectionHistoryAdapter adapter;

    private int currentFilterMode = 0; // 0: Today, 1: Yesterday, 2: All, 3: Custom
    /**
     * customSelectedDate seeds the picker's start date; selectedCustomDateStr is the dd/MM/yyyy
     * text that mode 3 matches on. The neutral button clears both.
     */
    private Date customSelectedDate = null;
    private String selectedCustomDateStr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_history);

        dataProvider = SampleDataProvider.getInstance();

        initViews();
        setupToolbar();
        setupRecyclerView();
        setupFilterButtons();
        applyFilter(0); // Default filter to "Today"
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarCollectionHistory);
        btnFilterCustomDate = findViewById(R.id.btnFilterCustomDate);
        tvHistTotalAmount = findViewById(R.id.tvHistTotalAmount);
        tvHistCountBadge = findViewById(R.id.tvHistCountBadge);
        rvCollectionHistory = findViewById(R.id.rvCollectionHistory);
        layoutEmptyHistory = findViewById(R.id.layoutEmptyHistory);
        tvEmptyHistorySubtitle = findViewById(R.id.tvEmptyHistorySubtitle);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        rvCollectionHistory.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; applyFilter fills it through updateList.
        adapter = new CollectionHistoryAdapter(new ArrayList<>());
        rvCollectionHistory.setAdapter(adapter);
    }

    private void setupFilterButtons() {
        btnFilterCustomDate.setOnClickListener(v -> showDatePicker());
    }

    /**
     * The picker opens on the last chosen custom day, or on today if none has been chosen.
     */
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        if (customSelectedDate != null) {
            c.setTime(customSelectedDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        android.app.DatePickerDialog pickerDialog = new android.app.DatePickerDialog(this,
                (view, year1, monthOfYear, dayOfMonth) -> {
                    Calendar selected = Calendar.getInstance();
                    // The picker's month is 0-based like Calendar's, so it is passed through
                    // unchanged; the time fields keep the current clock time, which does not
                    // matter because only the date is formatted.
                    selected.set(year1, monthOfYear, dayOfMonth);
                    customSelectedDate = selected.getTime();

                    // Format to dd/MM/yyyy which we'll use for matching with collection records
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    selectedCustomDateStr = sdf.format(customSelectedDate);
                    btnFilterCustomDate.setText(selectedCustomDateStr);

                    // Apply custom filter mode
                    applyFilter(3);
                }, year, month, day);

        // DatePickerDialog is itself the click listener, so OK still delivers the picked date to
        // the callback above; only the button labels change to the app's strings.
        pickerDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), pickerDialog);
        pickerDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), pickerDialog);
        pickerDialog.setButton(android.content.DialogInterface.BUTTON_NEUTRAL, getString(R.string.filter_date_all), (dialog, which) -> {
            customSelectedDate = null;
            selectedCustomDateStr = null;
            btnFilterCustomDate.setText(R.string.filter_date_all);
            applyFilter(2);
        });

        // The same labels are set again once the buttons exist after show, with null checks in
        // case a button is absent.
        pickerDialog.setOnShowListener(dialog -> {
            android.widget.Button pos = pickerDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            if (pos != null) {
                pos.setText(R.string.dialog_ok);
            }
            android.widget.Button neg = pickerDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
            if (neg != null) {
                neg.setText(R.string.dialog_cancel);
            }
        });

        pickerDialog.show();
    }

    @Override
    protected void onResume() {
        // Since onResume follows onCreate, the Today filter runs twice on first launch; after that
        // this picks up records saved while another screen was in front.
        super.onResume();
        // Re-apply the active filter
        applyFilter(currentFilterMode);
    }

    /**
     * Stores the mode first so onResume re-runs it, then filters, totals, updates the badges and
     * switches between the list and the empty state.
     */
    private void applyFilter(int filterMode) {
        this.currentFilterMode = filterMode;

        // Try getting records from SampleDataProvider first
        List<CollectionRecord> historySource = dataProvider.getHistory();

        // If historySource is empty, pull directly from the database
        if (historySource == null || historySource.isEmpty()) {
            // This fallback calls the repository directly on the calling thread, and every caller
            // here runs on the main thread; it reads parties as well, so the provider gets a full
            // sync.
            co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository repository = co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this);
            List<CollectionRecord> dbHistory = repository.getAllCollectionHistory();
            if (dbHistory != null && !dbHistory.isEmpty()) {
                historySource = dbHistory;
                // Sync into dataProvider as well
                dataProvider.syncFromDatabase(repository.getAllPartiesWithAccounts(), dbHistory);
            }
        }

        // The provider may return null, so an empty list lets the loop run with nothing to match.
        if (historySource == null) {
            historySource = new ArrayList<>();
        }

        List<CollectionRecord> filtered = new ArrayList<>();
        double totalAmount = 0.0;

        // Get formatted strings for today and yesterday
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        String todayStr = sdf.format(cal.getTime());
        String todayStrDash = todayStr.replace('/', '-');
        // Calendar.add moves across month and year boundaries, so on the first of a month
        // yesterday is the last day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayStr = sdf.format(cal.getTime());
        String yesterdayStrDash = yesterdayStr.replace('/', '-');

        for (CollectionRecord record : historySource) {
            // A missing date becomes an empty string, which only the All mode keeps.
            String recDate = (record.getDate() != null) ? record.getDate().trim() : "";
            boolean matches = false;

            if (filterMode == 0) { // Today - Contains today's date
                // Containment rather than equality lets dates with extra text such as a time still
                // match, and the dash variant covers records written as dd-MM-yyyy.
                matches = recDate.contains(todayStr) || recDate.contains(todayStrDash);
            } else if (filterMode == 1) { // Yesterday - Contains yesterday's date
                matches = recDate.contains(yesterdayStr) || recDate.contains(yesterdayStrDash);
            } else if (filterMode == 2) { // All - Keep always
                matches = true;
            } else if (filterMode == 3 && selectedCustomDateStr != null) { // Custom
                String altStr = selectedCustomDateStr.replace('/', '-');
                matches = recDate.contains(selectedCustomDateStr) || recDate.contains(altStr);
            }

            if (matches) {
                filtered.add(record);
                totalAmount += record.getAmount();
            }
        }

        // Update list adapter
        adapter.updateList(filtered);

        // Update Summary badges
        tvHistTotalAmount.setText(String.format(Locale.getDefault(), "₹%,.0f", totalAmount));
        // The total above is rounded to whole rupees with locale grouping, so 12345.6 shows as
        // ₹12,346; the count badge uses locale digits too.
        tvHistCountBadge.setText(String.format(Locale.getDefault(), "%d வசூல்கள்", filtered.size()));

        // Handle Empty State rendering
        if (filtered.isEmpty()) {
            rvCollectionHistory.setVisibility(View.GONE);
            layoutEmptyHistory.setVisibility(View.VISIBLE);

            // The empty subtitle follows the mode: today, yesterday or the chosen date, with a
            // generic message for All or a custom mode without a date.
            if (filterMode == 0) {
                tvEmptyHistorySubtitle.setText("இன்று வசூல் விவரங்கள் எதுவும் பதிவு செய்யப்படவில்லை");
            } else if (filterMode == 1) {
                tvEmptyHistorySubtitle.setText("நேற்று வசூல் விவரங்கள் எதுவும் பதிவு செய்யப்படவில்லை");
            } else if (filterMode == 3 && selectedCustomDateStr != null) {
                tvEmptyHistorySubtitle.setText(String.format(Locale.getDefault(), "%s தேதியில் வசூல் விவரங்கள் எதுவும் பதிவு செய்யப்படவில்லை", selectedCustomDateStr));
            } else {
                tvEmptyHistorySubtitle.setText("வசூல் விவரங்கள் எதுவும் பதிவு செய்யப்படவில்லை");
            }
        } else {
            rvCollectionHistory.setVisibility(View.VISIBLE);
            layoutEmptyHistory.setVisibility(View.GONE);
        }
    }
}
