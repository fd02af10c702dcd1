/*
 * Shows the splash with a version label and a fade-in, syncs SampleDataProvider from the
 * repository in the background, and after a fixed delay routes to activation, dashboard or login
 * based on DeviceSecurityManager state. The background sync and any server status check start
 * before the delayed navigation is posted. Navigation reads the security state only when the delay
 * expires. onDestroy removes the pending navigation, so a destroyed splash does not start the next
 * screen.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

public class SplashActivity extends AppCompatActivity {

    /**
     * The routing decision waits 2000 ms after onCreate, while the fade-in itself lasts 700 ms.
     */
    private static final long SPLASH_DURATION_MS = 2000L;

    /**
     * Bound to the main looper, so the navigation runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable navigateRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initViews();
        startEnterAnimation();

        // Preload local data in background
        VasoolRepository repository = VasoolRepository.getInstance(this);
        // The sync runs independently of the timer, and navigation does not wait for it to finish.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            SampleDataProvider dataProvider = SampleDataProvider.getInstance();
            dataProvider.syncFromDatabase(
                    repository.getAllPartiesWithAccounts(),
                    repository.getAllCollectionHistory()
            );
        });

        scheduleNavigation();
    }

    private void initViews() {
        TextView tvVersion = findViewById(R.id.tvSplashVersion);
        // This fallback label is used when package info is not found or its versionName is null or
        // empty.
        String versionName = "1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionName != null && !pInfo.versionName.isEmpty()) {
                versionName = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Keep the default version
        }
        tvVersion.setText(getString(R.string.splash_version_format, versionName));
    }

    private void startEnterAnimation() {
        // Fade in the splash center and footer items
        LinearLayout layoutCenterContent = findViewById(R.id.layoutCenterContent);
        LinearLayout layoutFooter = findViewById(R.id.layoutFooter);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(700);
        // The same animation object drives both layouts, and fill-after keeps them fully opaque
        // once the 700 ms fade ends.
        fadeIn.setFillAfter(true);

        if (layoutCenterContent != null) {
            layoutCenterContent.startAnimation(fadeIn);
        }
        if (layoutFooter != null) {
            layoutFooter.startAnimation(fadeIn);
        }
    }

    private void scheduleNavigation() {
        // Refresh device status from the server while it is pending
        if ("PENDING".equalsIgnoreCase(DeviceSecurityManager.getAccountStatus(this))
                && !DeviceSecurityManager.isDeviceAuthorized(this)) {
            // The server check runs only while the stored status is PENDING and the device is not
            // authorized. Routing uses whatever isDeviceAuthorized reports when the delay expires,
            // whether or not this check has returned by then.
            DeviceSecurityManager.checkStatusWithServer(this, null, (authorized, status, message) -> {
                // Nothing to do here; navigation reads the status after the splash delay
            });
        }

        navigateRunnable = () -> {
            // Skips routing if the activity is finishing or already destroyed by the time the
            // delay expires.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            
            Intent intent;
            // Authorization is checked before login, so an unauthorized device goes to activation
            // even if a session is stored.
            if (!DeviceSecurityManager.isDeviceAuthorized(this)) {
                // Device not authorized yet, go to activation
                intent = new Intent(this, DeviceActivationActivity.class);
            } else if (DeviceSecurityManager.isUserLoggedIn(this)) {
                // User already logged in, go directly to dashboard
                intent = new Intent(this, DashboardActivity.class);
            } else {
                // Authorized device without a session, go to login
                intent = new Intent(this, LoginActivity.class);
            }
            
            startActivity(intent);
            // finish takes the splash off the back stack, so Back from the next screen does not
            // return here; the fade transition is applied to that switch.
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        };

        handler.postDelayed(navigateRunnable, SPLASH_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // navigateRunnable is null only if onCreate returned before scheduleNavigation assigned
        // it.
        if (navigateRunnable != null) {
            handler.removeCallbacks(navigateRunnable);
        }
    }
}
