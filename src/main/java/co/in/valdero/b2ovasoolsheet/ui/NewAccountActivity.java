/*
 * Creates a new loan account for one party from a principal and a document charge, shows the
 * derived amounts while the user types, and saves only after a confirmation dialog. onCreate first
 * fills partyList: a single party when EXTRA_PARTY_ID resolves, otherwise every party from
 * SampleDataProvider. It then runs the setup steps in a fixed order, and initViews must come first
 * because every later step uses the view fields. Both the live preview and the saved account take
 * the daily due as principal divided by 100. A confirmed account is attached to the chosen party,
 * also added to the provider's own copy of that party when it is a different object, and inserted
 * through VasoolRepository.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewAccountActivity extends AppCompatActivity {

    private SampleDataProvider dataProvider;
    private Toolbar toolbar;
    private Spinner spinnerPartySelection;
    private EditText etPrincipalAmount;
    private EditText etDocCharge;
    private EditText etStartDate;
    private TextView tvDisbursalAmount;
    private TextView tvDailyDueCalculation;
    private MaterialButton btnCreateAccount;

    /**
     * setupPartySpinner adds names in this list's order, so each spinner position equals its
     * partyList index; the create button relies on this to find the chosen Party.
     */
    private List<Party> partyList;
    private String preselectedPartyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);

        dataProvider = SampleDataProvider.getInstance();
        preselectedPartyId = getIntent().getStringExtra("EXTRA_PARTY_ID");

        // Load parties
        if (preselectedPartyId != null && !preselectedPartyId.trim().isEmpty()) {
            // The in-memory provider is searched first and the repository second. If neither knows
            // the id, the code falls back to the full provider list rather than an empty one.
            Party p = dataProvider.getPartyById(preselectedPartyId);
            if (p == null) {
                p = VasoolRepository.getInstance(this).getPartyById(preselectedPartyId);
            }
            if (p != null) {
                // When the preselected id resolves, the spinner holds only that party, so the user
                // cannot pick another.
                partyList = new ArrayList<>();
                partyList.add(p);
            } else {
                partyList = new ArrayList<>(dataProvider.getParties());
            }
        } else {
            // The list is copied, so changes to partyList never reorder or resize the provider's
            // own list; the Party objects inside are shared, not copied.
            partyList = new ArrayList<>(dataProvider.getParties());
        }

        // initViews must run before the setup calls below, since each of them dereferences the
        // view fields.
        initViews();
        setupToolbar();
        setupPartySpinner();
        setupDatePicker();
        setupLiveCalculations();
        setupCreateAccountButton();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarNewAccount);
        spinnerPartySelection = findViewById(R.id.spinnerPartySelection);
        etPrincipalAmount = findViewById(R.id.etPrincipalAmount);
        etDocCharge = findViewById(R.id.etDocCharge);
        etStartDate = findViewById(R.id.etStartDate);
        tvDisbursalAmount = findViewById(R.id.tvDisbursalAmount);
        tvDailyDueCalculation = findViewById(R.id.tvDailyDueCalculation);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupPartySpinner() {
        List<String> names = new ArrayList<>();
        // Index 0 stays selected when no party's id matches the preselected one.
        int preSelectedIndex = 0;
        for (int i = 0; i < partyList.size(); i++) {
            Party p = partyList.get(i);
            names.add(p.getName() + " (" + p.getArea() + ")");
            if (preselectedPartyId != null && preselectedPartyId.equals(p.getId())) {
                preSelectedIndex = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPartySelection.setAdapter(adapter);
        // With an empty party list, 0 < 0 fails, so setSelection is skipped.
        if (preSelectedIndex < names.size()) {
            spinnerPartySelection.setSelection(preSelectedIndex);
        }
    }

    private void setupDatePicker() {
        // Default date to today in dd/MM/yyyy format
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // The field starts at today's date, and showDatePicker later parses this text back to
        // place the calendar.
        String currentDate = sdf.format(new Date());
        etStartDate.setText(currentDate);

        etStartDate.setOnClickListener(v -> showDatePicker());
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // Pre-populate calendar date if possible
        String startDateText = etStartDate.getText().toString().trim();
        // If the text is blank or fails to parse, the calendar stays on the current date.
        if (!TextUtils.isEmpty(startDateText)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date d = sdf.parse(startDateText);
                if (d != null) calendar.setTime(d);
            } catch (Exception e) { /* fallback to current */ }
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar months run from 0, so picking the fifth day of the third month gives dayOfMonth
        // 5 and monthOfYear 2, which is written as 05/03/ followed by the four-digit year.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year1, monthOfYear, dayOfMonth) -> {
            // Month starts at 0, so add 1
            String formattedDate = String.format(Locale.getDefault(), "%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year1);
            etStartDate.setText(formattedDate);
        }, year, month, day);

        // The dialog is its own click listener, because DatePickerDialog's onClick is what
        // delivers the picked date to the callback above; here only the labels come from string
        // resources.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok), datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), datePickerDialog);
        // The button labels are applied again once the buttons exist, which is only after show.
        datePickerDialog.setOnShowListener(dialog -> {
            Button btnPos = datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
            if (btnPos != null) btnPos.setText(R.string.dialog_ok);
            Button btnNeg = datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
            if (btnNeg != null) btnNeg.setText(R.string.dialog_cancel);
        });
        datePickerDialog.show();
    }

    private void setupLiveCalculations() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateValues();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };

        // Both fields share one watcher, so any keystroke in either field recomputes both
        // previews.
        etPrincipalAmount.addTextChangedListener(watcher);
        etDocCharge.addTextChangedListener(watcher);

        // Calculate initial values
        calculateValues();
    }

    /**
     * Example: principal 10000 and document charge 500 show ₹9500 disbursal and ₹100 per day. If
     * the principal fails to parse, the document charge parse is skipped too and both previews
     * show ₹0. A document charge above the principal clamps the disbursal to 0. %.0f rounds half
     * up, so a principal of 1250 gives 12.5, shown as ₹13.
     */
    private void calculateValues() {
        String principalStr = etPrincipalAmount.getText().toString().trim();
        String docChargeStr = etDocCharge.getText().toString().trim();

        double principal = 0;
        double docCharge = 0;

        try {
            if (!TextUtils.isEmpty(principalStr)) {
                principal = Double.parseDouble(principalStr);
            }
            if (!TextUtils.isEmpty(docChargeStr)) {
                docCharge = Double.parseDouble(docChargeStr);
            }
        } catch (NumberFormatException e) {
            // Ignore invalid inputs while typing
        }

        // 1. Disbursal Amount
        double disbursal = Math.max(0, principal - docCharge);
        tvDisbursalAmount.setText(String.format(Locale.getDefault(), "₹%.0f", disbursal));

        // 2. Daily Due Calculation
        // Formula: Daily Due Amount = Total Principal Amount / 100 days
        double dailyDue = principal / 100.0;
        tvDailyDueCalculation.setText(String.format(Locale.getDefault(), "₹%.0f / நாள் (100 தவணைகள்)", dailyDue));
    }

    private void setupCreateAccountButton() {
        btnCreateAccount.setOnClickListener(v -> {
            // getSelectedItemPosition returns -1 when nothing is selected, for example with an
            // empty list, and the bounds check below rejects that.
            int selectedIdx = spinnerPartySelection.getSelectedItemPosition();
            if (selectedIdx < 0 || selectedIdx >= partyList.size()) {
                Toast.makeText(this, "தயவுசெய்து பார்ட்டியை தேர்ந்தெடுக்கவும்", Toast.LENGTH_SHORT).show();
                return;
            }
            Party party = partyList.get(selectedIdx);

            String principalStr = etPrincipalAmount.getText().toString().trim();
            String docChargeStr = etDocCharge.getText().toString().trim();
            String startDateStr = etStartDate.getText().toString().trim();

            if (TextUtils.isEmpty(principalStr)) {
                etPrincipalAmount.setError("கடன் தொகையை உள்ளிடவும்");
                return;
            }

            // principal is reassigned only when its own parse succeeds, so a NaN value inside the
            // catch means the principal field failed, and any other value means the document
            // charge failed.
            double principal = Double.NaN;
            double docCharge;
            try {
                // A parse failure in either field stops creation, and the field that failed is
                // flagged.
                principal = Double.parseDouble(principalStr);
                // A blank document charge is treated as 0 instead of being an error.
                docCharge = TextUtils.isEmpty(docChargeStr) ? 0 : Double.parseDouble(docChargeStr);
            } catch (NumberFormatException e) {
                (Double.isNaN(principal) ? etPrincipalAmount : etDocCharge).setError("செல்லுபடியாகும் தொகையை உள்ளிடவும்");
                return;
            }

            double dailyDue = principal / 100.0;
            // The account number is generated before confirmation so the dialog can show it.
            // newAcc is built with 100 matching the divisor used for dailyDue, an opening balance
            // equal to the principal, and the start date exactly as typed. Nothing is attached or
            // stored until the positive button is pressed, and Cancel simply drops the object.
            String generatedAcc = dataProvider.generateNextAccountNumberForParty(party);

            // Build the new FinanceAccount
            FinanceAccount newAcc = new FinanceAccount(
                    generatedAcc,
                    party.getId(),
                    principal,
                    docCharge,
                    dailyDue,
                    100,
                    0,
                    0.0,
                    principal, // Initial balance equals principal amount
                    startDateStr,
                    "செயலில்" // "Active"
            );

            // Show final confirmation dialog
            new AlertDialog.Builder(this)
                    .setTitle("புதிய கணக்கு உறுதிப்படுத்துதல்")
                    .setMessage(String.format("பார்ட்டி: %s\nகணக்கு எண்: %s\nகடன் தொகை: ₹%.0f\nதினசரி தவணை: ₹%.0f\n\nபுதிய கணக்கை உருவாக்கவா?",
                            party.getName(), generatedAcc, principal, dailyDue))
                    .setPositiveButton("ஆம், உருவாக்கு", (dialog, which) -> {
                        // Add to the party and register in provider
                        party.addAccount(newAcc);
                        // The identity check means the account is added to the provider's copy
                        // only when it is a different object from the selected party, such as one
                        // loaded from the repository, so the same Party never gets the account
                        // twice.
                        Party masterParty = dataProvider.getPartyById(party.getId());
                        if (masterParty != null && masterParty != party) {
                            masterParty.addAccount(newAcc);
                        }

                        // Persist directly!
                        VasoolRepository.getInstance(this).insertFinanceAccount(newAcc);

                        // The account is inserted before finish returns the user to the calling
                        // screen.
                        Toast.makeText(this, R.string.msg_account_created, Toast.LENGTH_LONG).show();
                        finish();
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        });
    }
}
