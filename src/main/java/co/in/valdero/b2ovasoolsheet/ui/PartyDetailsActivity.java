/*
 * Shows one party's details screen, with a tab for each of the party's loan accounts plus a final
 * party-info tab, and lets the user edit or delete the party, dial them, open a loan report, add
 * an account, or delete single collection receipts. The party is looked up by id in the in-memory
 * SampleDataProvider first and in VasoolRepository second, then loadPartyData binds the header and
 * info fields and hands off to renderTabsAndSelectedLoan. That method rebuilds the tab strip from
 * scratch and binds either the info panel or the selected loan's card and payment table. State
 * shared between these steps is the selected loan index and the info-tab flag, which tab clicks
 * change before calling renderTabsAndSelectedLoan again. Deleting a receipt reverts the affected
 * account balances, removes the record from both stores and reloads the whole screen.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PartyDetailsActivity extends AppCompatActivity {

    /**
     * Shared singleton cache; it is read for parties and collection history, and deletes are
     * mirrored into it after each repository delete.
     */
    private SampleDataProvider dataProvider;
    /**
     * Party id taken from the launching intent, under either of two extra keys; it stays null if
     * neither key is present, and then nothing is bound.
     */
    private String partyId;
    /**
     * Optional account number that decides which loan tab opens first; it is cleared after its
     * first use in loadPartyData.
     */
    private String targetAccountNumber;
    /**
     * Party currently shown, refreshed on every loadPartyData call; each click handler checks it
     * for null before using it.
     */
    private Party currentParty;
    /**
     * Position of the shown loan within the party's account list; it survives reloads and is reset
     * to 0 by renderTabsAndSelectedLoan when it falls outside the list.
     */
    private int selectedLoanIndex = 0;
    /**
     * True when the info tab is showing instead of a loan; it is forced true when the party has no
     * accounts and stays true until a loan tab is tapped.
     */
    private boolean isPartyInfoTabSelected = false;

    // Toolbar & Header Inputs
    private Toolbar toolbar;
    private ImageView btnEditParty;
    private ImageView btnDeleteParty;
    private TextView tvPartyDetailName;
    private TextView tvPartyDetailAccountBadge;

    // Tabs Views
    private LinearLayout llLoanTabsContainer;
    private LinearLayout layoutTabAccountsContent;
    private android.widget.HorizontalScrollView scrollLoanTabs;
    private View viewTabsDivider;

    // Active Loan Card Views
    private MaterialCardView cardFeaturedLoan;
    private TextView tvCardLoanTitle;
    private TextView tvCardFrequencyBadge;
    private TextView tvCardDaysProgress;
    private TextView tvCardBalanceDue;
    private TextView tvCardLoanGivenDate;
    private TextView tvCardPrincipal;
    private TextView tvCardRepaid;
    private TextView tvCardStartDate;
    private TextView tvCardEndDate;
    private TextView tvCardDailyEmi;
    private TextView tvCardDocCharge;

    // Payment Table & History Views
    private LinearLayout layoutPaymentTableHeader;
    private LinearLayout llPaymentHistoryContainer;
    private LinearLayout layoutEmptyPaymentHistory;

    // Empty Account States & Content
    private LinearLayout layoutEmptyAccounts;
    private View layoutTabPartyInfoContent;
    private TextView tvPartyDetailPhone;
    private TextView tvDetailAddressFull;
    private TextView tvDetailAreaName;
    private TextView tvDetailLandmark;
    private TextView tvDetailGuarantorFull;

    // Bottom Action Buttons
    private MaterialButton btnCallParty;
    private MaterialButton btnLoanReport;
    private MaterialButton btnAddNewAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_details);

        // Both the legacy extra keys and the EXTRA_ keys are accepted, and the EXTRA_ key wins
        // when both are set.
        dataProvider = SampleDataProvider.getInstance();
        partyId = getIntent().getStringExtra("EXTRA_PARTY_ID");
        if (partyId == null) {
            partyId = getIntent().getStringExtra("PARTY_ID");
        }
        targetAccountNumber = getIntent().getStringExtra("EXTRA_ACCOUNT_NO");
        if (targetAccountNumber == null) {
            targetAccountNumber = getIntent().getStringExtra("ACCOUNT_NO");
        }

        // Views must be looked up before the toolbar and button listeners are wired and before
        // loadPartyData writes to them.
        initViews();
        setupToolbar();
        setupButtons();
        loadPartyData();
    }

    /**
     * On first launch Android calls onResume right after onCreate, so loadPartyData runs twice;
     * the target account is already cleared by then, so the second pass keeps the chosen tab.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reload data fresh from repository whenever the activity returns to focus
        // (e.g., after editing the party in NewPartyActivity)
        loadPartyData();
    }

    /**
     * Several of these views are null-checked later, so the layout may leave them out; the card,
     * table and info views are used without checks and must exist.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbarPartyDetails);
        btnEditParty = findViewById(R.id.btnEditParty);
        btnDeleteParty = findViewById(R.id.btnDeleteParty);
        tvPartyDetailName = findViewById(R.id.tvPartyDetailName);
        tvPartyDetailAccountBadge = findViewById(R.id.tvPartyDetailAccountBadge);

        llLoanTabsContainer = findViewById(R.id.llLoanTabsContainer);
        layoutTabAccountsContent = findViewById(R.id.layoutTabAccountsContent);
        scrollLoanTabs = findViewById(R.id.scrollLoanTabs);
        viewTabsDivider = findViewById(R.id.viewTabsDivider);

        cardFeaturedLoan = findViewById(R.id.cardFeaturedLoan);
        tvCardLoanTitle = findViewById(R.id.tvCardLoanTitle);
        tvCardFrequencyBadge = findViewById(R.id.tvCardFrequencyBadge);
        tvCardDaysProgress = findViewById(R.id.tvCardDaysProgress);
        tvCardBalanceDue = findViewById(R.id.tvCardBalanceDue);
        tvCardLoanGivenDate = findViewById(R.id.tvCardLoanGivenDate);
        tvCardPrincipal = findViewById(R.id.tvCardPrincipal);
        tvCardRepaid = findViewById(R.id.tvCardRepaid);
        tvCardStartDate = findViewById(R.id.tvCardStartDate);
        tvCardEndDate = findViewById(R.id.tvCardEndDate);
        tvCardDailyEmi = findViewById(R.id.tvCardDailyEmi);
        tvCardDocCharge = findViewById(R.id.tvCardDocCharge);

        layoutPaymentTableHeader = findViewById(R.id.layoutPaymentTableHeader);
        llPaymentHistoryContainer = findViewById(R.id.llPaymentHistoryContainer);
        layoutEmptyPaymentHistory = findViewById(R.id.layoutEmptyPaymentHistory);

        layoutEmptyAccounts = findViewById(R.id.layoutEmptyAccounts);
        layoutTabPartyInfoContent = findViewById(R.id.layoutTabPartyInfoContent);
        tvPartyDetailPhone = findViewById(R.id.tvPartyDetailPhone);
        tvDetailAddressFull = findViewById(R.id.tvDetailAddressFull);
        tvDetailAreaName = findViewById(R.id.tvDetailAreaName);
        tvDetailLandmark = findViewById(R.id.tvDetailLandmark);
        tvDetailGuarantorFull = findViewById(R.id.tvDetailGuarantorFull);

        btnCallParty = findViewById(R.id.btnCallParty);
        btnLoanReport = findViewById(R.id.btnLoanReport);
        btnAddNewAccount = findViewById(R.id.btnAddNewAccount);
    }

    /**
     * The toolbar's up arrow finishes the activity directly rather than relying on a parent
     * activity.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false); // Using custom text views for Tamil headers
        }
        // The title is blanked so that only the party name and code text views in the header act
        // as the heading.
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(view -> finish());

        // Edit Party Icon
        if (btnEditParty != null) {
            // No result is awaited; any edits show up because onResume reloads the party when this
            // screen comes back.
            btnEditParty.setOnClickListener(v -> {
                if (currentParty != null) {
                    Intent intent = new Intent(this, NewPartyActivity.class);
                    intent.putExtra("EXTRA_PARTY_ID", currentParty.getId());
                    startActivity(intent);
                }
            });
        }

        // Delete Party Icon
        if (btnDeleteParty != null) {
            btnDeleteParty.setOnClickListener(v -> {
                if (currentParty == null) return;
                // Null name or code becomes an empty string so the confirmation text never reads
                // "null".
                String partyName = currentParty.getName() != null ? currentParty.getName() : "";
                String partyCode = currentParty.getPartyCode() != null ? currentParty.getPartyCode() : "";

                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("பார்ட்டியை நீக்கவா?")
                        .setMessage(partyName + " (" + partyCode + ") பார்ட்டியை நீக்க விரும்புகிறீர்களா?\n\n" +
                                "இதன் அனைத்து கணக்குகளும் வசூல் விவரங்களும் நிரந்தரமாக நீக்கப்படும்.")
                        .setPositiveButton("நீக்கு", (dialog, which) -> {
                            // The id is read when the confirm button is pressed, from whatever
                            // party is current at that moment.
                            String deleteId = currentParty.getId();
                            // 1. Delete from the repository
                            co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this).deleteParty(deleteId);
                            // 2. Delete from in-memory SampleDataProvider lists
                            dataProvider.deleteParty(deleteId);

                            Toast.makeText(this, "பார்ட்டி வெற்றிகரமாக நீக்கப்பட்டது", Toast.LENGTH_SHORT).show();
                            // The screen closes after deletion because the party no longer exists
                            // to be shown.
                            finish();
                        })
                        .setNegativeButton("ரத்து செய்", null)
                        .show();
            });
        }
    }

    /**
     * Wires the report, add-account and call buttons; each one reads currentParty at click time,
     * so it acts on the latest loaded party.
     */
    private void setupButtons() {
        // Loan Report
        if (btnLoanReport != null) {
            btnLoanReport.setOnClickListener(v -> {
                List<FinanceAccount> accounts = getPartyAccounts();
                if (accounts.isEmpty()) {
                    Toast.makeText(this, "கடன் கணக்குகள் எதுவும் இல்லை", Toast.LENGTH_SHORT).show();
                    return;
                }
                FinanceAccount targetAcc = null;
                // An index outside the list falls back to the first account, but the raw
                // selectedLoanIndex is still sent as the loan index extra.
                if (selectedLoanIndex >= 0 && selectedLoanIndex < accounts.size()) {
                    targetAcc = accounts.get(selectedLoanIndex);
                } else {
                    targetAcc = accounts.get(0);
                }

                Intent intent = new Intent(this, LoanReportActivity.class);
                if (currentParty != null) {
                    intent.putExtra("EXTRA_PARTY_ID", currentParty.getId());
                }
                intent.putExtra("EXTRA_ACCOUNT_NO", targetAcc.getAccountNumber());
                intent.putExtra("EXTRA_LOAN_INDEX", selectedLoanIndex);
                startActivity(intent);
            });
        }

        // Add New Account -> Transitions to NewAccountActivity
        btnAddNewAccount.setOnClickListener(v -> {
            // The new account is not added here; it appears when onResume reloads the party after
            // NewAccountActivity closes.
            if (currentParty != null) {
                Intent intent = new Intent(this, NewAccountActivity.class);
                intent.putExtra("EXTRA_PARTY_ID", currentParty.getId());
                startActivity(intent);
            }
        });

        // Quick Call party
        if (btnCallParty != null) {
            btnCallParty.setOnClickListener(v -> {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; null or empty phones show a toast instead.
                if (currentParty != null && currentParty.getPhone() != null && !currentParty.getPhone().isEmpty()) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + currentParty.getPhone()));
                    startActivity(dialIntent);
                } else {
                    Toast.makeText(this, "தொலைபேசி எண் இல்லை", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Resolves the party, binds header and info-tab text, applies any requested account tab, then
     * renders the tabs and content; it also serves as the refresh step after edits and deletions.
     */
    private void loadPartyData() {
        // The stored id is preferred; the intent is read again only when it is null, trying the
        // EXTRA_ key before the legacy key.
        String lookupId = partyId != null ? partyId : getIntent().getStringExtra("EXTRA_PARTY_ID");
        partyId = lookupId;
        if (lookupId == null) {
            lookupId = getIntent().getStringExtra("PARTY_ID");
            // Update our property if intent had it
            partyId = lookupId;
        }
        
        // The in-memory cache is consulted first; the repository is a fallback used only when the
        // cache has no match and an id exists.
        currentParty = dataProvider.getPartyById(lookupId);
        if (currentParty == null && partyId != null) {
            // Fall back to the repository if not in cache
            currentParty = co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this).getPartyById(partyId);
        }

        // With no party found, the method stops early and the views keep whatever they showed
        // before, or their layout defaults on first load.
        if (currentParty == null) {
            return;
        }

        // Bind Header tag info
        tvPartyDetailName.setText(currentParty.getName());
        tvPartyDetailAccountBadge.setText(currentParty.getPartyCode());

        // Bind Party Info Tab section
        tvPartyDetailPhone.setText(currentParty.getPhone() != null ? currentParty.getPhone() : "-");
        // The area is appended only when the address doesn't already contain it; for example
        // address "12 Main St" with area "North" gives "12 Main St, North", a blank address gives
        // just "North", and null for both gives "-".
        String fullAddress = currentParty.getAddress();
        if (fullAddress == null || fullAddress.trim().isEmpty()) {
            fullAddress = currentParty.getArea();
        } else if (currentParty.getArea() != null && !fullAddress.contains(currentParty.getArea())) {
            fullAddress += ", " + currentParty.getArea();
        }
        tvDetailAddressFull.setText(fullAddress != null ? fullAddress : "-");
        tvDetailAreaName.setText(currentParty.getArea() != null ? currentParty.getArea() : "-");
        
        String landmark = currentParty.getLandmark();
        tvDetailLandmark.setText((landmark != null && !landmark.isEmpty()) ? landmark : "குறிப்பிடப்படவில்லை");
        
        String gName = currentParty.getGuarantorName();
        String gPhone = currentParty.getGuarantorPhone();
        String guarantorDisplay = "-";
        // The guarantor shows as "name (phone)", as the name alone, as the phone alone, or as "-"
        // when both are empty.
        if (gName != null && !gName.isEmpty()) {
            guarantorDisplay = gName + (gPhone != null && !gPhone.isEmpty() ? " (" + gPhone + ")" : "");
        } else if (gPhone != null && !gPhone.isEmpty()) {
            guarantorDisplay = gPhone;
        }
        tvDetailGuarantorFull.setText(guarantorDisplay);

        // Select the requested account's tab, if one was passed in
        if (targetAccountNumber != null && !targetAccountNumber.trim().isEmpty()) {
            List<FinanceAccount> initialAccs = getPartyAccounts();
            for (int i = 0; i < initialAccs.size(); i++) {
                if (targetAccountNumber.equalsIgnoreCase(initialAccs.get(i).getAccountNumber())) {
                    selectedLoanIndex = i;
                    isPartyInfoTabSelected = false; // Open active loan details
                    break;
                }
            }
            targetAccountNumber = null; // Clear it so future resumes don't jump back to the same tab
        }

        renderTabsAndSelectedLoan();
    }

    /**
     * Never returns null: the party's own account list is returned as is, and an empty immutable
     * list is used when there is no party or no list, so callers must only read from it.
     */
    private List<FinanceAccount> getPartyAccounts() {
        List<FinanceAccount> accs = currentParty != null ? currentParty.getAccounts() : null;
        if (accs == null) return Collections.emptyList();
        return accs;
    }

    /**
     * Rebuilds the whole tab strip on each call and then shows either the info panel or the
     * selected loan; tab clicks only change the two selection fields and call this method again.
     */
    private void renderTabsAndSelectedLoan() {
        // Old tabs are cleared first so repeated renders don't add duplicates.
        llLoanTabsContainer.removeAllViews();

        List<FinanceAccount> accounts = getPartyAccounts();
        if (accounts.isEmpty()) {
            // With no accounts, the tab strip and divider are hidden and only the info panel can
            // show.
            isPartyInfoTabSelected = true;
            if (scrollLoanTabs != null) scrollLoanTabs.setVisibility(View.GONE);
            if (viewTabsDivider != null) viewTabsDivider.setVisibility(View.GONE);
        } else {
            if (scrollLoanTabs != null) scrollLoanTabs.setVisibility(View.VISIBLE);
            if (viewTabsDivider != null) viewTabsDivider.setVisibility(View.VISIBLE);

            // Keeps the index valid after accounts shrink, for example after a deletion, so the
            // accounts.get call further down cannot go out of range.
            if (selectedLoanIndex >= accounts.size()) {
                selectedLoanIndex = 0;
            }

            // With few loans, tabs share the width evenly; otherwise they wrap and scroll
            boolean evenSplit = accounts.size() <= 2;

            // Add tabs dynamically
            for (int i = 0; i < accounts.size(); i++) {
                String label = String.format(Locale.getDefault(), "கடன் %d (%s)",
                        (i + 1), Party.formatAccountId(accounts.get(i).getAccountNumber()));
                // When the info tab is active, no loan tab is drawn as selected, even though
                // selectedLoanIndex is kept.
                boolean isSelected = !isPartyInfoTabSelected && (selectedLoanIndex == i);
                final int tabIdx = i;
                View tabView = createTabView(label, isSelected);
                // Each listener captures its own tabIdx copy, because the loop variable i cannot
                // be used inside the lambda.
                tabView.setOnClickListener(v -> {
                    isPartyInfoTabSelected = false;
                    selectedLoanIndex = tabIdx;
                    renderTabsAndSelectedLoan();
                });

                // Auto-scroll selected tab into view
                if (isSelected) {
                    // Posting the scroll waits until after layout, when getLeft has its real
                    // value; the parent is the tab container and the grandparent is expected to be
                    // the HorizontalScrollView, and any error is ignored.
                    tabView.post(() -> {
                        try {
                            if (tabView.getParent() != null && tabView.getParent().getParent() instanceof android.widget.HorizontalScrollView) {
                                ((android.widget.HorizontalScrollView) tabView.getParent().getParent()).smoothScrollTo(tabView.getLeft(), 0);
                            }
                        } catch (Exception ignored) {}
                    });
                }

                // With one or two loans, width 0 and weight 1 split the row evenly among the loan
                // tabs and the info tab (up to three tabs); with more loans, each tab wraps its
                // label and the strip scrolls.
                LinearLayout.LayoutParams ll = evenSplit 
                        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLoanTabsContainer.addView(tabView, ll);
            }

            // Add "Party Info" tab at the end
            View infoTab = createTabView("பார்ட்டி விவரங்கள்", isPartyInfoTabSelected);
            // Choosing the info tab leaves selectedLoanIndex untouched, so switching back to loans
            // shows the same loan.
            infoTab.setOnClickListener(v -> {
                isPartyInfoTabSelected = true;
                renderTabsAndSelectedLoan();
            });
            LinearLayout.LayoutParams ll = evenSplit 
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llLoanTabsContainer.addView(infoTab, ll);
        }

        // The accounts check covers the empty case even if the flag was somehow cleared.
        if (isPartyInfoTabSelected || accounts.isEmpty()) {
            layoutTabAccountsContent.setVisibility(View.GONE);
            layoutTabPartyInfoContent.setVisibility(View.VISIBLE);
        } else {
            layoutTabAccountsContent.setVisibility(View.VISIBLE);
            layoutTabPartyInfoContent.setVisibility(View.GONE);

            if (!accounts.isEmpty()) {
                // The index is in range here because it was clamped earlier in this same call.
                FinanceAccount selected = accounts.get(selectedLoanIndex);
                bindFeaturedLoanCard(selected);
                bindInstallmentHistory(selected);
            }
        }
    }

    /**
     * Builds a tab as a vertical container: a label that takes the remaining height, with a 3dp
     * underline below it that is colored only when the tab is selected.
     */
    private View createTabView(String label, boolean isSelected) {
        // Sizes are given in dp and converted to pixels with density; at density 2.0, 8dp padding
        // becomes 16px, and at 1.5 the 3dp underline becomes 4.5, which the int cast cuts to 4px.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        container.setClickable(true);
        container.setFocusable(true);

        android.util.TypedValue outValue = new android.util.TypedValue();
        // Resolves the theme's selectable background so a tap gives the standard touch feedback on
        // the whole tab.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        container.setBackgroundResource(outValue.resourceId);

        TextView textView = new TextView(this);
        textView.setText(label);
        textView.setTextSize(13);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        int px = (int) (8 * density);
        textView.setPadding(px, 0, px, 0);

        // Height 0 with weight 1 makes the label fill the height the underline leaves free.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f);
        textLp.gravity = android.view.Gravity.CENTER;
        textView.setLayoutParams(textLp);

        View indicator = new View(this);
        LinearLayout.LayoutParams indLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (3 * density));
        indicator.setLayoutParams(indLp);

        if (isSelected) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
            textView.setTypeface(null, Typeface.BOLD);
            indicator.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_blue));
            indicator.setVisibility(View.VISIBLE);
        } else {
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            textView.setTypeface(null, Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the underline's 3dp, so selected and unselected
            // tabs line up at the same height.
            indicator.setVisibility(View.INVISIBLE);
        }

        container.addView(textView);
        container.addView(indicator);
        return container;
    }

    /**
     * Fills the featured card from one account; amounts use the "%,.0f" format, so they get the
     * locale's grouping and no decimals.
     */
    private void bindFeaturedLoanCard(FinanceAccount acc) {
        cardFeaturedLoan.setVisibility(View.VISIBLE);
        String prettyId = Party.formatAccountId(acc.getAccountNumber());
        tvCardLoanTitle.setText(prettyId);
        tvCardFrequencyBadge.setText("தினசரி"); // "Daily" frequency display!

        // Days Progress
        int completed = acc.getCompletedDays();
        // Total days that are zero or negative are replaced with 100 for both the progress text
        // and the end-date calculation.
        int total = acc.getTotalDays() > 0 ? acc.getTotalDays() : 100;
        tvCardDaysProgress.setText(String.format(Locale.getDefault(), "%d / %d", completed, total));

        // For example, a balance of 12345.6 shows as "₹ 12,346" in an English locale, because the
        // format rounds to whole rupees.
        tvCardBalanceDue.setText(String.format(Locale.getDefault(), "₹ %,.0f", acc.getBalanceDue()));
        tvCardPrincipal.setText(String.format(Locale.getDefault(), "₹ %,.0f", acc.getPrincipalAmount()));
        tvCardRepaid.setText(String.format(Locale.getDefault(), "₹ %,.0f", acc.getTotalCollected()));

        // Pull actual start date from party account, fallback to Aug 15, 2026
        String startDateRaw = acc.getStartDate();
        // A missing or empty start date is replaced with a fixed fallback date so the date fields
        // and calculations still have a value.
        if (startDateRaw == null || startDateRaw.isEmpty()) {
            startDateRaw = "15/08/2026";
        }
        // Dashes become slashes so the dd/MM/yyyy parser in the helper methods can read either
        // style.
        String calculatedStartDate = startDateRaw.replace('-', '/');
        
        // Bind the loan given date to the Loan Start Date
        if (tvCardLoanGivenDate != null) {
            tvCardLoanGivenDate.setText(calculatedStartDate);
        }

        // Start Date: shows the NEXT day's collection date (startDate + 1)
        String nextCollectionDate = calculateNextDate(calculatedStartDate);
        tvCardStartDate.setText(nextCollectionDate);

        // End Date: shows the final end date based on Total Days and Start Date
        String calculatedEndDate = calculateEndDate(calculatedStartDate, total);
        // The start field shows start + 1 and the end field shows start + total, so with 100 days
        // the 100th collection falls on the end date, 100 days after the loan date.
        tvCardEndDate.setText(calculatedEndDate);

        tvCardDailyEmi.setText(String.format(Locale.getDefault(), "₹ %,.0f", acc.getDailyInstallment()));
        tvCardDocCharge.setText(String.format(Locale.getDefault(), "₹ %,.0f", acc.getDocCharge()));
    }

    /**
     * Returns the day after the given date as dd/MM/yyyy, or the input unchanged if it cannot be
     * parsed.
     */
    private String calculateNextDate(String startDateStr) {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            java.util.Date startDate;
            try {
                // A string that has dashes is parsed as slashes first; the dd-MM-yyyy parser runs
                // only if that attempt throws.
                startDate = sdf.parse(startDateStr.replace('-', '/'));
            } catch (Exception e) {
                java.text.SimpleDateFormat fallbackSdf = new java.text.SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                startDate = fallbackSdf.parse(startDateStr);
            }
            if (startDate != null) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(startDate);
                // Calendar handles rollover, so adding a day to the last day of a month or year
                // moves into the next month or year.
                cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
                return new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.getTime());
            }
        } catch (Exception ignored) {}
        return startDateStr;
    }

    /**
     * Returns the date totalDays after the start as dd/MM/yyyy, or "-" if the date cannot be
     * parsed.
     */
    private String calculateEndDate(String startDateStr, int totalDays) {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            java.util.Date startDate;
            try {
                startDate = sdf.parse(startDateStr.replace('-', '/'));
            } catch (Exception e) {
                java.text.SimpleDateFormat fallbackSdf = new java.text.SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                startDate = fallbackSdf.parse(startDateStr);
            }
            if (startDate != null) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(startDate);
                cal.add(java.util.Calendar.DAY_OF_YEAR, totalDays);
                return new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.getTime());
            }
        } catch (Exception ignored) {}
        return "-";
    }

    /**
     * Builds the payment table for one account from the shared history: it keeps this party's
     * receipts that apply to the account, numbers them oldest first, and shows a running total.
     */
    private void bindInstallmentHistory(FinanceAccount acc) {
        llPaymentHistoryContainer.removeAllViews();
        
        // The whole history is scanned on every render, and matching records are copied into a new
        // list, so the reverse further down never reorders the provider's own list.
        List<CollectionRecord> fullHistory = dataProvider.getHistory();
        List<CollectionRecord> filteredPayments = new ArrayList<>();
        
        if (currentParty != null && fullHistory != null) {
            String targetAccNo = acc.getAccountNumber();
            for (CollectionRecord rec : fullHistory) {
                // Records are first filtered by party id, then by whether the allocation summary
                // names this account; a receipt with no summary matches every account of the
                // party.
                if (currentParty.getId().equals(rec.getPartyId())) {
                    if (recordMatchesAccount(rec, targetAccNo)) {
                        filteredPayments.add(rec);
                    }
                }
            }
        }

        // With no matching receipts, the header and rows are hidden and the empty-state view is
        // shown instead.
        if (filteredPayments.isEmpty()) {
            layoutPaymentTableHeader.setVisibility(View.GONE);
            llPaymentHistoryContainer.setVisibility(View.GONE);
            layoutEmptyPaymentHistory.setVisibility(View.VISIBLE);
            return;
        }

        // Reverse the history so the oldest payment becomes installment #1
        Collections.reverse(filteredPayments);

        layoutPaymentTableHeader.setVisibility(View.VISIBLE);
        llPaymentHistoryContainer.setVisibility(View.VISIBLE);
        layoutEmptyPaymentHistory.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Running total example: payments of 200, 200 and 150 give totals of 200, 400 and 550 in
        // rows 1 to 3.
        double cumulativeTillDay = 0.0;

        for (int i = 0; i < filteredPayments.size(); i++) {
            CollectionRecord payment = filteredPayments.get(i);
            
            // This account's share is used, not the whole receipt, whenever the summary lists
            // several accounts with amounts.
            double paymentAmount = getAccountAmountFromRecord(payment, acc.getAccountNumber());
            
            // Accumulate the running total paid to date for this account
            cumulativeTillDay += paymentAmount;

            View row = inflater.inflate(R.layout.item_payment_installment, llPaymentHistoryContainer, false);
            TextView tvInstNo = row.findViewById(R.id.tvInstallmentNo);
            TextView tvDate = row.findViewById(R.id.tvPaymentDate);
            TextView tvEmi = row.findViewById(R.id.tvPaymentEmi);
            TextView tvTotal = row.findViewById(R.id.tvPaymentTotal);
            ImageView btnDeleteInst = row.findViewById(R.id.btnDeleteInstallment);

            tvInstNo.setText(String.valueOf(i + 1)); // Serial 1, 2, 3...
            tvDate.setText(payment.getDate() != null ? payment.getDate() : "-");
            tvEmi.setText(String.format(Locale.getDefault(), "₹ %,.0f", paymentAmount));
            // Running total in cumulative format, day by day
            tvTotal.setText(String.format(Locale.getDefault(), "₹ %,.0f", cumulativeTillDay));

            // Delete button per row
            btnDeleteInst.setOnClickListener(v -> {
                // The button and the long press both lead to the same confirmation, and the
                // handlers capture this row's record and account.
                confirmDeleteCollection(payment, acc);
            });

            // Long click rows to trigger deletions
            row.setOnLongClickListener(v -> {
                confirmDeleteCollection(payment, acc);
                return true;
            });

            llPaymentHistoryContainer.addView(row);
        }
    }

    /**
     * Asks before deleting one receipt; the amount shown is the same per-account share the row
     * shows, and it appears twice, as the amount and as the rise in balance.
     */
    private void confirmDeleteCollection(CollectionRecord payment, FinanceAccount acc) {
        double paymentAmount = getAccountAmountFromRecord(payment, acc.getAccountNumber());
        String message = String.format(Locale.getDefault(),
                "தேதி: %s\nதொகை: ₹%,.0f\nரசீது எண்: %s\n\n" +
                "இந்த வசூல் பதிவை நீக்கினால், கணக்கு நிலுவை மீண்டும் ₹%,.0f அதிகரிக்கும்.\n\n" +
                "உறுதியாக நீக்க விரும்புகிறீர்களா?",
                payment.getDate() != null ? payment.getDate() : "-",
                paymentAmount,
                payment.getReceiptNo() != null ? payment.getReceiptNo() : "-",
                paymentAmount);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("வசூல் பதிவை நீக்கவா?")
                .setMessage(message)
                .setPositiveButton("நீக்கு", (dialog, which) -> {
                    // Runs only on confirm; cancelling leaves every store unchanged.
                    deleteCollectionAndRevert(payment);
                })
                .setNegativeButton("ரத்து செய்", null)
                .show();
    }

    /**
     * Accounts are reverted before the record is deleted because each account's share is read from
     * this record's allocation summary. With a null or blank summary, every account with a
     * positive share gets the full receipt amount reverted. Otherwise only the accounts that an
     * entry names are reverted, so deleting a "FIN-10" receipt leaves account "FIN-1" alone.
     */
    private void deleteCollectionAndRevert(CollectionRecord payment) {
        // Returns without doing anything when there is no record or no party.
        if (payment == null || currentParty == null) return;

        // 1. Revert the amounts in all affected FinanceAccounts for this Party
        if (currentParty.getAccounts() != null) {
            // These are the party's own account objects, so reverting them changes the in-memory
            // party, and each changed account is also written to the repository.
            for (FinanceAccount acc : currentParty.getAccounts()) {
                double contribution = getAccountAmountFromRecord(payment, acc.getAccountNumber());
                if (contribution > 0 && recordMatchesAccount(payment, acc.getAccountNumber())) {
                    acc.revertCollection(contribution);
                    co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this).updateFinanceAccount(acc);
                }
            }
        }

        // 2. Delete from the repository and the in-memory provider
        co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository.getInstance(this).deleteCollectionRecord(payment.getReceiptNo());
        // The record is removed by receipt number from the repository and then from the provider,
        // so the reload that follows no longer lists it.
        dataProvider.deleteCollectionRecord(payment.getReceiptNo());

        // 3. Reload data and hit UI re-render immediately!
        loadPartyData();

        Toast.makeText(this, "வசூல் பதிவு நீக்கப்பட்டது. கணக்கு இருப்பு சரிசெய்யப்பட்டது.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Decides whether a receipt applies to an account: a blank summary matches every account, and
     * otherwise an entry must be exactly the account number or begin with it followed by a space,
     * ":" or "(".
     */
    private boolean recordMatchesAccount(CollectionRecord rec, String accNo) {
        if (rec == null || accNo == null) return false;
        String summary = rec.getAllocationSummary();
        if (summary == null || summary.trim().isEmpty()) {
            // Receipt without an allocation summary counts for every account
            return true;
        }
        // Allocation summary is a comma-separated list of per-account entries
        String[] parts = summary.split(",");
        // Entries are split on commas and trimmed before matching.
        for (String part : parts) {
            String trimmed = part.trim();
            // For summary "A1: 500, A2(300)", account "A2" matches through "A2(", while account
            // "A" matches neither entry, because the character after it is not one of the
            // separators.
            if (trimmed.equals(accNo) || trimmed.startsWith(accNo + " ") || trimmed.startsWith(accNo + ":") || trimmed.startsWith(accNo + "(")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the share of a receipt that belongs to an account, parsed from its allocation
     * summary; every case not resolved below falls back to the receipt's full amount.
     */
    private double getAccountAmountFromRecord(CollectionRecord rec, String accNo) {
        if (rec == null) return 0.0;
        String summary = rec.getAllocationSummary();
        // This is a plain substring test, so it also passes for account numbers that only appear
        // inside a longer one; the per-entry check below is the exact one.
        if (summary != null && accNo != null && summary.contains(accNo)) {
            try {
                // A summary with no comma is treated as a single allocation, so the whole receipt
                // amount is returned without parsing.
                if (!summary.contains(",")) {
                    return rec.getAmount();
                }
                String[] parts = summary.split(",");
                for (String part : parts) {
                    String trimmed = part.trim();
                    if (trimmed.equals(accNo) || trimmed.startsWith(accNo + " ") || trimmed.startsWith(accNo + ":") || trimmed.startsWith(accNo + "(")) {
                        // For entry "A1: 500", the colon is at index 2 and there is no "(", so the
                        // value part is " 500"; for "A2(300)", the "(" is at index 2 and the value
                        // is cut at ")" to give "300".
                        int colonIdx = trimmed.indexOf(':');
                        int parenIdx = trimmed.indexOf('(');
                        // If an entry has both a colon and a parenthesis, the later of the two
                        // marks where the number starts.
                        int sepIdx = Math.max(colonIdx, parenIdx);
                        if (sepIdx != -1) {
                            String valPart = trimmed.substring(sepIdx + 1);
                            int closeParen = valPart.indexOf(')');
                            if (closeParen != -1) {
                                valPart = valPart.substring(0, closeParen);
                            }
                            // Anything other than digits and dots is removed, so currency signs
                            // and spaces such as "₹ 1,200" reduce to "1200"; a value left empty
                            // falls through to the full amount.
                            valPart = valPart.replaceAll("[^0-9.]", "");
                            if (!valPart.isEmpty()) {
                                // A value that still fails to parse, such as "1.2.3", throws; the
                                // catch ignores it and the full amount is returned.
                                return Double.parseDouble(valPart);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Reached when there is no summary, the account number is not in it, or no entry gives a
        // usable number.
        return rec.getAmount();
    }
}
