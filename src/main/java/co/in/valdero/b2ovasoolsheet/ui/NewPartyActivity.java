/*
 * Form screen that either creates a party or edits one, decided by whether the launching intent
 * carries an EXTRA_PARTY_ID string. onCreate wires the views, toolbar, area suggestions and focus
 * scrolling first, and only then loads the party for edit, so the fields exist before they are
 * filled. On save, the click handler validates name, phone and area, then writes the party both to
 * SampleDataProvider and to VasoolRepository before closing. existingParty is the state that picks
 * the path: non-null means the party is updated, and null means it is inserted under a newly
 * generated id.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.Party;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class NewPartyActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private NestedScrollView scrollNewParty;
    private EditText etNewPartyName, etNewPartyPhone, etGuarantorName, etGuarantorPhone, etNewPartyAddress, etNewPartyLandmark;
    private AutoCompleteTextView etNewPartyArea;
    private MaterialButton btnSaveParty;

    private SampleDataProvider dataProvider;
    /**
     * Null when the screen was opened without EXTRA_PARTY_ID; then loadPartyForEdit is skipped and
     * save inserts a new party.
     */
    private String editPartyId;
    /**
     * Set only by loadPartyForEdit when a lookup succeeds, and the save handler changes this same
     * object in place. If an id resolves in neither store, this stays null and saving creates a
     * new party instead of updating one.
     */
    private Party existingParty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_party);

        dataProvider = SampleDataProvider.getInstance();
        editPartyId = getIntent().getStringExtra("EXTRA_PARTY_ID");

        initViews();
        setupToolbar();
        setupAreaAutocomplete();
        setupFieldFocusScrolling();
        
        // Runs after initViews and setupToolbar, so the fields and the support action bar already
        // exist when it fills them and sets the title.
        if (editPartyId != null) {
            loadPartyForEdit();
        }
        
        setupSaveButton();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarNewParty);
        scrollNewParty = findViewById(R.id.scrollNewParty);
        etNewPartyName = findViewById(R.id.etNewPartyName);
        etNewPartyPhone = findViewById(R.id.etNewPartyPhone);
        etGuarantorName = findViewById(R.id.etGuarantorName);
        etGuarantorPhone = findViewById(R.id.etGuarantorPhone);
        etNewPartyArea = findViewById(R.id.etNewPartyArea);
        etNewPartyAddress = findViewById(R.id.etNewPartyAddress);
        etNewPartyLandmark = findViewById(R.id.etNewPartyLandmark);
        btnSaveParty = findViewById(R.id.btnSaveParty);
    }

    private void loadPartyForEdit() {
        // The provider is asked first, and the repository is queried only when it returns null;
        // both calls run directly on the thread executing onCreate.
        existingParty = dataProvider.getPartyById(editPartyId);
        if (existingParty == null) {
            // Fallback to Room database if not in memory cache
            VasoolRepository repository = VasoolRepository.getInstance(this);
            existingParty = repository.getPartyById(editPartyId);
        }

        if (existingParty != null) {
            // setupToolbar has already installed the toolbar as the action bar, so the first
            // branch normally applies; setting the title on the toolbar directly covers the case
            // where no action bar is present.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("பார்ட்டி விவரங்களை திருத்து");
            } else if (toolbar != null) {
                toolbar.setTitle("பார்ட்டி விவரங்களை திருத்து");
            }
            btnSaveParty.setText("மாற்றங்களை சேமிக்கவும்");

            etNewPartyName.setText(existingParty.getName());
            etNewPartyPhone.setText(existingParty.getPhone());
            etNewPartyAddress.setText(existingParty.getAddress());
            etNewPartyLandmark.setText(existingParty.getLandmark());
            etGuarantorName.setText(existingParty.getGuarantorName());
            etGuarantorPhone.setText(existingParty.getGuarantorPhone());

            // Area is written only when non-null, leaving the field empty otherwise; the other
            // values go straight to setText.
            if (existingParty.getArea() != null) {
                etNewPartyArea.setText(existingParty.getArea());
            }
        }
    }

    private void setupFieldFocusScrolling() {
        // One listener is shared by all seven fields. When a field gains focus it posts a 250 ms
        // delayed scroll that puts the target 60 px below the top of the scroll view; for example,
        // a target whose top is 800 scrolls to y = 740.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus && scrollNewParty != null) {
                scrollNewParty.postDelayed(() -> {
                    // The field's parent supplies the top offset whenever it has one, and the
                    // field's own top is used only when getParent returns null.
                    View parent = (View) v.getParent();
                    if (parent != null) {
                        scrollNewParty.smoothScrollTo(0, parent.getTop() - 60);
                    } else {
                        scrollNewParty.smoothScrollTo(0, v.getTop() - 60);
                    }
                }, 250);
            }
        };

        if (etNewPartyName != null) etNewPartyName.setOnFocusChangeListener(focusListener);
        if (etNewPartyPhone != null) etNewPartyPhone.setOnFocusChangeListener(focusListener);
        if (etNewPartyArea != null) etNewPartyArea.setOnFocusChangeListener(focusListener);
        if (etNewPartyAddress != null) etNewPartyAddress.setOnFocusChangeListener(focusListener);
        if (etNewPartyLandmark != null) etNewPartyLandmark.setOnFocusChangeListener(focusListener);
        if (etGuarantorName != null) etGuarantorName.setOnFocusChangeListener(focusListener);
        if (etGuarantorPhone != null) etGuarantorPhone.setOnFocusChangeListener(focusListener);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The up arrow just finishes the activity, so any typed input is discarded without saving.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupAreaAutocomplete() {
        // The areas are copied into a new list, so the removal below changes only this adapter's
        // data.
        List<String> areas = new ArrayList<>(dataProvider.getAreas());
        // Do not include "அனைத்து ஊர்கள்" as a valid area type choice for creating parties
        areas.remove("அனைத்து ஊர்கள்");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, areas);
        etNewPartyArea.setAdapter(adapter);
        // Suggestions appear after one typed character, and text outside the list is still
        // accepted because save reads the raw field text.
        etNewPartyArea.setThreshold(1);
    }

    private void setupSaveButton() {
        btnSaveParty.setOnClickListener(v -> {
            // Every field is trimmed, so input made only of spaces counts as empty in the checks
            // below.
            String name = etNewPartyName.getText().toString().trim();
            String phone = etNewPartyPhone.getText().toString().trim();
            String guarantorName = etGuarantorName.getText().toString().trim();
            String guarantorPhone = etGuarantorPhone.getText().toString().trim();
            String area = etNewPartyArea.getText().toString().trim();
            String address = etNewPartyAddress.getText().toString().trim();
            String landmark = etNewPartyLandmark.getText().toString().trim();

            // Checks run in the order name, phone, area. The first failure sets an error, focuses
            // that field and returns without saving, while guarantor, address and landmark may be
            // saved empty.
            if (TextUtils.isEmpty(name)) {
                etNewPartyName.setError("பார்ட்டி பெயரை உள்ளிடவும்");
                etNewPartyName.requestFocus();
                return;
            }

            // Rejects an empty phone or one shorter than 10 characters after trimming; for
            // example, a 9-digit entry fails here and a 10-digit one passes.
            if (TextUtils.isEmpty(phone) || phone.length() < 10) {
                etNewPartyPhone.setError("சரியான 10 இலக்க மொபைல் எண்ணை உள்ளிடவும்");
                etNewPartyPhone.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(area)) {
                etNewPartyArea.setError("ஊர் / பகுதியை உள்ளிடவும்");
                etNewPartyArea.requestFocus();
                return;
            }

            // Save custom area
            dataProvider.addArea(area);

            // The area has already been passed to addArea before this branch, so it is recorded on
            // both the update path and the insert path.
            if (existingParty != null) {
                // Update existing party
                existingParty.setName(name);
                existingParty.setPhone(phone);
                existingParty.setArea(area);
                existingParty.setAddress(address);
                existingParty.setLandmark(landmark);
                existingParty.setGuarantorName(guarantorName);
                existingParty.setGuarantorPhone(guarantorPhone);
                
                // The edited object is written to both the provider and the repository, so the two
                // copies match; skipping either call would leave that copy holding the old values.
                dataProvider.updateParty(existingParty);
                VasoolRepository repository = VasoolRepository.getInstance(this);
                repository.updateParty(existingParty);

                Toast.makeText(this, "பார்ட்டி விவரங்கள் வெற்றிகரமாக மாற்றப்பட்டன", Toast.LENGTH_SHORT).show();
            } else {
                // Generating Auto ID
                String autoId = dataProvider.generateNextPartyId();

                // Create and save new party
                Party newParty = new Party(autoId, name, phone, area, address, landmark, guarantorName, guarantorPhone);
                // As on the update path, the new party goes to the provider first and then to the
                // repository.
                dataProvider.addParty(newParty);

                // Save to Room Repository
                VasoolRepository repository = VasoolRepository.getInstance(this);
                repository.insertParty(newParty);

                Toast.makeText(this, R.string.msg_party_created, Toast.LENGTH_LONG).show();
            }

            // Reached only after a successful update or insert; a failed validation returns
            // earlier and leaves the screen open.
            finish();
        });
    }
}
