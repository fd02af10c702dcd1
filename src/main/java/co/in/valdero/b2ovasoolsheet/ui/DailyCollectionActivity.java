/*
 * Shows the parties for daily collection, filtered by area and a search query, and opens a bottom
 * sheet where a received amount is split across a party's accounts and saved. Party data is loaded
 * from the repository, or from the in-memory provider when the repository returns nothing, into
 * partyList; filterParties copies the matching parties into filteredPartyList, which the adapter
 * renders directly. Tapping a row calls openPaymentAllocationSheet, which builds per-account input
 * fields and allocates the amount automatically or manually. Confirmation updates each account in
 * memory and in the repository and records a receipt in both the provider and the repository, then
 * reloads and refilters the list. Whether an account was already collected today is looked up on
 * the provider with the date formatted as dd/MM/yyyy, and that same lookup drives the list badges,
 * the sheet's disabled fields and the duplicate check.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DailyCollectionActivity extends AppCompatActivity {

    /**
     * Holds the in-memory collection history, which answers the already-collected-today lookups
     * and issues receipt numbers; it is also the fallback source of parties when the repository
     * has none.
     */
    private SampleDataProvider dataProvider;
    private VasoolRepository repository;
    /**
     * Replaced, never cleared, on every loadPartyData call, so code that looped over the old list
     * keeps its own reference.
     */
    private List<Party> partyList = new ArrayList<>();

    private Toolbar toolbar;
    private Spinner spinnerCollArea;
    private TextView tvPartyCount;
    private EditText etSearchParty;
    private ImageView btnClearSearch;
    private RecyclerView rvDailyParties;
    private LinearLayout llEmptyPartiesView;

    /**
     * Final because the adapter keeps this exact list; filterParties must clear and refill it in
     * place, since assigning a new list would leave the adapter showing stale rows.
     */
    private final List<Party> filteredPartyList = new ArrayList<>();
    private DailyPartyAdapter adapter;

    /**
     * Spinner positions map one-to-one onto this list, so the item-selected listener reads the
     * chosen area by position.
     */
    private final List<String> areaOptions = new ArrayList<>();
    /**
     * Empty or equal to the localized all-areas label means no area filter; any other value is
     * compared case-insensitively after trimming.
     */
    private String currentSelectedArea = "";
    /**
     * Stored already trimmed and lower-cased in the default locale, so filterParties compares it
     * without normalising again.
     */
    private String currentSearchQuery = "";

    /**
     * Party ID passed in the launching intent; when it matches a loaded party, the list starts on
     * that party's area and its payment sheet opens once, after which the field is cleared.
     */
    private String preselectedPartyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_collection);

        // Initialize Singleton Data Provider
        dataProvider = SampleDataProvider.getInstance();
        repository = VasoolRepository.getInstance(this);
        // Read before setupAreaFilter runs, because that method uses it to choose the starting
        // spinner position and to auto-open the sheet.
        preselectedPartyId = getIntent().getStringExtra("EXTRA_PARTY_ID");

        // The order matters: views must be bound before the toolbar and list are set up, the
        // adapter must exist before filterParties notifies it, and party data must be loaded
        // before the area options are built from it.
        initViews();
        setupToolbar();
        setupRecyclerView();
        loadPartyData();
        setupAreaFilter();
        setupSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads and refilters on every return to the screen so that collections saved elsewhere
        // are reflected; the spinner's area options are not rebuilt here.
        loadPartyData();
        filterParties();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarDailyCollection);
        spinnerCollArea = findViewById(R.id.spinnerCollArea);
        tvPartyCount = findViewById(R.id.tvPartyCount);
        etSearchParty = findViewById(R.id.etSearchParty);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        rvDailyParties = findViewById(R.id.rvDailyParties);
        llEmptyPartiesView = findViewById(R.id.llEmptyPartiesView);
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
        rvDailyParties.setLayoutManager(new LinearLayoutManager(this));
        // The method reference makes openPaymentAllocationSheet the adapter's selection listener,
        // so a row tap and its collect button both open the sheet for that party.
        adapter = new DailyPartyAdapter(filteredPartyList, this::openPaymentAllocationSheet);
        rvDailyParties.setAdapter(adapter);
    }

    private void loadPartyData() {
        // Repository parties, when present, win and are pushed into the provider together with the
        // provider's existing history so that both hold the same parties.
        List<Party> dbParties = repository.getAllPartiesWithAccounts();
        if (dbParties != null && !dbParties.isEmpty()) {
            partyList = new ArrayList<>(dbParties);
            dataProvider.syncFromDatabase(partyList, dataProvider.getHistory());
        } else {
            // Fallback when the repository returns null or an empty list; a null from the provider
            // becomes an empty list so later loops need no null checks.
            partyList = dataProvider.getParties();
            if (partyList == null) {
                partyList = new ArrayList<>();
            }
        }
    }

    private void setupAreaFilter() {
        areaOptions.clear();
        // The all-areas label is always option 0, which filterParties recognises as no area
        // filter.
        areaOptions.add(getString(R.string.all_areas));
        
        // Dynamic areas unified list from both master list and local party areas
        List<String> uniqueAreas = new ArrayList<>();
        List<String> providerAreas = dataProvider.getAreas();
        if (providerAreas != null) {
            for (String area : providerAreas) {
                if (area != null && !area.trim().isEmpty()) {
                    String trimmedArea = area.trim();
                    // The duplicate check is exact after trimming, so areas differing only in case
                    // both appear. Provider areas come first, then party areas in party order. The
                    // provider's own "all areas" entry is skipped, as it is already the first option.
                    if (!uniqueAreas.contains(trimmedArea) && !areaOptions.contains(trimmedArea)) {
                        uniqueAreas.add(trimmedArea);
                    }
                }
            }
        }
        
        // Party areas are added only when not already present from the provider list; unlike the
        // provider loop, this check does not look at areaOptions.
        for (Party p : partyList) {
            if (p.getArea() != null && !p.getArea().trim().isEmpty()) {
                String trimmedArea = p.getArea().trim();
                if (!uniqueAreas.contains(trimmedArea)) {
                    uniqueAreas.add(trimmedArea);
                }
            }
        }
        
        for (String area : uniqueAreas) {
            areaOptions.add(area);
        }

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(this, R.layout.item_custom_spinner, areaOptions);
        adapterSpinner.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerCollArea.setAdapter(adapterSpinner);

        // Resolve the area of the pre-selected party
        int targetAreaIndex = 0;
        // Looks for the preselected party's area among the options case-insensitively; if the
        // party is missing or has no area, the index stays 0 and the all-areas option is used.
        if (preselectedPartyId != null) {
            Party preselectedParty = null;
            for (Party p : partyList) {
                if (preselectedPartyId.equals(p.getId()) && p.getArea() != null) {
                    preselectedParty = p;
                    break;
                }
            }
            if (preselectedParty != null && preselectedParty.getArea() != null) {
                String pArea = preselectedParty.getArea().trim();
                for (int i = 0; i < areaOptions.size(); i++) {
                    if (pArea.equalsIgnoreCase(areaOptions.get(i).trim())) {
                        targetAreaIndex = i;
                        break;
                    }
                }
            }
        }

        // The listener is attached before the initial selection is chosen, so a programmatic
        // selection change reaches it and updates currentSelectedArea.
        spinnerCollArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentSelectedArea = areaOptions.get(position);
                filterParties();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // For a non-zero index the filter runs when the spinner delivers the selection to the
        // listener; for index 0 the first option is assigned and the list is filtered right away.
        if (targetAreaIndex > 0) {
            spinnerCollArea.setSelection(targetAreaIndex);
        } else {
            currentSelectedArea = areaOptions.get(0);
            filterParties();
        }

        // Auto-open the payment sheet for the pre-selected party
        if (preselectedPartyId != null) {
            // A second lookup that, unlike the area lookup, also accepts a party with a null area,
            // so the sheet still opens for such a party.
            Party preselectedToOpen = null;
            for (Party p : partyList) {
                if (preselectedPartyId.equals(p.getId())) {
                    preselectedToOpen = p;
                    // Cleared only when a matching party is found, so an unknown ID stays set but
                    // never opens a sheet.
                    preselectedPartyId = null; // clear flag
                    break;
                }
            }
            if (preselectedToOpen != null) {
                final Party openParty = preselectedToOpen;
                // Posting to the RecyclerView delays opening until the current layout pass has
                // run, after onCreate has finished setting up the screen.
                rvDailyParties.post(() -> openPaymentAllocationSheet(openParty));
            }
        }
    }

    private void setupSearch() {
        etSearchParty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters immediately; the clear button shows only while the
                // trimmed query is non-empty.
                currentSearchQuery = s.toString().trim().toLowerCase(Locale.getDefault());
                btnClearSearch.setVisibility(currentSearchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                filterParties();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnClearSearch.setOnClickListener(v -> {
            // Clearing the text also fires the text watcher, which sets the query to empty and
            // refilters; the explicit reset below repeats that.
            etSearchParty.setText("");
            currentSearchQuery = "";
            filterParties();
        });
    }

    private void filterParties() {
        filteredPartyList.clear();

        // Area matching is skipped entirely for the all-areas label, so parties with a null or
        // blank area still appear under all areas.
        boolean matchAllAreas = (TextUtils.isEmpty(currentSelectedArea) || currentSelectedArea.equals(getString(R.string.all_areas)));

        for (Party p : partyList) {
            // Match Area
            boolean matchesArea = matchAllAreas;
            if (!matchAllAreas) {
                // Both sides are trimmed and compared ignoring case, so a party area of " north "
                // matches the option "North".
                if (p.getArea() != null && p.getArea().trim().equalsIgnoreCase(currentSelectedArea.trim())) {
                    matchesArea = true;
                }
            }

            // Match Search Query
            boolean matchesQuery = false;
            if (TextUtils.isEmpty(currentSearchQuery)) {
                matchesQuery = true;
            } else {
                // A party matches the query if it is a substring of its name, area, phone or
                // account number; null fields become empty strings so they simply never match.
                String nameLower = p.getName() != null ? p.getName().toLowerCase(Locale.getDefault()) : "";
                String areaLower = p.getArea() != null ? p.getArea().toLowerCase(Locale.getDefault()) : "";
                // The phone is not lower-cased, but the query only changes letters when lowered,
                // so digit searches behave the same.
                String phoneStr = p.getPhone() != null ? p.getPhone() : "";
                String accIdLower = p.getAccountNumber() != null ? p.getAccountNumber().toLowerCase(Locale.getDefault()) : "";

                if (nameLower.contains(currentSearchQuery) ||
                        areaLower.contains(currentSearchQuery) ||
                        phoneStr.contains(currentSearchQuery) ||
                        accIdLower.contains(currentSearchQuery)) {
                    matchesQuery = true;
                }
            }

            // After the loop the matches are sorted by numeric ID, largest first; IDs 3, 12 and 7
            // are shown as 12, 7, 3.
            if (matchesArea && matchesQuery) {
                filteredPartyList.add(p);
            }
        }

        // Sort by numeric ID descending
        Collections.sort(filteredPartyList, (p1, p2) -> Integer.compare(p2.getNumericId(), p1.getNumericId()));

        // The count label shows the size of the filtered list with a fixed Tamil suffix, and the
        // empty view replaces the list when nothing matches.
        tvPartyCount.setText(String.format(Locale.getDefault(), "%d நபர்கள்", filteredPartyList.size()));

        if (filteredPartyList.isEmpty()) {
            llEmptyPartiesView.setVisibility(View.VISIBLE);
            rvDailyParties.setVisibility(View.GONE);
        } else {
            llEmptyPartiesView.setVisibility(View.GONE);
            rvDailyParties.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            // The adapter may still be null if this runs before setupRecyclerView; the current
            // order in onCreate always creates it first.
            adapter.notifyDataSetChanged();
        }
    }

    private void openPaymentAllocationSheet(Party party) {
        // A new dialog and a new set of account rows are built on every call; nothing is kept from
        // an earlier sheet.
        if (party == null) return;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // Inflated without a parent because the bottom sheet dialog supplies the container.
        View sheetView = LayoutInflater.from(this).inflate(R.layout.dialog_daily_payment_allocation, null);
        bottomSheetDialog.setContentView(sheetView);

        // Bind elements
        TextView tvSheetPartyCode = sheetView.findViewById(R.id.tvSheetPartyCode);
        TextView tvSheetPartyName = sheetView.findViewById(R.id.tvSheetPartyName);
        TextView tvSheetPartyArea = sheetView.findViewById(R.id.tvSheetPartyArea);
        ImageView ivClosePaymentSheet = sheetView.findViewById(R.id.ivClosePaymentSheet);
        TextView tvCollPartyDue = sheetView.findViewById(R.id.tvCollPartyDue);
        TextView tvCollPartyBalance = sheetView.findViewById(R.id.tvCollPartyBalance);
        TextView tvCollPartyTotalReceived = sheetView.findViewById(R.id.tvCollPartyTotalReceived);
        TextView tvCollPartyPrevPending = sheetView.findViewById(R.id.tvCollPartyPrevPending);
        EditText etTotalReceived = sheetView.findViewById(R.id.etTotalReceived);
        RadioGroup rgAllocationMode = sheetView.findViewById(R.id.rgAllocationMode);
        RadioButton rbAutoAllocation = sheetView.findViewById(R.id.rbAutoAllocation);
        RadioButton rbManualAllocation = sheetView.findViewById(R.id.rbManualAllocation);
        LinearLayout llAllocationAccountsContainer = sheetView.findViewById(R.id.llAllocationAccountsContainer);
        TextView tvAllocatedSum = sheetView.findViewById(R.id.tvAllocatedSum);
        TextView tvUnallocatedRemaining = sheetView.findViewById(R.id.tvUnallocatedRemaining);
        MaterialButton btnConfirmCollection = sheetView.findViewById(R.id.btnConfirmCollection);

        if (ivClosePaymentSheet != null) {
            ivClosePaymentSheet.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }

        // Header
        String pCode = party.getPartyCode();
        // The header shows the party code, or the formatted account number when the code is null
        // or empty.
        tvSheetPartyCode.setText(TextUtils.isEmpty(pCode) ? Party.formatAccountId(party.getAccountNumber()) : pCode);
        tvSheetPartyName.setText(party.getName());
        // The phone is appended after a bullet separator only when present; a null area is printed
        // as the text null by string concatenation.
        tvSheetPartyArea.setText(party.getArea() + (party.getPhone() != null && !party.getPhone().isEmpty() ? " • " + party.getPhone() : ""));

        // This dd/MM/yyyy string is the key for every already-collected-today lookup in the sheet,
        // and it is fixed when the sheet opens.
        String todayStr = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        SimpleDateFormat sdfToday = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Today's date at midnight, so the day count below counts whole calendar days from the
        // start date.
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        double calculatedDue = 0.0;
        double actualCollected = 0.0;
        double calculatedPending = 0.0;
        int activeAccCount = 0;
        // Only accounts whose status equals the active status literal count; closed or other
        // accounts contribute nothing to due, received or pending.
        for (FinanceAccount acc : party.getAccounts()) {
            if ("செயலில்".equals(acc.getStatus())) {
                activeAccCount++;
                actualCollected += acc.getTotalCollected();
                // Today's due adds the daily installment of each active account not yet collected
                // today; two accounts at 200 and 150 with only the first collected give a due of
                // 150.
                boolean isPaidToday = dataProvider.hasCollectionForAccountOnDate(party.getId(), acc.getAccountNumber(), todayStr);
                if (!isPaidToday) {
                    calculatedDue += acc.getDailyInstallment();
                }
                // compute Previous Pending Amount
                String startDateStr = acc.getStartDate();
                Calendar startCal = Calendar.getInstance();
                boolean startDateValid = false;
                if (startDateStr != null && !startDateStr.trim().isEmpty()) {
                    try {
                        // Dashes become slashes so a start date written as dd-MM-yyyy parses with
                        // the same dd/MM/yyyy format; a parse failure leaves the start date
                        // invalid and the day count at 0.
                        String normalized = startDateStr.trim().replace('-', '/');
                        Date startDate = sdfToday.parse(normalized);
                        if (startDate != null) {
                            startCal.setTime(startDate);
                            startCal.set(Calendar.HOUR_OF_DAY, 0);
                            startCal.set(Calendar.MINUTE, 0);
                            startCal.set(Calendar.SECOND, 0);
                            startCal.set(Calendar.MILLISECOND, 0);
                            startDateValid = true;
                        }
                    } catch (Exception ignored) {}
                }
                long passedDays = 0;
                if (startDateValid) {
                    Calendar dueStartCal = (Calendar) startCal.clone();
                    // Installments are counted from the day after the start date, so a start date
                    // of yesterday or later gives 0 passed days.
                    dueStartCal.add(Calendar.DAY_OF_YEAR, 1);
                    if (dueStartCal.before(todayCal)) {
                        long diff = todayCal.getTimeInMillis() - dueStartCal.getTimeInMillis();
                        // Integer division by the milliseconds in a day drops any partial day; a
                        // start five days before today gives a due start four days before today
                        // and 4 passed days.
                        passedDays = (diff / (1000 * 60 * 60 * 24));
                    } else {
                        passedDays = 0;
                    }
                }
                // A total of days or a daily installment that is zero or negative is replaced by
                // 100 for this pending figure only.
                int tot = acc.getTotalDays() > 0 ? acc.getTotalDays() : 100;
                double eff = acc.getDailyInstallment() > 0 ? acc.getDailyInstallment() : 100.0;
                // Passed days never exceed the account's total days, so pending cannot grow past
                // the full term.
                passedDays = Math.min(passedDays, tot);
                double pending = 0.0;
                // When today is already collected, today counts as one more due day; with 4 passed
                // days, an installment of 200 and 500 collected, pending is 5 × 200 − 500 = 500,
                // otherwise 4 × 200 − 500 = 300, and any negative result becomes 0.
                if (isPaidToday) {
                    pending = Math.max(0.0, ((passedDays + 1) * eff) - acc.getTotalCollected());
                } else {
                    pending = Math.max(0.0, (passedDays * eff) - acc.getTotalCollected());
                }
                calculatedPending += pending;
            }
        }
        // With no active accounts the received figure falls back to the party's own total
        // collected rather than showing 0.
        if (activeAccCount == 0) {
            actualCollected = party.getTotalCollected();
        }

        tvCollPartyDue.setText(String.format(Locale.getDefault(), "₹%.0f", calculatedDue));
        tvCollPartyBalance.setText(String.format(Locale.getDefault(), "₹%.0f", party.getTotalBalanceDue()));
        if (tvCollPartyTotalReceived != null) {
            tvCollPartyTotalReceived.setText(String.format(Locale.getDefault(), "₹%.0f", actualCollected));
        }
        if (tvCollPartyPrevPending != null) {
            tvCollPartyPrevPending.setText(String.format(Locale.getDefault(), "₹%.0f", calculatedPending));
        }
        // The received field starts at today's due, rounded to whole rupees; it is set before its
        // text watcher is attached, so this does not yet trigger allocation.
        etTotalReceived.setText(String.format(Locale.getDefault(), "%.0f", calculatedDue));

        // Setup Dynamic Allocation fields for accounts
        final Map<String, EditText> allocationInputMap = new HashMap<>();
        // One row is inflated per active account; its input is keyed by account number in
        // allocationInputMap, which every later step reads.
        llAllocationAccountsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (FinanceAccount account : party.getAccounts()) {
            if (!"செயலில்".equals(account.getStatus())) continue;

            // Accounts collected today get a disabled input fixed at 0, so they cannot take
            // another collection from this sheet.
            boolean alreadyCollectedToday = dataProvider.hasCollectionForAccountOnDate(party.getId(), account.getAccountNumber(), todayStr);

            View accountRow = inflater.inflate(R.layout.item_collection_allocation, llAllocationAccountsContainer, false);
            TextView tvAllocAccNo = accountRow.findViewById(R.id.tvAllocAccNo);
            TextView tvAllocDueInfo = accountRow.findViewById(R.id.tvAllocDueInfo);
            EditText etAllocAmount = accountRow.findViewById(R.id.etAllocAmount);

            tvAllocAccNo.setText(Party.formatAccountId(account.getAccountNumber()));
            
            // The collected line shows the balance due in red; the normal line shows the daily
            // installment and balance due.
            if (alreadyCollectedToday) {
                tvAllocDueInfo.setText(String.format(Locale.getDefault(), "✓ இன்று வசூல் முடிந்தது (பாக்கி: ₹%.0f)", account.getBalanceDue()));
                tvAllocDueInfo.setTextColor(ContextCompat.getColor(this, R.color.amount_red));
                etAllocAmount.setEnabled(false);
                etAllocAmount.setText("0");
            } else {
                tvAllocDueInfo.setText(String.format(Locale.getDefault(), "தினசரி தவணை: ₹%.0f | பாக்கி: ₹%.0f", account.getDailyInstallment(), account.getBalanceDue()));
            }

            // Keyed by account number, so two active accounts with the same number would share one
            // entry and the later row would win.
            allocationInputMap.put(account.getAccountNumber(), etAllocAmount);

            etAllocAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // In auto mode the allocator rewrites these fields and recomputes the tally
                    // itself, so per-field edits only update the tally in manual mode.
                    if (rbManualAllocation.isChecked()) {
                        updateTally(etTotalReceived, allocationInputMap, tvAllocatedSum, tvUnallocatedRemaining);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });

            llAllocationAccountsContainer.addView(accountRow);
        }

        // Auto-allocation: distribute the received amount account by account, one daily installment each
        Runnable autoAllocatorRunnable = () -> {
            // An empty or unparsable received amount allocates nothing, and every open account is
            // set to 0.
            double amountToAllocate = 0.0;
            try {
                String enteredStr = etTotalReceived.getText().toString().trim();
                if (!TextUtils.isEmpty(enteredStr)) {
                    amountToAllocate = Double.parseDouble(enteredStr);
                }
            } catch (NumberFormatException ignored) {}

            // Pass 1: Try to satisfy full installment for each account one-by-one
            for (FinanceAccount acc : party.getAccounts()) {
                // Walks the party's accounts in their list order, filling one full daily
                // installment per account before moving on.
                if (!"செயலில்".equals(acc.getStatus())) continue;
                EditText allocInput = allocationInputMap.get(acc.getAccountNumber());
                if (allocInput == null) continue;

                // Skip if already collected today
                if (dataProvider.hasCollectionForAccountOnDate(party.getId(), acc.getAccountNumber(), todayStr)) {
                    // Accounts collected today always stay at 0 and take no share of the amount.
                    allocInput.setText("0");
                    continue;
                }

                double accountInstallment = acc.getDailyInstallment();
                double amountForAccount;

                // With 450 received and installments of 200, 200 and 100, the accounts get 200,
                // 200 and 50; once the money runs out, later accounts get 0.
                if (amountToAllocate >= accountInstallment) {
                    amountForAccount = accountInstallment;
                    amountToAllocate -= accountInstallment;
                } else if (amountToAllocate > 0) {
                    // Partial amount for this account
                    amountForAccount = amountToAllocate;
                    amountToAllocate = 0.0;
                } else {
                    amountForAccount = 0.0;
                }
                // Writing the field fires its text watcher, which only tallies in manual mode, so
                // auto allocation tallies once at the end.
                allocInput.setText(formatAllocation(amountForAccount));
            }

            // Pass 2: If money is still left, add the remainder to the first active account not yet collected today
            if (amountToAllocate > 0) {
                for (FinanceAccount acc : party.getAccounts()) {
                    if (!"செயலில்".equals(acc.getStatus())) continue;

                    if (dataProvider.hasCollectionForAccountOnDate(party.getId(), acc.getAccountNumber(), todayStr)) {
                        continue;
                    }

                    EditText allocInput = allocationInputMap.get(acc.getAccountNumber());
                    if (allocInput != null) {
                        double existingInAcc = 0.0;
                        // Re-reads the value pass 1 wrote into the field, falling back to 0 if it
                        // does not parse.
                        try { existingInAcc = Double.parseDouble(allocInput.getText().toString().trim()); } catch (Exception ignored) {}
                        allocInput.setText(formatAllocation(existingInAcc + amountToAllocate));
                        break; 
                    }
                }
            }

            // The tally is recomputed once after all fields are written.
            updateTally(etTotalReceived, allocationInputMap, tvAllocatedSum, tvUnallocatedRemaining);
        };

        // Mode toggles
        rgAllocationMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Collected-today inputs stay disabled in both modes; other inputs are editable only
            // in manual mode.
            boolean isAuto = (checkedId == R.id.rbAutoAllocation);
            for (Map.Entry<String, EditText> entry : allocationInputMap.entrySet()) {
                String acNo = entry.getKey();
                EditText input = entry.getValue();
                // Switching to auto reruns the allocator and discards manual edits; switching to
                // manual keeps the current values and only refreshes the tally.
                if (dataProvider.hasCollectionForAccountOnDate(party.getId(), acNo, todayStr)) {
                    input.setEnabled(false);
                } else {
                    input.setEnabled(!isAuto);
                }
            }
            if (isAuto) {
                autoAllocatorRunnable.run();
            } else {
                updateTally(etTotalReceived, allocationInputMap, tvAllocatedSum, tvUnallocatedRemaining);
            }
        });

        // Fills the account fields and tally once before the sheet is shown, since the received
        // field's watcher is only attached afterwards.
        autoAllocatorRunnable.run();

        // Watch changes to total received
        TextWatcher totalReceivedWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (rbAutoAllocation.isChecked()) {
                    autoAllocatorRunnable.run();
                } else {
                    updateTally(etTotalReceived, allocationInputMap, tvAllocatedSum, tvUnallocatedRemaining);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        // From here on, editing the received amount reallocates in auto mode or just refreshes the
        // tally in manual mode.
        etTotalReceived.addTextChangedListener(totalReceivedWatcher);

        // Confirm Collection Logic
        btnConfirmCollection.setOnClickListener(v -> {
            // Checks run in order (empty, not a number, not positive, allocation mismatch, already
            // collected today), and the first failure shows a message and saves nothing.
            String totalStr = etTotalReceived.getText().toString().trim();
            if (TextUtils.isEmpty(totalStr)) {
                Toast.makeText(this, "பெற்ற தொகையை உள்ளிடவும்", Toast.LENGTH_SHORT).show();
                return;
            }

            double totalAmt;
            try {
                totalAmt = Double.parseDouble(totalStr);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "செல்லுபடியாகும் தொகையை உள்ளிடவும்", Toast.LENGTH_SHORT).show();
                return;
            }

            // Zero and negative totals are rejected, so at least one account must receive a
            // positive amount before anything is saved.
            if (totalAmt <= 0) {
                Toast.makeText(this, "தொகை 0-க்கு மேல் இருக்க வேண்டும்", Toast.LENGTH_SHORT).show();
                return;
            }

            // Sum the allocations and build the allocation summary
            double sumAllocated = 0.0;
            StringBuilder allocationSummaryStr = new StringBuilder();

            // Blank or unparsable allocations count as 0 in the sum and are left out of the
            // summary text.
            for (Map.Entry<String, EditText> entry : allocationInputMap.entrySet()) {
                String accNo = entry.getKey();
                String allocStr = entry.getValue().getText().toString().trim();
                double al = 0.0;
                if (!TextUtils.isEmpty(allocStr)) {
                    try { al = Double.parseDouble(allocStr); } catch (NumberFormatException ignored) {}
                }
                sumAllocated += al;
                if (al > 0) {
                    if (allocationSummaryStr.length() > 0) allocationSummaryStr.append(", ");
                    allocationSummaryStr.append(Party.formatAccountId(accNo))
                            .append(": ₹").append(String.format(Locale.getDefault(), "%.0f", al));
                }
            }

            // Reject if the allocations differ from the total by more than 0.01
            if (Math.abs(sumAllocated - totalAmt) > 0.01) {
                // A sum within 0.01 of the total is accepted, so 333.33 + 333.33 + 333.34 against
                // 1000 passes.
                Toast.makeText(this, R.string.err_allocation_mismatch, Toast.LENGTH_LONG).show();
                return;
            }

            // Block duplicate collections for today before saving
            for (Map.Entry<String, EditText> entry : allocationInputMap.entrySet()) {
                String accNo = entry.getKey();
                String allocStr = entry.getValue().getText().toString().trim();
                double al = 0.0;
                // Unparsable text here counts as 0, the same result the sum above gives.
                try { al = Double.parseDouble(allocStr); } catch (Exception ignored) {}
                if (al > 0) {
                    // Checked against the provider's history at confirmation time, so a collection
                    // recorded for this account since the sheet opened also blocks the save.
                    if (dataProvider.hasCollectionForAccountOnDate(party.getId(), accNo, todayStr)) {
                        new AlertDialog.Builder(this)
                                .setTitle("நகல் பதிவு அனுமதிக்கப்படாது")
                                .setMessage("கணக்கு " + Party.formatAccountId(accNo) + "-க்கு இன்றைய தேதியில் (" + todayStr + ") ஏற்கனவே வசூல் பதிவு செய்யப்பட்டுள்ளது!")
                                .setPositiveButton("சரி", null)
                                .show();
                        return;
                    }
                }
            }

            // Ask for final confirmation
            String confirmFormat = String.format(Locale.getDefault(), getString(R.string.dialog_confirm_coll_msg), String.format(Locale.getDefault(), "%.0f", totalAmt), party.getName());
            // Nothing is written until the user accepts this dialog; cancelling leaves the sheet
            // open with its inputs intact.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_confirm_coll_title)
                    .setMessage(confirmFormat + "\n\nஒதுக்கீடு: " + allocationSummaryStr)
                    .setPositiveButton(R.string.btn_yes_confirm, (dialog, which) -> {
                        // Finalize Collections
                        SimpleDateFormat sdfT = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                        // Time and date are taken when the user confirms, not when the sheet was
                        // opened.
                        SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        Date nowD = new Date();
                        String timeCol = sdfT.format(nowD);
                        String dateCol = sdfD.format(nowD);
                        
                        // Save each account installment record and update individual account balance
                        for (Map.Entry<String, EditText> entry : allocationInputMap.entrySet()) {
                            String accNo = entry.getKey();
                            String allocStr = entry.getValue().getText().toString().trim();
                            double al = 0.0;
                            try { if (!TextUtils.isEmpty(allocStr)) al = Double.parseDouble(allocStr); } catch (NumberFormatException ignored) {}
                            
                            // Only positive allocations are saved, so disabled collected-today
                            // rows at 0 never create a record.
                            if (al <= 0) continue; // Skip 0-installment allocations
                            
                            // 1. Update FinanceAccount in memory
                            for (FinanceAccount acc : party.getAccounts()) {
                                // Applies the amount to the party's account object in place before
                                // the same object is saved to the repository.
                                if (acc.getAccountNumber().equals(accNo)) {
                                    acc.applyCollection(al);
                                    break;
                                }
                            }
                            
                            // 2. Update FinanceAccount in the repository
                            FinanceAccount localAcc = null;
                            // Finds the same account again so that the repository receives the
                            // object that already has the collection applied.
                            for (FinanceAccount acc : party.getAccounts()) {
                                if (acc.getAccountNumber().equals(accNo)) {
                                    localAcc = acc;
                                    break;
                                }
                            }
                            if (localAcc != null) {
                                // Account updates and collection records are saved one account at
                                // a time in HashMap iteration order, which need not match the
                                // order of the party's accounts.
                                repository.updateFinanceAccount(localAcc);
                            }
                            
                            // 3. Record the collection and save it to the repository
                            String rcpNo = dataProvider.generateNextReceiptNumber();
                            // Each account gets its own receipt number and record, so a payment
                            // split over three accounts produces three records and three receipts.
                            String description = Party.formatAccountId(accNo) + " (₹" + String.format(Locale.getDefault(), "%.0f", al) + ")";
                            
                            CollectionRecord rec = new CollectionRecord(
                                    rcpNo,
                                    party.getId(),
                                    party.getName(),
                                    party.getArea(),
                                    al,
                                    timeCol,
                                    dateCol,
                                    description,
                                    false
                            );
                            // Recorded in the provider first, so later already-collected-today
                            // lookups see this collection, then inserted into the repository.
                            dataProvider.recordCollection(rec);
                            repository.insertCollectionRecord(rec);
                        }

                        Toast.makeText(this, R.string.msg_collection_saved, Toast.LENGTH_SHORT).show();
                        bottomSheetDialog.dismiss();
                        
                        // Refresh the party list
                        loadPartyData();
                        // Reloading then refiltering updates the list badges and dues to include
                        // the collection just saved.
                        filterParties();
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        });

        // The sheet stays open until it is closed or a collection is confirmed; failed validation
        // only shows a message.
        bottomSheetDialog.show();
    }

    /**
     * An auto allocation as it is typed into its field: whole rupees without decimals, paise kept,
     * so the allocations add up to a total that has paise.
     */
    private static String formatAllocation(double amount) {
        // Rounds half-up to two decimals, then drops trailing zeros: 200.0 becomes 200, 50.505
        // becomes 50.51 and 150.50 becomes 150.5.
        return java.math.BigDecimal.valueOf(amount).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Recomputes the allocated sum and the remainder from the current text of the fields; blank or
     * unparsable entries count as 0.
     */
    private void updateTally(EditText etTotalReceived, Map<String, EditText> allocationInputMap, TextView tvAllocatedSum, TextView tvUnallocatedRemaining) {
        double total;
        try {
            String totalStr = etTotalReceived.getText().toString().trim();
            total = !TextUtils.isEmpty(totalStr) ? Double.parseDouble(totalStr) : 0.0;
        } catch (NumberFormatException e) {
            total = 0.0;
        }

        double sumAllocated = 0.0;
        // Includes disabled collected-today inputs, which always hold 0.
        for (EditText et : allocationInputMap.values()) {
            try {
                String text = et.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sumAllocated += Double.parseDouble(text);
                }
            } catch (NumberFormatException ignored) {}
        }

        tvAllocatedSum.setText(String.format(Locale.getDefault(), "ஒதுக்கப்பட்டது: ₹%.0f", sumAllocated));
        // Received 500 with 450 allocated shows a remainder of 50 in red; the remainder turns
        // green only when it is within 0.01 of zero, the same tolerance the confirm button uses.
        double remaining = total - sumAllocated;
        tvUnallocatedRemaining.setText(String.format(Locale.getDefault(), "மீதி: ₹%.0f", remaining));

        // Dynamic status validation colors
        if (Math.abs(remaining) < 0.01) {
            tvUnallocatedRemaining.setTextColor(ContextCompat.getColor(this, R.color.amount_green));
        } else {
            tvUnallocatedRemaining.setTextColor(ContextCompat.getColor(this, R.color.amount_red));
        }
    }

    /**
     * Adapter for Daily Collection parties
     */
    private class DailyPartyAdapter extends RecyclerView.Adapter<DailyPartyAdapter.PartyViewHolder> {
        /**
         * The activity's filteredPartyList itself, not a copy, so refilling it and notifying is
         * enough to refresh the rows.
         */
        private final List<Party> list;
        private final OnPartySelectedListener listener;
        
        /**
         * One formatter per adapter, used to build today's date key on every bind with the same
         * dd/MM/yyyy pattern as the sheet.
         */
        private final SimpleDateFormat sdfToday = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        public DailyPartyAdapter(List<Party> list, OnPartySelectedListener listener) {
            this.list = list;
            this.listener = listener;
        }

        @NonNull
        @Override
        public PartyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_daily_collection_party, parent, false);
            return new PartyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PartyViewHolder holder, int position) {
            // Values are recomputed on every bind from the provider's history, so rebinding after
            // a save reflects new collections.
            Party p = list.get(position);

            // Bindings
            String pCode = p.getPartyCode();
            // Uses the same code fallback as the sheet header; a missing phone shows a dash.
            holder.tvPartyCode.setText(TextUtils.isEmpty(pCode) ? Party.formatAccountId(p.getAccountNumber()) : pCode);
            holder.tvPartyName.setText(p.getName());
            holder.tvPartyArea.setText(p.getArea());
            holder.tvPartyPhone.setText(p.getPhone() != null && !p.getPhone().isEmpty() ? p.getPhone() : "-");

            // Calculate total daily due and today's collection status for all accounts of this party
            double totalDailyDue = 0.0;
            int totalActiveAccounts = 0;
            int collectedTodayCount = 0;
            // The date is rebuilt on each bind, so rows bound after midnight use the new day.
            String todayDate = sdfToday.format(new Date());

            for (FinanceAccount acc : p.getAccounts()) {
                if ("செயலில்".equals(acc.getStatus())) {
                    totalActiveAccounts++;
                    // The row's daily due adds installments only for active accounts not collected
                    // today, matching the due shown in the sheet.
                    boolean isCollected = dataProvider.hasCollectionForAccountOnDate(p.getId(), acc.getAccountNumber(), todayDate);
                    if (isCollected) {
                        collectedTodayCount++;
                    } else {
                        totalDailyDue += acc.getDailyInstallment();
                    }
                }
            }

            // Both amounts are rounded to whole rupees for display.
            holder.tvDailyDue.setText(String.format(Locale.getDefault(), "₹%.0f", totalDailyDue));
            holder.tvBalanceDue.setText(String.format(Locale.getDefault(), "₹%.0f", p.getTotalBalanceDue()));

            // Update "Paid/Not Paid" status Badge
            if (totalActiveAccounts > 0 && collectedTodayCount == totalActiveAccounts) {
                // The collected style applies only when there is at least one active account and
                // every one was collected today; a party with no active accounts shows the pending
                // style.
                holder.tvPaidStatusBadge.setText("✓ இன்று வசூலானது");
                holder.tvPaidStatusBadge.setBackgroundColor(android.graphics.Color.parseColor("#DCFCE7"));
                holder.tvPaidStatusBadge.setTextColor(android.graphics.Color.parseColor("#15803D"));

                holder.btnCollect.setText("மீண்டும் வசூல்");
                holder.btnCollect.setBackgroundColor(android.graphics.Color.parseColor("#E2E8F0"));
                holder.btnCollect.setTextColor(android.graphics.Color.parseColor("#475569"));
            } else {
                holder.tvPaidStatusBadge.setText("செலுத்த வேண்டும்");
                holder.tvPaidStatusBadge.setBackgroundColor(android.graphics.Color.parseColor("#FEF3C7"));
                holder.tvPaidStatusBadge.setTextColor(android.graphics.Color.parseColor("#B45309"));

                holder.btnCollect.setText("வசூல் செய் →");
                holder.btnCollect.setBackgroundColor(ContextCompat.getColor(DailyCollectionActivity.this, R.color.primary_blue));
                holder.btnCollect.setTextColor(ContextCompat.getColor(DailyCollectionActivity.this, R.color.text_on_primary));
            }

            // Both states keep the same click behaviour, so a fully collected party still opens
            // its sheet, where its inputs are disabled.
            View.OnClickListener openSheetListener = v -> {
                if (listener != null) {
                    listener.onPartySelected(p);
                }
            };

            // Both the card and the collect button open the payment sheet
            holder.itemView.setOnClickListener(openSheetListener);
            holder.btnCollect.setOnClickListener(openSheetListener);
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, which the activity never passes.
            return list != null ? list.size() : 0;
        }

        /**
         * Holds the row views found once per inflated row so binding does not search the layout
         * again.
         */
        class PartyViewHolder extends RecyclerView.ViewHolder {
            TextView tvPartyCode;
            TextView tvPartyName;
            TextView tvPartyArea;
            TextView tvPartyPhone;
            TextView tvDailyDue;
            TextView tvBalanceDue;
            TextView tvPaidStatusBadge;
            MaterialButton btnCollect;

            public PartyViewHolder(@NonNull View itemView) {
                super(itemView);
                tvPartyCode = itemView.findViewById(R.id.tvRowPartyCode);
                tvPartyName = itemView.findViewById(R.id.tvRowPartyName);
                tvPartyArea = itemView.findViewById(R.id.tvRowPartyArea);
                tvPartyPhone = itemView.findViewById(R.id.tvRowPartyPhone);
                tvPaidStatusBadge = itemView.findViewById(R.id.tvRowPaidStatusBadge);
                tvDailyDue = itemView.findViewById(R.id.tvRowPartyDailyDue);
                tvBalanceDue = itemView.findViewById(R.id.tvRowPartyBalanceDue);
                btnCollect = itemView.findViewById(R.id.btnRowCollectPayment);
            }
        }
    }

    /**
     * Interface for selecting a party from the list
     */
    public interface OnPartySelectedListener {
        /**
         * Implemented in this activity by openPaymentAllocationSheet and called with the party
         * bound to the tapped row.
         */
        void onPartySelected(Party party);
    }
}
