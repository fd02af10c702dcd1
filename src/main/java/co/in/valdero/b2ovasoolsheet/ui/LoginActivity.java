/*
 * Decides whether to show the login form at all, then sends the entered mobile number and password
 * to DeviceSecurityManager.loginWithServer. onCreate sends an unactivated device to activation and
 * an already logged-in user to the dashboard before any layout is inflated, so on those paths the
 * view fields stay null. onResume repeats the activation check each time the screen comes back.
 * attemptLogin checks the lockout and empty fields, then locks the form through setLoading. Its
 * callback either records the session and opens the dashboard, or checks activation again to
 * choose between a blocking dialog and a toast.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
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

/**
 * LoginActivity — user logs in with mobile number + password.
 *
 * Flow:
 *   1. Not activated → DeviceActivationActivity
 *   2. Already logged in → DashboardActivity
 *   3. Otherwise → show login form
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The view fields stay null until initViews runs, and that happens only after onCreate reaches
     * setContentView; the null checks in onResume and setLoading depend on this.
     */
    private EditText etMobileNo;
    private EditText etPassword;
    private ProgressBar pbLogin;
    private MaterialButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activation is checked before the session flag, so a device that is no longer authorized
        // goes to activation even when a user is still marked as logged in.
        if (!DeviceSecurityManager.isDeviceAuthorized(this)) {
            navigateToActivation();
            return;
        }
        if (DeviceSecurityManager.isUserLoggedIn(this)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Reached only when the device is authorized and no user is logged in, so the layout is
        // inflated only on this path.
        setContentView(R.layout.activity_login);
        initViews();

        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-check activation status every time user returns to this screen
        if (!DeviceSecurityManager.isDeviceAuthorized(this)) {
            navigateToActivation();
            return;
        }

        // Automatically fill the registered mobile number
        if (etMobileNo != null) {
            // On first launch this runs after initViews has already filled the field. On later
            // returns it replaces whatever the user typed with the registered number, whenever one
            // is stored.
            String regMobile = DeviceSecurityManager.getRegisteredMobileNo(this);
            if (!TextUtils.isEmpty(regMobile)) {
                etMobileNo.setText(regMobile);
            }
        }
    }

    private void navigateToActivation() {
        Intent intent = new Intent(this, DeviceActivationActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task's back stack, so Back from activation
        // cannot reopen this screen or any earlier one in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        etMobileNo = findViewById(R.id.etMobileNo);
        etPassword = findViewById(R.id.etPassword);
        pbLogin = findViewById(R.id.pbLogin);
        btnLogin = findViewById(R.id.btnLogin);

        // Auto-fill registered mobile number
        String savedMobile = DeviceSecurityManager.getRegisteredMobileNo(this);
        if (!TextUtils.isEmpty(savedMobile)) {
            etMobileNo.setText(savedMobile);
            // Focus the password field directly
            if (etPassword != null) {
                etPassword.requestFocus();
            }
        }

        // Display real app version from PackageInfo
        TextView tvVersion = findViewById(R.id.tvLoginVersion);
        if (tvVersion != null) {
            // The fallback is shown when the package lookup throws or versionName is null or
            // empty.
            String versionName = "1.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (pInfo.versionName != null && !pInfo.versionName.isEmpty()) {
                    versionName = pInfo.versionName;
                }
            } catch (Exception ignored) {}
            tvVersion.setText("பதிப்பு " + versionName);
        }
    }

    private void setupListeners() {
        if (btnLogin != null) {
            btnLogin.setOnClickListener(v -> attemptLogin());
        }
    }

    private void attemptLogin() {
        // Check lockout first
        if (DeviceSecurityManager.isLockedOut(this)) {
            long seconds = DeviceSecurityManager.getRemainingLockoutSeconds(this);
            Toast.makeText(this,
                    getString(R.string.err_lockout_format, seconds),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String mobileNo = etMobileNo.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces are never sent, and a
        // password made only of spaces counts as empty.
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.err_empty_credentials, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button and both fields stay disabled until the callback calls setLoading(false),
        // which blocks a second submit while a request is pending.
        setLoading(true);

        DeviceSecurityManager.loginWithServer(this, mobileNo, password,
                new DeviceSecurityManager.LoginCallback() {
                    @Override
                    public void onSuccess(String welcomeMsg) {
                        setLoading(false);
                        // This flag is what onCreate reads to skip the form on the next launch.
                        DeviceSecurityManager.setUserLoggedIn(LoginActivity.this, true);
                        Toast.makeText(LoginActivity.this,
                                "வரவேற்கிறோம்: " + mobileNo,
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String failMsg) {
                        setLoading(false);
                        // If the device is no longer authorized, send the user to activation
                        if (!DeviceSecurityManager.isDeviceAuthorized(LoginActivity.this)) {
                            // The dialog cannot be cancelled, so its button, which calls
                            // navigateToActivation, is the only way out.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("அங்கீகாரம் தேவை")
                                    .setMessage(failMsg)
                                    .setCancelable(false)
                                    .setPositiveButton("சரி", (dialog, which) -> navigateToActivation())
                                    .show();
                        } else {
                            // Login failed, but device stays activated
                            Toast.makeText(LoginActivity.this, failMsg, Toast.LENGTH_LONG).show();
                            // Clear password field on failure
                            if (etPassword != null) {
                                etPassword.setText("");
                                etPassword.requestFocus();
                            }
                        }
                    }
                });
    }

    /**
     * Shows the progress bar and swaps the button text to an in-progress label while loading; when
     * loading ends it restores the btn_login string and re-enables the inputs.
     */
    private void setLoading(boolean loading) {
        if (pbLogin != null) pbLogin.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (btnLogin != null) {
            btnLogin.setEnabled(!loading);
            btnLogin.setText(loading ? "சரிபார்க்கிறது..." : getString(R.string.btn_login));
        }
        if (etMobileNo != null) etMobileNo.setEnabled(!loading);
        if (etPassword != null) etPassword.setEnabled(!loading);
    }
}
