/*
 * Robolectric tests for the sync screen, run against a stub server. TestSupport.startStub gives
 * the server its starting JSON state, and stubState reads back what the server holds afterwards.
 * setUp inserts one party with one account and one receipt, waits for the asynchronous inserts,
 * and copies them into SampleDataProvider. openShowing then waits until the credits badge and the
 * pending count show the expected text, because both load in the background.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.DEVICE_ID;
import static co.in.valdero.b2ovasoolsheet.TestSupport.MOBILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: pending count, credits from the server, cloud upload, download and restore. */
@RunWith(RobolectricTestRunner.class)
public class ReportsSyncActivityTest {
    /**
     * The repository singleton, shared by setUp and the upload test.
     */
    private VasoolRepository repo;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
        repo = VasoolRepository.getInstance(TestSupport.app());
        Party party = new Party("SK1", "முருகன்", "9000000001", "அண்ணா நகர்", "12 கோயில் தெரு", "");
        party.addAccount(new FinanceAccount("FIN-1", "SK1", 10000, 500, 100, 100, 1, 100, 9900, "01/06/2025", "செயலில்"));
        repo.insertParty(party);
        // This one receipt is the single pending record that the screen counts before any upload.
        repo.insertCollectionRecord(new CollectionRecord("REC-1", "SK1", "முருகன்", "அண்ணா நகர்", 100,
                "10:00 AM", "02/06/2025", "FIN-1: ₹100", false));
        // The inserts run asynchronously; waitFor polls until both are visible, up to the given
        // limit of 15000.
        TestSupport.waitFor(() -> repo.getPartyById("SK1") != null && repo.getAllCollectionHistory().size() == 1, 15000);
        // The provider is synced by hand from the database so that it matches what was just
        // inserted.
        SampleDataProvider.getInstance().syncFromDatabase(repo.getAllPartiesWithAccounts(), repo.getAllCollectionHistory());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest AlertDialog, then idles the main looper so the
     * work posted by that click runs.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the screen and waits until the credits badge equals credits and the pending label
     * ends with pending; the timeout is 15000.
     */
    private static ReportsSyncActivity openShowing(String credits, String pending) throws Exception {
        ReportsSyncActivity act = Robolectric.buildActivity(ReportsSyncActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        TestSupport.waitFor(() -> text(root, R.id.tvBackupCreditsBadge).equals(credits)
                && text(root, R.id.tvSyncPendingCount).equals("ஒத்திசைக்கப்பட வேண்டிய புதிய பதிவுகள்: " + pending), 15000);
        return act;
    }

    @Test
    public void noCreditsOnServerDisablesUploadAndDownload() throws Exception {
        // An empty server state has no credits for this phone number.
        TestSupport.startStub(new JSONObject());
        ReportsSyncActivity act = openShowing("0 கிரெடிட்கள்", "1");
        assertFalse(act.findViewById(R.id.btnManualSync).isEnabled());
        assertFalse(act.findViewById(R.id.btnDownloadRestore).isEnabled());
        // With zero credits, upload and download are disabled and the buy-credits button is shown.
        assertEquals(View.VISIBLE, act.findViewById(R.id.btnBuyCredits).getVisibility());

        act.findViewById(R.id.btnBuyCredits).performClick();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The buy-credits dialog shows the phone number and device id that the purchase needs.
        assertTrue(message.contains(MOBILE) && message.contains(DEVICE_ID));
        // No backups key on the server shows that nothing was uploaded.
        assertFalse(TestSupport.stubState().has("backups"));
    }

    @Test
    public void uploadStoresDataOnServerAndDownloadRestoresIt() throws Exception {
        // The server starts with 3 credits for MOBILE.
        TestSupport.startStub(new JSONObject().put("backupCredits", new JSONObject().put(MOBILE, 3)));
        ReportsSyncActivity act = openShowing("3 கிரெடிட்கள்", "1");
        View root = act.getWindow().getDecorView();
        // The button label shows the number of new records (1) and the cost of one credit.
        assertEquals("பதிவேற்றம் செய் (1 புதியது • 1 கிரெடிட்)", text(root, R.id.btnManualSync));

        act.findViewById(R.id.btnManualSync).performClick();
        confirmLatestDialog();
        // The upload costs one credit (3 becomes 2) and clears the pending count.
        TestSupport.waitFor(() -> text(root, R.id.tvBackupCreditsBadge).equals("2 கிரெடிட்கள்")
                && text(root, R.id.tvSyncPendingCount).endsWith(": 0"), 15000);
        // The first stored backup holds the party list and the receipt list under backupData.
        JSONObject stored = TestSupport.stubState().getJSONArray("backups").getJSONObject(0).getJSONObject("backupData");
        assertEquals("முருகன்", stored.getJSONArray("parties").getJSONObject(0).getString("name"));
        assertEquals("REC-1", stored.getJSONArray("records").getJSONObject(0).getString("receiptNo"));
        assertEquals(0, repo.getUnsyncedRecordsCount());

        // The party is lost on the phone; the download brings it back.
        repo.deleteParty("SK1");
        TestSupport.waitFor(() -> repo.getPartyById("SK1") == null && repo.getAllCollectionHistory().isEmpty(), 15000);
        act.findViewById(R.id.btnDownloadRestore).performClick();
        confirmLatestDialog();
        // The download costs another credit (2 becomes 1) and ends with a result dialog.
        TestSupport.waitFor(() -> text(root, R.id.tvBackupCreditsBadge).equals("1 கிரெடிட்கள்")
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog done = ShadowDialog.getLatestDialog();
        // The result message reports one restored person.
        assertTrue(text(done.getWindow().getDecorView(), android.R.id.message).contains("நபர்கள்: 1"));
        Party back = repo.getPartyById("SK1");
        assertEquals("முருகன்", back.getName());
        assertEquals(9900, back.getAccounts().get(0).getBalanceDue(), 0.001);
        assertEquals("REC-1", repo.getAllCollectionHistory().get(0).getReceiptNo());
        // The server's own credit count agrees with the badge.
        assertEquals(1, TestSupport.stubState().getJSONObject("backupCredits").getInt(MOBILE));

        // The credit history sheet lists both operations, newest first.
        done.dismiss();
        act.findViewById(R.id.btnCreditHistory).performClick();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.llDialogHistoryList);
        // Two history rows: the download at index 0 because it is newest, then the upload with its
        // one-credit charge.
        assertEquals(2, rows.getChildCount());
        assertEquals("கிளவுட் பதிவிறக்கம் (Download)", text(rows.getChildAt(0), R.id.tvHistoryTitle));
        assertEquals("-1 கிரெடிட்", text(rows.getChildAt(1), R.id.tvHistoryCreditBadge));
    }
}
