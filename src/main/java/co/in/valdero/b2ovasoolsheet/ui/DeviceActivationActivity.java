/*
 * Walks an unregistered device through account registration and admin approval, then hands off to
 * LoginActivity. All status comes from DeviceSecurityManager: onCreate leaves at once if the
 * device is already authorized, otherwise it builds the screen and shows it from the locally
 * stored account status. registerAccount and checkStatusWithServer answer through callbacks that
 * update the screen again or navigate. onResume polls the server without a toast whenever the
 * stored status is PENDING, so returning to the app after approval moves straight on to login.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Handles Account and Device Approval flow:
 * - Displays the Device ID and model.
 * - UI to register/create account with Mobile Number + password.
 * - Checks approval status with the server on resume while pending, or on request.
 */
public class DeviceActivationActivity extends AppCompatActivity {

    /**
     * View references filled by initViews; findViewById returns null for an id missing from the
     * layout, which is why most uses below check for null first.
     */
    private TextView tvDeviceId;
    private TextView tvDeviceModel;
    private TextView tvDeviceStatusBadge;
    private MaterialButton btnCopyDeviceId;
    private MaterialButton btnActivateDevice;
    private MaterialButton btnCheckStatus;
    private MaterialCardView cardStatusBanner;
    private MaterialCardView cardRegistrationForm;
    private TextView tvStatusBannerTitle;
    private TextView tvStatusBannerDesc;

    private EditText etMobileNo;
    private EditText etPassword;
    private ProgressBar pbActivation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If device and account are fully authorized, skip immediately to Login
        if (DeviceSecurityManager.isDeviceAuthorized(this)) {
            navigateToLogin();
            return;
        }

        setContentView(R.layout.activity_device_activation);

