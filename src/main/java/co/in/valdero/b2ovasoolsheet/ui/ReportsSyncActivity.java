/*
 * Shows and drives cloud backup and restore for the collection data, gated by a backup credit
 * balance. loadSyncData runs on create and on every resume: it shows the stored balance, asks the
 * server for a fresh one, and counts unsynced collection records on the database executor. Both
 * results reach the UI thread, where updateCreditsUI and applySyncButtonState restyle the credit
 * card and enable or disable the upload and download buttons. Upload exports everything as JSON on
 * the executor and sends it through DeviceSecurityManager, while download fetches a backup and
 * restores it on the executor. The fields currentBackupCredits and currentUnsyncedCount are shared
 * between those worker callbacks and the UI code that reads them.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.Party;
import co.in.valdero.b2ovasoolsheet.security.DeviceSecurityManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ReportsSyncActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tvSyncPendingCount;
    private TextView tvLastSyncTime;
    private ProgressBar pbSyncProgress;
    private MaterialButton btnManualSync;
    private MaterialButton btnDownloadRestore;

    private MaterialCardView cardBackupCredits;
    private TextView tvBackupCreditsTitle;
    private TextView tvBackupCreditsBadge;
    private TextView tvBackupCreditsDesc;
    private MaterialButton btnBuyCredits;
    private MaterialButton btnContactAdminForCredits;
    private MaterialButton btnCreditHistory;

    /**
     * Balance that gates both cloud operations. The starting value is replaced by the stored
     * balance in loadSyncData during onCreate, before any click handler can read it. It is later
     * written by updateCreditsUI and by the upload and download success callbacks.
     */
    private int currentBackupCredits = 5;
    /**
     * Written on the database executor in loadSyncData and read on the UI thread by
     * applySyncButtonState. It only changes the upload button label, never whether the button is
     * enabled.
     */
    private int currentUnsyncedCount = 0;

    private SampleDataProvider dataProvider;
    private VasoolRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_sync);

        dataProvider = SampleDataProvider.getInstance();
        repository = VasoolRepository.getInstance(this);

        // Order matters here. initViews fills the fields that setupToolbar and
        // setupOperationsButtons dereference, and loadSyncData comes last because its UI callbacks
        // write into those views.
        initViews();
        setupToolbar();
        setupOperationsButtons();
        loadSyncData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance and pending count whenever the screen returns to the foreground.
        // On first launch this runs right after the call made in onCreate.
        loadSyncData();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbarReportsSync);
        tvSyncPendingCount = findViewById(R.id.tvSyncPendingCount);
        tvLastSyncTime = findViewById(R.id.tvLastSyncTime);
        pbSyncProgress = findViewById(R.id.pbSyncProgress);
        btnManualSync = findViewById(R.id.btnManualSync);
        btnDownloadRestore = findViewById(R.id.btnDownloadRestore);
        // The download button gets its tint here and again in applySyncButtonState's enabled
        // branch, so the colour stays the same after it is re-enabled.
        if (btnDownloadRestore != null) {
            btnDownloadRestore.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D97706")));
        }
        
        cardBackupCredits = findViewById(R.id.cardBackupCredits);
        tvBackupCreditsTitle = findViewById(R.id.tvBackupCreditsTitle);
        tvBackupCreditsBadge = findViewById(R.id.tvBackupCreditsBadge);
        tvBackupCreditsDesc = findViewById(R.id.tvBackupCreditsDesc);
        btnBuyCredits = findViewById(R.id.btnBuyCredits);
        btnContactAdminForCredits = findViewById(R.id.btnContactAdminForCredits);
        btnCreditHistory = findViewById(R.id.btnCreditHistory);

        // Both the buy button and the contact-admin button open the same dialog. That dialog is
        // the only path to topping up credits from this screen.
        if (btnBuyCredits != null) {
            btnBuyCredits.setOnClickListener(v -> showBuyCreditsDialog());
        }
        if (btnContactAdminForCredits != null) {
            btnContactAdminForCredits.setOnClickListener(v -> showBuyCreditsDialog());
        }
        if (btnCreditHistory != null) {
            btnCreditHistory.setOnClickListener(v -> showFullHistoryDialog());
        }
    }


    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The up arrow just finishes the activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Refreshes everything this screen shows in two parallel paths. The credit balance is shown
     * immediately from local storage and then overwritten by the server reply. The pending record
     * count is computed on the database executor. Whichever path finishes last leaves the final
     * button state, because both end in applySyncButtonState.
     */
    private void loadSyncData() {
        // Show the locally stored credits first
        currentBackupCredits = DeviceSecurityManager.getBackupCredits(this);
        updateCreditsUI(currentBackupCredits);

        // Refresh the balance from the server
        DeviceSecurityManager.fetchBackupCredits(this, (credits, message) -> updateCreditsUI(credits));

        // The repository reads run on the database executor so they stay off the UI thread. Only
        // the resulting numbers are posted back.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            List<Party> parties = repository.getAllPartiesWithAccounts();
            List<CollectionRecord> records = repository.getAllCollectionHistory();
            
            // Pushes the freshly read parties and records into the shared data provider. This
            // happens before the provider's last sync time is read further down.
            dataProvider.syncFromDatabase(parties, records);
            
            // Counts records not yet marked synced; a null list counts as zero. Example: three
            // records with one synced gives a count of 2.
            int pendingCount = 0;
            if (records != null) {
                for (CollectionRecord r : records) {
                    if (!r.isSynced()) pendingCount++;
                }
            }
            // Stored before the UI post so that applySyncButtonState, run inside that post, sees
            // the new value.
            currentUnsyncedCount = pendingCount;
            final int finalPendingCount = pendingCount;
            
            // View updates must happen on the UI thread, so the count is copied into an
            // effectively final local for the lambda.
            runOnUiThread(() -> {
                if (tvSyncPendingCount != null) {
                    tvSyncPendingCount.setText(String.format(Locale.getDefault(), "ஒத்திசைக்கப்பட வேண்டிய புதிய பதிவுகள்: %d", finalPendingCount));
                }
                if (tvLastSyncTime != null) {
                    tvLastSyncTime.setText(String.format(Locale.getDefault(), "கடைசி காப்புநகல்: %s", dataProvider.getLastSyncTime()));
                }
                
                // Re-run so the upload label reflects the new pending count.
                applySyncButtonState();
            });
        });
    }

    /**
     * The field is set on the calling thread right away, and the styling is posted to the UI
     * thread. Any balance of zero or below takes the empty-credits branch. In that branch the
     * badge text is a fixed zero-credit label, not the actual number.
     */
    private void updateCreditsUI(int credits) {
        currentBackupCredits = credits;
        runOnUiThread(() -> {
            // If the credit card view is absent, the whole post returns early. That also skips the
            // applySyncButtonState call at the end.
            if (cardBackupCredits == null) return;

            if (credits > 0) {
                cardBackupCredits.setCardBackgroundColor(Color.parseColor("#DCFCE7"));
                cardBackupCredits.setStrokeColor(Color.parseColor("#86EFAC"));
                tvBackupCreditsTitle.setTextColor(Color.parseColor("#14532D"));
                tvBackupCreditsTitle.setText("கிளவுட் காப்புநகல் கிரெடிட்கள்");
                tvBackupCreditsBadge.setText(credits + " கிரெடிட்கள்");
                tvBackupCreditsBadge.setTextColor(Color.parseColor("#15803D"));
                tvBackupCreditsBadge.setBackgroundColor(Color.parseColor("#BBF7D0"));
                
                tvBackupCreditsDesc.setText("ஒவ்வொரு பதிவேற்றம் மற்றும் பதிவிறக்கத்திற்கும் தலா 1 கிரெடிட் செலவிடப்படும்.");
                tvBackupCreditsDesc.setTextColor(Color.parseColor("#166534"));

                // With a positive balance the buy and contact buttons are hidden, and only the
                // history button stays, restyled.
                if (btnBuyCredits != null) btnBuyCredits.setVisibility(View.GONE);
                if (btnContactAdminForCredits != null) btnContactAdminForCredits.setVisibility(View.GONE);
                if (btnCreditHistory != null) {
                    btnCreditHistory.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#15803D")));
                    btnCreditHistory.setTextColor(Color.WHITE);
                }

            } else {
                cardBackupCredits.setCardBackgroundColor(Color.parseColor("#FEE2E2"));
                cardBackupCredits.setStrokeColor(Color.parseColor("#FECACA"));
                tvBackupCreditsTitle.setTextColor(Color.parseColor("#7F1D1D"));
                tvBackupCreditsTitle.setText("⚠️ கிளவுட் பேக்கப் கிரெடிட் இல்லை");
                tvBackupCreditsBadge.setText("0 கிரெடிட்கள்");
                tvBackupCreditsBadge.setTextColor(Color.parseColor("#B91C1C"));
                tvBackupCreditsBadge.setBackgroundColor(Color.parseColor("#FECACA"));
                
                tvBackupCreditsDesc.setText("உங்களிடம் கிளவுட் பேக்கப் கிரெடிட் இல்லை. காப்புநகல் அல்லது மீட்டெடுப்பு செய்ய கூடுதல் கிரெடிட் தேவை. நிர்வாகியைத் தொடர்பு கொள்ளவும்.");
                tvBackupCreditsDesc.setTextColor(Color.parseColor("#991B1B"));

                // With no credits the buy and contact buttons are made visible again. This undoes
                // the GONE set by an earlier positive balance.
                if (btnBuyCredits != null) {
                    btnBuyCredits.setVisibility(View.VISIBLE);
                    btnBuyCredits.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#B91C1C")));
                    btnBuyCredits.setTextColor(Color.WHITE);
                }
                if (btnCreditHistory != null) {
                    btnCreditHistory.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1E3A8A")));
                    btnCreditHistory.setTextColor(Color.WHITE);
                }
                if (btnContactAdminForCredits != null) {
                    btnContactAdminForCredits.setVisibility(View.VISIBLE);
                    btnContactAdminForCredits.setTextColor(Color.WHITE);
                }
            }
            
            // Every balance change re-evaluates whether upload and download are allowed.
            applySyncButtonState();
        });
    }

    /**
     * Derives both buttons' enabled state, alpha and label from the two shared fields. A balance
     * of 0 or less disables both and dims them to 0.45. Otherwise both are enabled at full alpha,
     * and the upload label names the pending count when it is positive. Example: 4 unsynced
     * records gives an upload label containing 4.
     */
    private void applySyncButtonState() {
        if (currentBackupCredits <= 0) {
            if (btnManualSync != null) {
                btnManualSync.setEnabled(false);
                btnManualSync.setAlpha(0.45f);
                btnManualSync.setText("பதிவேற்றம் செய்ய கிரெடிட் இல்லை (0 Credits)");
            }
            if (btnDownloadRestore != null) {
                btnDownloadRestore.setEnabled(false);
                btnDownloadRestore.setAlpha(0.45f);
                btnDownloadRestore.setText("பதிவிறக்கம் செய்ய கிரெடிட் இல்லை (0 Credits)");
            }
        } else {
            if (btnManualSync != null) {
                btnManualSync.setEnabled(true);
                btnManualSync.setAlpha(1.0f);
                if (currentUnsyncedCount > 0) {
                    btnManualSync.setText(String.format(Locale.getDefault(), "பதிவேற்றம் செய் (%d புதியது • 1 கிரெடிட்)", currentUnsyncedCount));
                } else {
                    btnManualSync.setText("முழு பதிவேற்றம் செய் (1 கிரெடிட்)");
                }
            }
            if (btnDownloadRestore != null) {
                btnDownloadRestore.setEnabled(true);
                btnDownloadRestore.setAlpha(1.0f);
                btnDownloadRestore.setText("முழு பதிவிறக்கம் செய் (1 கிரெடிட்)");
                btnDownloadRestore.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D97706")));
            }
        }
    }

    private void setupOperationsButtons() {
        if (btnManualSync != null) {
            btnManualSync.setOnClickListener(v -> {
                // Checked again at click time. With no credits the user gets the buy dialog
                // instead of the confirmation.
                if (currentBackupCredits <= 0) {
                    showBuyCreditsDialog();
                    return;
                }
                
                // The confirmation shows the current balance and that balance minus one. Example:
                // 5 shows as 5 now and 4 afterwards. This is only a preview, because the real
                // remaining balance comes back from the server in onSuccess.
                new AlertDialog.Builder(this)
                        .setTitle("கிளவுட் பதிவேற்றம் (Upload / Backup)")
                        .setMessage(String.format(Locale.getDefault(), "கிளவுடில் தரவை பதிவேற்றம் செய்ய 1 கிரெடிட் கழிக்கப்படும்.\n\nதற்போதைய இருப்பு: %d கிரெடிட்கள்\n(பதிவேற்றத்திற்குப் பின்: %d கிரெடிட்கள் இருக்கும்)\n\nதொடரலாமா?", currentBackupCredits, currentBackupCredits - 1))
                        .setPositiveButton("ஆம், பதிவேற்றம் செய் (1 Credit)", (dialog, which) -> {
                            executeManualSync();
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            });
        }

        if (btnDownloadRestore != null) {
            btnDownloadRestore.setOnClickListener(v -> {
                if (currentBackupCredits <= 0) {
                    showBuyCreditsDialog();
                    return;
                }

                new AlertDialog.Builder(this)
                        .setTitle("கிளவுட் பதிவிறக்கம் (Download / Restore)")
                        .setMessage(String.format(Locale.getDefault(), "கிளவுடில் உள்ள சமீபத்திய காப்புநகல் தரவை பதிவிறக்கி மீட்டெடுக்க 1 கிரெடிட் கழிக்கப்படும்.\n\nதற்போதைய இருப்பு: %d கிரெடிட்கள்\n(பதிவிறக்கத்திற்குப் பின்: %d கிரெடிட்கள் இருக்கும்)\n\nதொடரலாமா?", currentBackupCredits, currentBackupCredits - 1))
                        .setPositiveButton("ஆம், பதிவிறக்கம் செய் (1 Credit)", (dialog, which) -> {
                            executeDownloadRestore();
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            });
        }
    }

    /**
     * Network availability is checked before any UI change, so an offline attempt leaves the
     * buttons untouched. btnManualSync is dereferenced without a null check. This method is
     * reached only from that button's own listener, which is attached only when the button exists.
     */
    private void executeManualSync() {
        if (!DeviceSecurityManager.isNetworkAvailable(this)) {
            Toast.makeText(this, "இணைய வசதி இல்லை. பதிவேற்றம் செய்ய இணைய இணைப்பு தேவை.", Toast.LENGTH_LONG).show();
            return;
        }

        // Both buttons are disabled for the duration, so an upload and a download cannot be
        // started together. They are re-enabled through applySyncButtonState in either outcome.
        btnManualSync.setEnabled(false);
        if (btnDownloadRestore != null) btnDownloadRestore.setEnabled(false);
        pbSyncProgress.setVisibility(View.VISIBLE);
        Toast.makeText(this, "காப்புநகல் தரவு தொகுக்கப்பட்டு கிளவுடில் பதிவேற்றப்படுகிறது...", Toast.LENGTH_SHORT).show();
        
        // Exporting reads the whole database, so it runs on the executor. The three counts come
        // from keys in the exported JSON and default to 0 when a key is missing.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            JSONObject backupJson = repository.exportAllDataAsJsonObject();
            int pCount = backupJson.optInt("partiesCount", 0);
            int aCount = backupJson.optInt("accountsCount", 0);
            int rCount = backupJson.optInt("recordsCount", 0);

            runOnUiThread(() -> {
                // The upload is started from the UI thread. Its callbacks touch views directly,
                // without posting.
                DeviceSecurityManager.uploadCloudBackupData(this, backupJson, pCount, aCount, rCount, new DeviceSecurityManager.UploadDataCallback() {
                    @Override
                    public void onSuccess(int remainingCredits, int backupId, String message) {
                        // The balance is taken from the server reply, not decremented locally.
                        currentBackupCredits = remainingCredits;
                        
                        // Records are marked synced only after the server reports success. A
                        // failed upload leaves them pending, and they are counted again on the
                        // next load.
                        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
                            repository.markAllCollectionRecordsSynced();
                            dataProvider.performManualSync();
                            
                            runOnUiThread(() -> {
                                pbSyncProgress.setVisibility(View.GONE);
                                // Reloading hides nothing by itself. It re-reads the stored
                                // balance and the now zero pending count, and it restores the
                                // button state that was disabled at the start.
                                loadSyncData();
                                
                                String successMsg = String.format(Locale.getDefault(),
                                        "கிளவுட் பதிவேற்றம் முடிந்தது!\n" +
                                        "• நபர்கள்: %d\n" +
                                        "• கணக்குகள்: %d\n" +
                                        "• வசூல் பதிவுகள்: %d\n" +
                                        "மீதமுள்ள கிரெடிட்: %d",
                                        pCount, aCount, rCount, remainingCredits);
                                
                                Toast.makeText(ReportsSyncActivity.this, successMsg, Toast.LENGTH_LONG).show();
                            });
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        pbSyncProgress.setVisibility(View.GONE);
                        // Re-enables or keeps disabled the buttons according to the balance as it
                        // currently stands. No records are marked synced on this path.
                        applySyncButtonState(); 
                        
                        new AlertDialog.Builder(ReportsSyncActivity.this)
                                .setTitle("பதிவேற்றப் பிழை / கிரெடிட் பற்றாக்குறை")
                                .setMessage(errorMessage)
                                .setPositiveButton("கிரெடிட் வாங்க", (d, w) -> {
                                    showBuyCreditsDialog();
                                })
                                .setNegativeButton("சரி", null)
                                .show();
                    }
                });
            });
        });
    }

    /**
     * Mirrors the upload flow. btnDownloadRestore is dereferenced without a null check because
     * this method is reached only from that button's own listener.
     */
    private void executeDownloadRestore() {
        if (!DeviceSecurityManager.isNetworkAvailable(this)) {
            Toast.makeText(this, "இணைய வசதி இல்லை. பதிவிறக்கம் செய்ய இணைய இணைப்பு தேவை.", Toast.LENGTH_LONG).show();
            return;
        }

        if (btnManualSync != null) btnManualSync.setEnabled(false);
        btnDownloadRestore.setEnabled(false);
        pbSyncProgress.setVisibility(View.VISIBLE);
        Toast.makeText(this, "சேவையகத்திலிருந்து சமீபத்திய காப்புநகல் பதிவிறக்கப்படுகிறது...", Toast.LENGTH_SHORT).show();

        DeviceSecurityManager.downloadCloudBackupData(this, new DeviceSecurityManager.DownloadDataCallback() {
            @Override
            public void onSuccess(int remainingCredits, JSONObject backupData, String createdAt, String message) {
                // Holds the server-reported remaining balance even if the local restore below then
                // fails.
                currentBackupCredits = remainingCredits;
                
                // Restore database in background thread
                AppDatabase.getDatabaseWriteExecutor().execute(() -> {
                    // Restoring rewrites local data, so it runs on the executor. The result
                    // carries a success flag, the counts and a failure message.
                    VasoolRepository.RestoreResult restoreResult = repository.restoreAllDataFromJsonObject(backupData);
                    
                    runOnUiThread(() -> {
                        pbSyncProgress.setVisibility(View.GONE);
                        // Reloading before the dialog shows the restored data's pending count and
                        // the refreshed balance behind it.
                        loadSyncData();
                        
                        if (restoreResult.success) {
                            new AlertDialog.Builder(ReportsSyncActivity.this)
                                    .setTitle("✅ கிளவுட் மீட்டெடுப்பு வெற்றி")
                                    .setMessage(String.format(Locale.getDefault(),
                                            "கிளவுடில் உள்ள தரவு போனில் வெற்றிகரமாக மீட்டெடுக்கப்பட்டது!\n\n" +
                                            "• மீட்டெடுக்கப்பட்ட நபர்கள்: %d\n" +
                                            "• மீட்டெடுக்கப்பட்ட கணக்குகள்: %d\n" +
                                            "• வசூல் வரலாற்று பதிவுகள்: %d\n" +
                                            "• காப்புநகல் தேதி: %s\n\n" +
                                            "மீதமுள்ள கிரெடிட்: %d",
                                            restoreResult.partiesCount, restoreResult.accountsCount, restoreResult.recordsCount,
                                            createdAt.isEmpty() ? "சமீபத்தியது" : createdAt, remainingCredits))
                                    .setPositiveButton("சரி", null)
                                    .show();
                        } else {
                            // On a failed restore only the repository's message is shown. No retry
                            // is offered.
                            Toast.makeText(ReportsSyncActivity.this, restoreResult.message, Toast.LENGTH_LONG).show();
                        }
                    });
                });
            }

            @Override
            public void onError(String errorMessage) {
                pbSyncProgress.setVisibility(View.GONE);
                // Re-enables or keeps disabled both buttons according to the current balance.
                applySyncButtonState(); // Restore button state
                
                new AlertDialog.Builder(ReportsSyncActivity.this)
                        .setTitle("பதிவிறக்கப் பிழை / கிரெடிட் பற்றாக்குறை")
                        .setMessage(errorMessage)
                        .setPositiveButton("கிரெடிட் வாங்க", (d, w) -> {
                            showBuyCreditsDialog();
                        })
                        .setNegativeButton("சரி", null)
                        .show();
            }
        });
    }

    /**
     * Fills one history row. The divider is hidden only on the last row. A negative change is
     * shown as is, for example -1. Zero or positive gets a plus sign, for example 5 becomes +5.
     * The icon is chosen by a case-insensitive action match: DOWNLOAD, RECHARGE, and anything else
     * including null falls to the upload style.
     */
    private void bindHistoryRow(View view, DeviceSecurityManager.BackupHistoryItem item, boolean isLast) {
        TextView tvTitle = view.findViewById(R.id.tvHistoryTitle);
        TextView tvTime = view.findViewById(R.id.tvHistoryTime);
        TextView tvCreditBadge = view.findViewById(R.id.tvHistoryCreditBadge);
        TextView tvBalanceAfter = view.findViewById(R.id.tvHistoryBalanceAfter);
        ImageView ivIcon = view.findViewById(R.id.ivHistoryIcon);
        FrameLayout flIconBg = view.findViewById(R.id.flHistoryIconBg);
        View vDivider = view.findViewById(R.id.vHistoryDivider);

        if (vDivider != null) {
            vDivider.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        tvTitle.setText(item.title);
        tvTime.setText(item.timestamp + " • " + item.status);
        tvBalanceAfter.setText("இருப்பு: " + item.balanceAfter);

        if (item.creditChange < 0) {
            tvCreditBadge.setText(item.creditChange + " கிரெடிட்");
            tvCreditBadge.setTextColor(Color.parseColor("#B91C1C"));
            tvCreditBadge.setBackgroundColor(Color.parseColor("#FEE2E2"));
        } else {
            tvCreditBadge.setText("+" + item.creditChange + " கிரெடிட்கள்");
            tvCreditBadge.setTextColor(Color.parseColor("#15803D"));
            tvCreditBadge.setBackgroundColor(Color.parseColor("#DCFCE7"));
        }

        if ("DOWNLOAD".equalsIgnoreCase(item.action)) {
            ivIcon.setImageResource(R.drawable.ic_cloud_download);
            ivIcon.setColorFilter(Color.parseColor("#D97706"));
            flIconBg.setBackgroundColor(Color.parseColor("#FEF3C7"));
        } else if ("RECHARGE".equalsIgnoreCase(item.action)) {
            ivIcon.setImageResource(R.drawable.ic_sync);
            ivIcon.setColorFilter(Color.parseColor("#059669"));
            flIconBg.setBackgroundColor(Color.parseColor("#D1FAE5"));
        } else {
            ivIcon.setImageResource(R.drawable.ic_cloud_upload);
            ivIcon.setColorFilter(Color.parseColor("#2563EB"));
            flIconBg.setBackgroundColor(Color.parseColor("#DBEAFE"));
        }
    }

    /**
     * Builds the history sheet from scratch on each open, reading the stored history list. Closing
     * it through the close icon or the close button only dismisses it.
     */
    private void showFullHistoryDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_backup_history, null);
        bottomSheetDialog.setContentView(dialogView);

        LinearLayout llHistoryList = dialogView.findViewById(R.id.llDialogHistoryList);
        TextView tvEmptyNotice = dialogView.findViewById(R.id.tvDialogEmptyNotice);
        ImageView ivClose = dialogView.findViewById(R.id.ivCloseHistoryDialog);
        MaterialButton btnClose = dialogView.findViewById(R.id.btnCloseHistoryDialogBtn);

        View.OnClickListener closeAction = v -> bottomSheetDialog.dismiss();
        if (ivClose != null) ivClose.setOnClickListener(closeAction);
        if (btnClose != null) btnClose.setOnClickListener(closeAction);

        // Load stored history
        List<DeviceSecurityManager.BackupHistoryItem> historyList = DeviceSecurityManager.getBackupHistory(this);
        // A null or empty list shows the empty notice and hides the list container.
        if (historyList == null || historyList.isEmpty()) {
            if (tvEmptyNotice != null) tvEmptyNotice.setVisibility(View.VISIBLE);
            if (llHistoryList != null) llHistoryList.setVisibility(View.GONE);
        } else {
            if (tvEmptyNotice != null) tvEmptyNotice.setVisibility(View.GONE);
            if (llHistoryList != null) {
                llHistoryList.setVisibility(View.VISIBLE);

                LayoutInflater inflater = LayoutInflater.from(this);
                for (int i = 0; i < historyList.size(); i++) {
                    DeviceSecurityManager.BackupHistoryItem item = historyList.get(i);
                    // Inflated with the parent so the row gets the container's layout params, but
                    // with attach set to false, because addView below adds it explicitly.
                    View rowView = inflater.inflate(R.layout.item_backup_history_row, llHistoryList, false);
                    
                    // Bind history data
                    bindHistoryRow(rowView, item, i == historyList.size() - 1);
                    
                    llHistoryList.addView(rowView);
                }
            }
        }

        bottomSheetDialog.show();
    }

    /**
     * Shows how to get credits, listing the registered mobile number and the device id. An empty
     * mobile number is shown as a not-registered label.
     */
    private void showBuyCreditsDialog() {
        String mobile = DeviceSecurityManager.getRegisteredMobileNo(this);
        String deviceId = DeviceSecurityManager.getDeviceId(this);
        
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // Any exception, such as no app to handle the intent, is swallowed so the screen stays
        // open.
        DialogInterface.OnClickListener callAdminListener = (dialog, which) -> {
            String adminPhone = "5550000000";
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + adminPhone));
            try {
                startActivity(dialIntent);
            } catch (Exception e) {
                // Ignore
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("கிளவுட் பேக்கப் கிரெடிட் வாங்குதல்")
                .setMessage("காப்புநகல் கிரெடிட்கள் நிர்வாக பக்கத்தில் (Admin Page) மட்டுமே பராமரிக்கப்படும்.\n\nநிர்வாகியைத் தொடர்பு கொண்டு உங்கள் கணக்கிற்கு கிளவுட் காப்புநகல் கிரெடிட்களை ரீசார்ஜ் செய்து கொள்ளவும்.\n\n" +
                        "• பதிவேற்றம் (Upload): 1 கிரெடிட்\n" +
                        "• பதிவிறக்கம் (Download): 1 கிரெடிட்\n\n" +
                        "📱 பதிவு எண்: " + (mobile.isEmpty() ? "பதிவாகவில்லை" : mobile) + "\n" +
                        "🔑 சாதன ஐடி: " + deviceId + "\n" +
                        "📞 நிர்வாகி எண்: 5550000000")
                .setPositiveButton("நிர்வாகியை அழைக்க", callAdminListener)
                .setNegativeButton("சரி", null)
                .show();
    }

}
