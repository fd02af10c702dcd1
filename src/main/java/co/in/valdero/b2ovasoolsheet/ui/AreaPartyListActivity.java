/*
 * Shows the parties held by the shared SampleDataProvider, narrowed by an area picked from a
 * bottom sheet and by free-text search, newest numeric id first. On each resume it reloads parties
 * and collection history from VasoolRepository on the database executor, pushes them into the
 * provider, then refilters on the UI thread. filterParties is the single place that rebuilds the
 * visible list, the count label and the empty state, and it runs after a reload, after an area
 * pick and on every keystroke. Tapping a party opens PartyDetailsActivity with its id, and the
 * floating button opens NewPartyActivity.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.adapter.PartyAdapter;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AreaPartyListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private View btnSelectAreaFilter;
    private TextView tvSelectedArea, tvPartyCountLabel;
    private EditText etSearchParty;
    private RecyclerView rvParties;
    private View layoutEmptyParties;
    private ExtendedFloatingActionButton fabAddParty;

    private SampleDataProvider dataProvider;
    private PartyAdapter adapter;
    /**
     * selectedArea starts at the all-areas label, which filterParties treats as matching every
     * party rather than as a real area name; searchQuery holds the trimmed, lowercased search
     * text, and empty means no text filter.
     */
    private String selectedArea = "அனைத்து ஊர்கள்";
    private String searchQuery = "";
    /**
     * Holds the last result of filterParties; its first value is the list handed to the adapter in
     * setupRecyclerView.
     */
    private List<Party> currentFilteredList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_party_list);

        dataProvider = SampleDataProvider.getInstance();
        // Seeds the adapter with a copy of what the provider already holds, so the screen has rows
        // before the database load started in onResume finishes.
        currentFilteredList = new ArrayList<>(dataProvider.getParties());

        initViews();
        setupToolbar();
        setupAreaSelector();
        setupRecyclerView();
        setupSearchAndFab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets the list pick up database changes made while another
        // screen was in front.
        loadPartiesFromDatabase();
    }

    /**
     * Repository reads run on the database write executor, off the main thread; view updates are
     * then posted back with runOnUiThread because views may only be touched on the UI thread.
     */
    private void loadPartiesFromDatabase() {
        co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository repository = 
                co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this);
        co.in.valdero.b2ovasoolsheet.data.local.AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            List<Party> parties = repository.getAllPartiesWithAccounts();
            List<co.in.valdero.b2ovasoolsheet.model.CollectionRecord> history = repository.getAllCollectionHistory();
            dataProvider.syncFromDatabase(parties, history);
            runOnUiThread(() -> {
                // After the sync the chosen area may have vanished, for example when its last
                // party is gone, so fall back to the all-areas label instead of filtering on an
                // area that matches nothing.
                if (!dataProvider.getAreas().contains(selectedArea)) {
                    selectedArea = "அனைத்து ஊர்கள்";
                    if (tvSelectedArea != null) tvSelectedArea.setText(selectedArea);
                }
                filterParties();
            });
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarAreaParty);
        btnSelectAreaFilter = findViewById(R.id.btnSelectAreaFilter);
        tvSelectedArea = findViewById(R.id.tvSelectedArea);
        etSearchParty = findViewById(R.id.etSearchParty);
        tvPartyCountLabel = findViewById(R.id.tvPartyCountLabel);
        rvParties = findViewById(R.id.rvParties);
        layoutEmptyParties = findViewById(R.id.layoutEmptyParties);
        fabAddParty = findViewById(R.id.fabAddParty);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupAreaSelector() {
        if (tvSelectedArea != null) {
            tvSelectedArea.setText(selectedArea);
        }
        if (btnSelectAreaFilter != null) {
            btnSelectAreaFilter.setOnClickListener(v -> showAreaBottomSheet());
        }
    }

    /**
     * The inline adapter lists the provider's areas; picking one stores it, updates the label,
     * refilters and closes the sheet.
     */
    private void showAreaBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_area_select, null);
        bottomSheetDialog.setContentView(contentView);

        RecyclerView rvBottomSheetAreas = contentView.findViewById(R.id.rvBottomSheetAreas);
        rvBottomSheetAreas.setLayoutManager(new LinearLayoutManager(this));

        // The area list is read once when the sheet opens, and the adapter keeps using that same
        // list for its count and rows.
        final List<String> areas = dataProvider.getAreas();

        rvBottomSheetAreas.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.item_bottom_sheet_area, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
                // hold the inflated row.
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final String area = areas.get(position);
                TextView tvAreaName = holder.itemView.findViewById(R.id.tvAreaName);
                ImageView ivSelectedCheck = holder.itemView.findViewById(R.id.ivAreaSelectedCheck);

                tvAreaName.setText(area);

                // The check mark uses an exact, case-sensitive match, while filterParties compares
                // areas ignoring case.
                boolean isSelected = area.equals(selectedArea);
                ivSelectedCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                tvAreaName.setTextColor(getResources().getColor(isSelected ? R.color.primary_blue : R.color.text_primary, getTheme()));
                tvAreaName.setTypeface(null, isSelected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);

                holder.itemView.setOnClickListener(v -> {
                    selectedArea = area;
                    if (tvSelectedArea != null) {
                        tvSelectedArea.setText(selectedArea);
                    }
                    filterParties();
                    bottomSheetDialog.dismiss();
                });
            }

            @Override
            public int getItemCount() {
                return areas.size();
            }
        });

        View bottomSheetInternal = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheetInternal != null) {
            com.google.android.material.bottomsheet.BottomSheetBehavior<View> behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheetInternal);
            // Peek height is 60% of the display height, truncated to whole pixels: a 2400 px
            // screen gives 1440 px; the collapsed state then opens the sheet at that height.
            behavior.setPeekHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.6));
            behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED);
        }

        bottomSheetDialog.show();
    }

    private void setupRecyclerView() {
        rvParties.setLayoutManager(new LinearLayoutManager(this));

        // Each tap passes the party's id as "EXTRA_PARTY_ID"; later filter results reach the
        // adapter through updateList, not by rebuilding it.
        adapter = new PartyAdapter(currentFilteredList, party -> {
            Intent intent = new Intent(AreaPartyListActivity.this, PartyDetailsActivity.class);
            intent.putExtra("EXTRA_PARTY_ID", party.getId());
            startActivity(intent);
        });
        rvParties.setAdapter(adapter);
    }

    private void setupSearchAndFab() {
        etSearchParty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming and lowercasing let " Ram " find a party named "ram"; the refilter runs
                // on every change with no delay.
                searchQuery = (s != null) ? s.toString().trim().toLowerCase() : "";
                filterParties();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        fabAddParty.setOnClickListener(v -> {
            Intent intent = new Intent(AreaPartyListActivity.this, NewPartyActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Rebuilds from the provider's full party list each time, keeping a party only when it passes
     * both the area test and the search test.
     */
    private void filterParties() {
        List<Party> allParties = dataProvider.getParties();
        List<Party> filtered = new ArrayList<>();

        for (Party party : allParties) {
            boolean matchesArea = "அனைத்து ஊர்கள்".equals(selectedArea) || party.getArea().equalsIgnoreCase(selectedArea);
            // The query matches against name, phone, area, party code, id, the main account number
            // and every linked account number, checking each account number both raw and in its
            // Party.formatAccountId form.
            boolean matchesSearch = searchQuery.isEmpty() ||
                    party.getName().toLowerCase().contains(searchQuery) ||
                    party.getPhone().contains(searchQuery) ||
                    party.getArea().toLowerCase().contains(searchQuery) ||
                    (party.getPartyCode() != null && party.getPartyCode().toLowerCase().contains(searchQuery)) ||
                    (party.getId() != null && party.getId().toLowerCase().contains(searchQuery)) ||
                    (party.getAccountNumber() != null && (party.getAccountNumber().toLowerCase().contains(searchQuery) || Party.formatAccountId(party.getAccountNumber()).toLowerCase().contains(searchQuery))) ||
                    (party.getAccounts() != null && party.getAccounts().stream().anyMatch(acc -> acc.getAccountNumber() != null && (acc.getAccountNumber().toLowerCase().contains(searchQuery) || Party.formatAccountId(acc.getAccountNumber()).toLowerCase().contains(searchQuery))));

            if (matchesArea && matchesSearch) {
                filtered.add(party);
            }
        }

        // Sort parties by numeric ID descending
        filtered.sort((p1, p2) -> Integer.compare(p2.getNumericId(), p1.getNumericId()));

        // After the sort, numeric ids 3, 10 and 7 come out as 10, 7, 3.
        currentFilteredList = filtered;

        // The guard keeps a refilter that runs before setupRecyclerView has built the adapter from
        // failing.
        if (adapter != null) {
            adapter.updateList(filtered);
        }

        tvPartyCountLabel.setText(String.format(Locale.getDefault(), "காண்பிக்கப்படும் பார்ட்டிகள்: %d", currentFilteredList.size()));

        if (layoutEmptyParties != null) {
            // An empty result swaps the list for the placeholder layout; any match restores the
            // list.
            if (currentFilteredList.isEmpty()) {
                layoutEmptyParties.setVisibility(View.VISIBLE);
                rvParties.setVisibility(View.GONE);
            } else {
                layoutEmptyParties.setVisibility(View.GONE);
                rvParties.setVisibility(View.VISIBLE);
            }
        }
    }
}