        // Views must be bound before the other setup calls, because each one reads or writes these
        // fields.
        initViews();
        displayDeviceDetails();
        setupListeners();
        updateUIBasedOnStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Automatically re-check status with the server while approval is pending
        if (DeviceSecurityManager.isDeviceAuthorized(this)) {
            navigateToLogin();
        } else {
            String status = DeviceSecurityManager.getAccountStatus(this);
            // Only PENDING triggers a silent server check; an empty or REJECTED status is left
            // alone until the user presses the check button.
            if ("PENDING".equalsIgnoreCase(status)) {
                checkApprovalStatus(false);
            }
        }
    }

    private void initViews() {
        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvDeviceModel = findViewById(R.id.tvDeviceModel);
        tvDeviceStatusBadge = findViewById(R.id.tvDeviceStatusBadge);
        btnCopyDeviceId = findViewById(R.id.btnCopyDeviceId);
        btnActivateDevice = findViewById(R.id.btnActivateDevice);
        btnCheckStatus = findViewById(R.id.btnCheckStatus);
        cardStatusBanner = findViewById(R.id.cardStatusBanner);
        cardRegistrationForm = findViewById(R.id.cardRegistrationForm);
        tvStatusBannerTitle = findViewById(R.id.tvStatusBannerTitle);
        tvStatusBannerDesc = findViewById(R.id.tvStatusBannerDesc);
        etMobileNo = findViewById(R.id.etMobileNo);
        etPassword = findViewById(R.id.etPassword);
        pbActivation = findViewById(R.id.pbActivation);
    }

    private void displayDeviceDetails() {
        // A null device id is shown as an empty string, and any other id is uppercased, so the
        // copy button copies the same form the user sees.
        String deviceId = DeviceSecurityManager.getDeviceId(this);
        String deviceModel = DeviceSecurityManager.getDeviceModel();

        if (tvDeviceId != null) {
            tvDeviceId.setText(deviceId != null ? deviceId.toUpperCase() : "");
        }
        if (tvDeviceModel != null) {
            tvDeviceModel.setText(deviceModel);
        }
    }

    /**
     * Maps the stored status case-insensitively to one of three looks: PENDING, REJECTED, or
     * anything else, null included, treated as unregistered. It is called after registration,
     * after each non-approved status check and from the pending dialog's button, so it must be
     * safe to run repeatedly.
     */
    private void updateUIBasedOnStatus() {
        String status = DeviceSecurityManager.getAccountStatus(this);
        String registeredMobile = DeviceSecurityManager.getRegisteredMobileNo(this);

        // Pre-fill mobile number if saved locally
        if (!TextUtils.isEmpty(registeredMobile) && etMobileNo != null) {
            etMobileNo.setText(registeredMobile);
        }

        if ("PENDING".equalsIgnoreCase(status)) {
            // Account Created, Awaiting Admin Approval
            if (tvDeviceStatusBadge != null) {
                tvDeviceStatusBadge.setText("காத்திருக்கிறது (Pending)");
                tvDeviceStatusBadge.setBackgroundResource(R.drawable.bg_badge_pending);
            }

            // Show waiting banner
            if (cardStatusBanner != null) cardStatusBanner.setVisibility(View.VISIBLE);
            if (tvStatusBannerTitle != null) tvStatusBannerTitle.setText(R.string.title_pending_approval);

            // The description is rewritten only when a mobile number is known, so the number can
            // be placed inside the message text.
            if (tvStatusBannerDesc != null && !TextUtils.isEmpty(registeredMobile)) {
                tvStatusBannerDesc.setText("கைபேசி எண் " + registeredMobile + " மற்றும் சாதன பதிவு கோரிக்கை நிர்வாகிக்கு சமர்ப்பிக்கப்பட்டுள்ளது. நிர்வாகி ஒப்புதல் அளித்தவுடன் உள்நுழையலாம்.");
            }

        } else if ("REJECTED".equalsIgnoreCase(status)) {
            // Account blocked or rejected
            if (tvDeviceStatusBadge != null) {
                tvDeviceStatusBadge.setText("நிராகரிக்கப்பட்டது (Blocked)");
                tvDeviceStatusBadge.setBackgroundResource(R.drawable.bg_badge_pending);
            }
            if (cardStatusBanner != null) cardStatusBanner.setVisibility(View.VISIBLE);

            if (tvStatusBannerTitle != null) tvStatusBannerTitle.setText("கோரிக்கை நிராகரிக்கப்பட்டது");
            if (tvStatusBannerDesc != null) tvStatusBannerDesc.setText("இந்த கைபேசி எண் அல்லது சாதனம் நிர்வாகியால் தடுக்கப்பட்டது. நிர்வாகியை தொடர்பு கொள்ளவும்.");

        } else {
            // Fresh Unregistered state
            if (tvDeviceStatusBadge != null) {
                tvDeviceStatusBadge.setText(R.string.status_not_activated);
            }
            // The unregistered branch hides the banner but leaves its title and description text
            // untouched.
            if (cardStatusBanner != null) cardStatusBanner.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        if (btnCopyDeviceId != null) {
            btnCopyDeviceId.setOnClickListener(v -> {
                // Reads the text from the view rather than calling getDeviceId again, trimming and
                // uppercasing it before putting it on the clipboard.
                String textToCopy = tvDeviceId.getText().toString().trim().toUpperCase();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Vasool Device ID", textToCopy);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(DeviceActivationActivity.this, R.string.copied_device_id, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (btnActivateDevice != null) {
            btnActivateDevice.setOnClickListener(v -> attemptAccountRegistration());
        }

        if (btnCheckStatus != null) {
            btnCheckStatus.setOnClickListener(v -> checkApprovalStatus(true));
        }
    }

    /**
     * Checks the input locally before any network call. For example, "98765" fails the length
     * check, "123" fails the password check, and "  1234 " is trimmed to "1234", which passes.
     * Only the minimum length of 10 is checked, so longer input is sent as typed.
     */
    private void attemptAccountRegistration() {
        String mobile = etMobileNo.getText().toString().trim();
        String pin = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            etMobileNo.setError("10 இலக்க கைபேசி எண்ணை உள்ளிடவும்");
            etMobileNo.requestFocus();
            return;
        }
        if (mobile.length() < 10) {
            etMobileNo.setError("சரியான 10 இலக்க கைபேசி எண்ணை உள்ளிடவும்");
            etMobileNo.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(pin) || pin.length() < 4) {
            etPassword.setError("குறைந்தது 4 இலக்க கடவுச்சொல் தேவை");
            etPassword.requestFocus();
            return;
        }

        // Locks the form before the request so a second tap cannot start another registration
        // while this one is in flight.
        setLoading(true);
        DeviceSecurityManager.registerAccount(this, mobile, pin, new DeviceSecurityManager.ActivationCallback() {
            @Override
            public void onSuccess(String message) {
                // Both callbacks turn loading off first, so the form is usable again whatever the
                // result.
                setLoading(false);
                updateUIBasedOnStatus();

                // The server may approve at once; the stored state after registration decides
                // which dialog is shown.
                if (DeviceSecurityManager.isDeviceAuthorized(DeviceActivationActivity.this)) {
                    // Approved immediately
                    new AlertDialog.Builder(DeviceActivationActivity.this)
                            .setTitle("கணக்கு அங்கீகரிக்கப்பட்டது!")
                            .setMessage("உங்கள் கணக்கு உடனடியாக அங்கீகரிக்கப்பட்டது. உள்நுழைய தொடரவும்.")
                            .setCancelable(false)
                            .setPositiveButton("உள்நுழை (Login)", (dialog, which) -> navigateToLogin())
                            .show();
                } else {
                    // Standard Pending Flow
                    new AlertDialog.Builder(DeviceActivationActivity.this)
                            .setTitle("கோரிக்கை சமர்ப்பிக்கப்பட்டது!")
                            .setMessage("கைபேசி எண்: " + mobile + "\nசாதன ஐடி: " + DeviceSecurityManager.getDeviceId(DeviceActivationActivity.this)
                                    + "\n\nபதிவு கோரிக்கை நிர்வாகிக்கு வெற்றிகரமாக அனுப்பப்பட்டது. Web Portal-ல் நிர்வாகி ஒப்புதல் அளித்தவுடன் உள்நுழையலாம்.")
                            .setCancelable(false)
                            .setPositiveButton("சரி", (dialog, which) -> updateUIBasedOnStatus())
                            .show();
                }
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                new AlertDialog.Builder(DeviceActivationActivity.this)
                        .setTitle("பதிவு தோல்வி")
                        .setMessage(error)
                        .setPositiveButton("சரி", null)
                        .show();
            }
        });
    }

    /**
     * The flag is true only when the user presses the check button and false for the automatic
     * check from onResume, so background polling gives no feedback when the account is not yet
     * approved. The button is disabled while the request runs and is always re-enabled in the
     * callback before the result is handled.
     */
    private void checkApprovalStatus(boolean showToastIfNotApproved) {
        if (btnCheckStatus != null) {
            btnCheckStatus.setEnabled(false);
            btnCheckStatus.setText("சரிபார்க்கிறது...");
        }

        DeviceSecurityManager.checkStatusWithServer(this, (isAuthorized, status, message) -> {
            if (btnCheckStatus != null) {
                btnCheckStatus.setEnabled(true);
                btnCheckStatus.setText(R.string.btn_check_status);
            }

            if (isAuthorized) {
                Toast.makeText(DeviceActivationActivity.this, "நிர்வாகி ஒப்புதல் அளித்துள்ளார்! உள்நுழையலாம்.", Toast.LENGTH_LONG).show();
                navigateToLogin();
            } else {
                // Refreshes the screen from the stored status, which may now show the rejected
                // state.
                updateUIBasedOnStatus();
                if (showToastIfNotApproved) {
                    // Any status other than REJECTED, including null, gets the still-waiting
                    // message.
                    if ("REJECTED".equalsIgnoreCase(status)) {
                        Toast.makeText(DeviceActivationActivity.this, "கோரிக்கை நிர்வாகியால் நிராகரிக்கப்பட்டது.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DeviceActivationActivity.this, "நிர்வாகி ஒப்புதலுக்காக இன்னும் காத்திருக்கிறது.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void navigateToLogin() {
        Intent intent = new Intent(DeviceActivationActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the login screen
        // cannot return here; finish() also ends this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the progress bar and disables the activate button and both inputs while a registration
     * runs. When loading ends, the button label is restored from the string resource.
     */
    private void setLoading(boolean isLoading) {
        if (pbActivation != null) {
            pbActivation.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (btnActivateDevice != null) {
            btnActivateDevice.setEnabled(!isLoading);
            btnActivateDevice.setText(isLoading ? "பதிவு செய்யப்படுகிறது..." : getString(R.string.btn_activate_device));
        }
        if (etMobileNo != null) etMobileNo.setEnabled(!isLoading);
        if (etPassword != null) etPassword.setEnabled(!isLoading);
    }
}
