/*
 * Runs the agent's home screen. onCreate binds the views, attaches the tap handlers and starts a
 * metrics refresh. onResume first checks whether the device is authorized: if it is not, it jumps
 * to device activation; if it is, it refreshes the metrics again. The refresh reads from
 * VasoolRepository on the database executor, syncs the SampleDataProvider singleton along the way,
 * and then posts the totals to the UI thread. Logout goes through a confirmation dialog that
 * clears the logged-in flag and restarts the app at LoginActivity. initViews must run before
 * setupListeners and updateDashboardMetrics, because both read the fields it fills.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

import java.util.Calendar;
import java.util.Locale;

public class DashboardActivity extends AppCompatActivity {

    /**
     * These fields stay null if the layout lacks the matching id, so most uses are guarded by null
     * checks.
     */
    private TextView tvTodayDate, tvAgentName, tvDashTodayCollected, tvDashOutstanding, tvDashActiveAccountsCount, tvDashTotalMembersCount;
    private CardView cardNavPartyList, cardNavNewParty, cardNavDailyCollection, cardNavHistory, cardNavReportsSync, cardDashTodayCollection, cardDashOutstanding, cardDashActiveAccounts, cardDashTotalMembers;
    private View btnDashboardLogout;

    /**
     * Process-wide singleton whose contents are replaced with fresh database rows on every metrics
     * refresh.
     */
    private SampleDataProvider dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        dataProvider = SampleDataProvider.getInstance();

        initViews();
        setupListeners();
        // onResume always follows onCreate, so a first launch queues two refreshes; both write the
        // same views, and the later one wins.
        updateDashboardMetrics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked each time the screen returns to the foreground, so a revoked device is caught
        // even when the activity was only paused.
        if (!DeviceSecurityManager.isDeviceAuthorized(this)) {
            Intent intent = new Intent(this, DeviceActivationActivity.class);
            // Clearing the task removes the dashboard from the back stack, so Back cannot return
            // to it; the return also skips the refresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        updateDashboardMetrics();
    }

    private void initViews() {
        tvTodayDate = findViewById(R.id.tvTodayDate);
        tvAgentName = findViewById(R.id.tvAgentName);
        if (tvAgentName != null) {
            String agentId = DeviceSecurityManager.getRegisteredAgentId(this);
            // Java string concatenation turns a null id into the text "null" inside the
            // parentheses instead of throwing.
            tvAgentName.setText(getString(R.string.dash_agent_prefix) + "(" + agentId + ")");
        }
        tvDashTodayCollected = findViewById(R.id.tvDashTodayCollected);
        tvDashOutstanding = findViewById(R.id.tvDashOutstanding);
        tvDashActiveAccountsCount = findViewById(R.id.tvDashActiveAccountsCount);
        tvDashTotalMembersCount = findViewById(R.id.tvDashTotalMembersCount);

        cardDashTodayCollection = findViewById(R.id.cardDashTodayCollection);
        cardDashOutstanding = findViewById(R.id.cardDashOutstanding);
        cardDashActiveAccounts = findViewById(R.id.cardDashActiveAccounts);
        cardDashTotalMembers = findViewById(R.id.cardDashTotalMembers);

        cardNavPartyList = findViewById(R.id.cardNavPartyList);
        cardNavNewParty = findViewById(R.id.cardNavNewParty);
        cardNavDailyCollection = findViewById(R.id.cardNavDailyCollection);
        cardNavHistory = findViewById(R.id.cardNavHistory);
        cardNavReportsSync = findViewById(R.id.cardNavReportsSync);
        btnDashboardLogout = findViewById(R.id.btnDashboardLogout);
    }

    private void setupListeners() {
        if (cardDashTodayCollection != null) {
            cardDashTodayCollection.setOnClickListener(v -> {
                Intent intent = new Intent(DashboardActivity.this, TodayVasoolActivity.class);
                startActivity(intent);
            });
        }

        if (cardDashOutstanding != null) {
            cardDashOutstanding.setOnClickListener(v -> {
                Intent intent = new Intent(DashboardActivity.this, OutstandingDetailsActivity.class);
                startActivity(intent);
            });
        }

        // The active-accounts and total-members cards only display numbers, so they are made
        // non-clickable and non-focusable and never react to taps or focus navigation.
        if (cardDashActiveAccounts != null) {
            cardDashActiveAccounts.setClickable(false);
            cardDashActiveAccounts.setFocusable(false);
        }

        if (cardDashTotalMembers != null) {
            cardDashTotalMembers.setClickable(false);
            cardDashTotalMembers.setFocusable(false);
        }

        // The five navigation cards have no null check, so the layout must contain these ids or a
        // NullPointerException is thrown here.
        cardNavPartyList.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, AreaPartyListActivity.class);
            startActivity(intent);
        });

        cardNavNewParty.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, NewPartyActivity.class);
            startActivity(intent);
        });

        cardNavDailyCollection.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, DailyCollectionActivity.class);
            startActivity(intent);
        });

        cardNavHistory.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, CollectionHistoryActivity.class);
            startActivity(intent);
        });

        cardNavReportsSync.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, ReportsSyncActivity.class);
            startActivity(intent);
        });

        if (btnDashboardLogout != null) {
            btnDashboardLogout.setOnClickListener(v -> showLogoutConfirmationDialog());
        }
    }

    /**
     * The date is set at once on the calling thread, while the four totals appear only after the
     * background work finishes.
     */
    private void updateDashboardMetrics() {
        VasoolRepository repository = VasoolRepository.getInstance(this);
        
        if (tvTodayDate != null) {
            tvTodayDate.setText(getTamilFormattedTodayDate());
        }
        
        // Database reads are kept off the main thread. The sync runs before the counts, so the
        // provider holds the same data the totals are built from.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            // Sync SampleDataProvider with latest database items on background thread
            dataProvider.syncFromDatabase(repository.getAllPartiesWithAccounts(), repository.getAllCollectionHistory());
            
            // Compute aggregated values
            int totalParties = repository.getPartyCount();
            int activeAccounts = repository.getActiveAccountsCount();
            double totalBalance = repository.getTotalOutstandingBalance();
            double todayCollection = repository.getTodayCollectedTotal();
            
            // Views may only be changed on the main thread. The four totals reach this lambda as
            // effectively final locals captured from the background task.
            runOnUiThread(() -> {
                if (tvDashTodayCollected != null) {
                    // "%,.0f" adds locale grouping separators and rounds to whole rupees; for
                    // example, 12345.6 shows as "₹ 12,346" under an English locale.
                    tvDashTodayCollected.setText(String.format(Locale.getDefault(), "₹ %,.0f", todayCollection));
                }
                if (tvDashOutstanding != null) {
                    tvDashOutstanding.setText(String.format(Locale.getDefault(), "₹ %,.0f", totalBalance));
                }
                if (tvDashActiveAccountsCount != null) {
                    tvDashActiveAccountsCount.setText(String.valueOf(activeAccounts));
                }
                if (tvDashTotalMembersCount != null) {
                    tvDashTotalMembersCount.setText(String.valueOf(totalParties));
                }
            });
        });
    }

    /**
     * Calendar.MONTH is zero-based, so it can index the twelve-entry array directly; month index 2
     * picks the third name.
     */
    private String getTamilFormattedTodayDate() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int monthIdx = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        String[] tamilMonths = {"ஜனவரி", "பிப்ரவரி", "மார்ச்", "ஏப்ரல்", "மே", "ஜூன்", "ஜூலை", "ஆகஸ்ட்", "செப்டம்பர்", "அக்டோபர்", "நவம்பர்", "டிசம்பர்"};
        // Any index outside 0 to 11, such as the thirteenth month some calendars allow, gives an
        // empty name rather than an ArrayIndexOutOfBoundsException.
        String monthName = (monthIdx >= 0 && monthIdx < 12) ? tamilMonths[monthIdx] : "";

        return String.format(Locale.getDefault(), "இன்றைய தேதி: %d %s %d", day, monthName, year);
    }

    private void showLogoutConfirmationDialog() {
        // The negative button has no listener, so choosing it just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_msg)
                .setPositiveButton(R.string.btn_logout_confirm, (dialogInterface, which) -> performLogout())
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        // An AlertDialog builds its buttons only when it is shown, so getButton below must come
        // after show().
        dialog.show();

        // Beautify dialog buttons
        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            // The button backgrounds are made transparent so only the tinted text stands out.
            positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
            positiveBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeBtn != null) {
            negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            negativeBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }

    /**
     * Only the logged-in flag is cleared here; the device authorization checked in onResume is
     * left in place.
     */
    private void performLogout() {
        // Log out the agent
        DeviceSecurityManager.setUserLoggedIn(this, false);
        
        Toast.makeText(this, R.string.msg_logged_out, Toast.LENGTH_SHORT).show();
        
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes the dashboard and any screens opened from it, so Back from the
        // login screen cannot reach them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
