/*
 * Tests the repository against a real Room database under Robolectric, with fresh singletons for
 * every test. Writes go through the database write executor, so each test drains it before it
 * reads. Export and restore run on a thread of their own. The helpers at the end build parties,
 * loans and receipts with fixed contact details, so the assertions can spell out every stored
 * column.
 */
package co.in.valdero.b2ovasoolsheet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Room tables behind VasoolRepository, used the way the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class VasoolRepositoryTest {
    /**
     * These are the status strings the tests write for open and finished loans. The active count
     * and outstanding total are checked against them.
     */
    private static final String ACTIVE = "செயலில்";
    private static final String CLOSED = "முடிந்தது";

    /**
     * Reassigned after every resetApp, because the old instance still holds the closed database.
     */
    private VasoolRepository repo;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance. Otherwise the static repository and database from the
        // previous test's application would be reused.
        TestSupport.resetApp();
        repo = VasoolRepository.getInstance(TestSupport.app());
    }

    /**
     * Reopens the database through a second resetApp, so every assertion reads what was stored on
     * disk and not what the first repository held.
     */
    @Test
    public void partiesAccountsAndRecordsSurviveReopeningTheDatabase() throws Exception {
        Party p = party("SK1", "முருகன்", "மதுரை");
        // FIN-1 is attached to the party before insertParty and FIN-2 is inserted on its own.
        // Getting two accounts back shows that both paths store rows.
        p.addAccount(account("FIN-1", "SK1", 10000, 4000, ACTIVE, "01/02/2024"));
        repo.insertParty(p);
        repo.insertFinanceAccount(account("FIN-2", "SK1", 5000, 0, CLOSED, "05/01/2024"));
        // Written out of order, and with the display prefixes an older build stored in time.
        repo.insertCollectionRecord(record("REC-1003", "SK1", 100, "10:30 AM", TestSupport.day(0), false));
        // A synced receipt from yesterday, written between the two receipts from today.
        repo.insertCollectionRecord(record("REC-1001", "SK1", 70, "நேற்று 09:15 AM", TestSupport.day(-1), true));
        repo.insertCollectionRecord(record("REC-1002", "SK1", 50, "இன்று 09:00 AM", TestSupport.day(0), false));
        // Inserts are only queued on the write executor, and resetApp would close the database
        // under them otherwise.
        TestSupport.drainDb();

        TestSupport.resetApp();
        repo = VasoolRepository.getInstance(TestSupport.app());
        // Drains again so the reads below start with no write pending.
        TestSupport.drainDb();

        List<Party> parties = repo.getAllPartiesWithAccounts();
        assertEquals(1, parties.size());
        Party back = parties.get(0);
        assertEquals(Arrays.asList("SK1", "முருகன்", "9876500001", "மதுரை", "12, கோயில் தெரு", "சந்தை அருகில்", "ராமு", "9876500002"),
                Arrays.asList(back.getId(), back.getName(), back.getPhone(), back.getArea(), back.getAddress(),
                        back.getLandmark(), back.getGuarantorName(), back.getGuarantorPhone()));
        assertEquals(2, back.getAccounts().size());
        FinanceAccount a = accountNo(back, "FIN-1");
        // The expected values come from the account helper. 10000/20 gives a 500 doc charge, and
        // 10000/100 gives 100 a day. (10000-4000)/100 gives 60 days done, with 6000 collected.
        assertEquals(Arrays.<Object>asList("SK1", 10000.0, 500.0, 100.0, 100, 60, 6000.0, 4000.0, "01/02/2024", ACTIVE),
                Arrays.<Object>asList(a.getPartyId(), a.getPrincipalAmount(), a.getDocCharge(), a.getDailyInstallment(),
                        a.getTotalDays(), a.getCompletedDays(), a.getTotalCollected(), a.getBalanceDue(),
                        a.getStartDate(), a.getStatus()));
        assertEquals(CLOSED, accountNo(back, "FIN-2").getStatus());
        assertEquals(1, repo.getPartyCount());

        // Newest first, as the in-memory history keeps it; the stored times lost their prefixes.
        List<CollectionRecord> history = repo.getAllCollectionHistory();
        // The receipts were written as 1003, 1001, 1002, so this order is not insertion order. It
        // puts both of today's receipts before yesterday's.
        assertEquals(Arrays.asList("REC-1003", "REC-1002", "REC-1001"), receipts(history));
        List<String> times = new ArrayList<>();
        for (CollectionRecord r : history) times.add(r.getTime());
        assertEquals(Arrays.asList("10:30 AM", "09:00 AM", "09:15 AM"), times);
        // Index 2 is REC-1001, the one written as synced and dated yesterday.
        CollectionRecord r = history.get(2);
        // The summary comes from the record helper, which formats 70 with no decimals, giving
        // "FIN-1 (₹70)".
        assertEquals(Arrays.<Object>asList("SK1", "முருகன்", "மதுரை", 70.0, TestSupport.day(-1), "FIN-1 (₹70)", true),
                Arrays.<Object>asList(r.getPartyId(), r.getPartyName(), r.getArea(), r.getAmount(), r.getDate(),
                        r.getAllocationSummary(), r.isSynced()));
    }

    @Test
    public void activeCountAndOutstandingTakeActiveStatusOrBalanceDue() throws Exception {
        // An empty database must give 0 and 0.0, not fail.
        assertEquals(0, repo.getActiveAccountsCount());
        assertEquals(0.0, repo.getTotalOutstandingBalance(), 0.001);
        repo.insertParty(party("SK1", "முருகன்", "மதுரை"));
        repo.insertFinanceAccount(account("FIN-1", "SK1", 10000, 500, ACTIVE, "01/02/2024"));
        repo.insertFinanceAccount(account("FIN-2", "SK1", 10000, 250, CLOSED, "01/02/2024"));
        repo.insertFinanceAccount(account("FIN-3", "SK1", 10000, 0, CLOSED, "01/02/2024"));
        repo.insertFinanceAccount(account("FIN-4", "SK1", 10000, 0, ACTIVE, "01/02/2024"));
        TestSupport.drainDb();
        // FIN-1 (active, 500 due), FIN-2 (closed, 250 due) and FIN-4 (active, 0 due) are counted,
        // and only FIN-3 (closed, 0 due) is not. The total is 500 + 250 = 750.
        assertEquals(3, repo.getActiveAccountsCount());
        assertEquals(750.0, repo.getTotalOutstandingBalance(), 0.001);
    }

    @Test
    public void todayTotalCountsOnlyTodaysDate() throws Exception {
        assertEquals(0.0, repo.getTodayCollectedTotal(), 0.001);
        // Dates come from TestSupport.day, so the test works on any day it is run.
        repo.insertCollectionRecord(record("REC-1001", "SK1", 100, "09:00 AM", TestSupport.day(0), false));
        repo.insertCollectionRecord(record("REC-1002", "SK2", 50, "10:00 AM", TestSupport.day(0), false));
        repo.insertCollectionRecord(record("REC-1003", "SK1", 70, "09:00 AM", TestSupport.day(-1), false));
        TestSupport.drainDb();
        // Both records from today count, 100 + 50, including SK2's, which has no party row.
        // Yesterday's 70 is left out.
        assertEquals(150.0, repo.getTodayCollectedTotal(), 0.001);
    }

    @Test
    public void unsyncedCountFallsToZeroWhenAllMarkedSynced() throws Exception {
        repo.insertCollectionRecord(record("REC-1001", "SK1", 100, "09:00 AM", TestSupport.day(0), false));
        repo.insertCollectionRecord(record("REC-1002", "SK1", 100, "09:00 AM", TestSupport.day(-1), false));
        repo.insertCollectionRecord(record("REC-1003", "SK1", 100, "09:00 AM", TestSupport.day(-1), true));
        TestSupport.drainDb();
        // Two of the three receipts were written unsynced.
        assertEquals(2, repo.getUnsyncedRecordsCount());
        repo.markAllCollectionRecordsSynced();
        TestSupport.drainDb();
        assertEquals(0, repo.getUnsyncedRecordsCount());
        // Every row, not only the unsynced ones, reads back as synced.
        for (CollectionRecord r : repo.getAllCollectionHistory()) assertTrue(r.isSynced());
    }

    @Test
    public void renamingAPartyRewritesOnlyItsRecords() throws Exception {
        repo.insertParty(party("SK1", "முருகன்", "மதுரை"));
        repo.insertParty(party("SK2", "செல்வி", "தேனி"));
        repo.insertCollectionRecord(record("REC-1001", "SK1", 100, "09:00 AM", TestSupport.day(0), false));
        repo.insertCollectionRecord(record("REC-1002", "SK2", 100, "09:00 AM", TestSupport.day(0), false));
        TestSupport.drainDb();
        // Edits the model returned by getPartyById and writes it back, the way an edit screen
        // would.
        Party renamed = repo.getPartyById("SK1");
        renamed.setName("முருகன் ராஜ்");
        renamed.setArea("சிவகாசி");
        repo.updateParty(renamed);
        TestSupport.drainDb();

        assertEquals("முருகன் ராஜ்", repo.getPartyById("SK1").getName());
        for (CollectionRecord r : repo.getAllCollectionHistory()) {
            boolean mine = r.getPartyId().equals("SK1");
            // The record helper always stores the name "முருகன்" and the area "மதுரை", whatever
            // the party. So SK2's receipt still showing them proves it was not rewritten.
            assertEquals(mine ? "முருகன் ராஜ்" : "முருகன்", r.getPartyName());
            assertEquals(mine ? "சிவகாசி" : "மதுரை", r.getArea());
        }
    }

    @Test
    public void deletingAPartyRemovesItsAccountsAndRecordsOnly() throws Exception {
        // Both parties get an account numbered FIN-1, which the (partyId, accountNumber) key
        // allows. Deleting SK1 must leave SK2's FIN-1 alone.
        for (String id : new String[]{"SK1", "SK2"}) {
            Party p = party(id, "பெயர் " + id, "மதுரை");
            p.addAccount(account("FIN-1", id, 10000, 1000, ACTIVE, "01/02/2024"));
            repo.insertParty(p);
            repo.insertCollectionRecord(record("REC-" + id, id, 100, "09:00 AM", TestSupport.day(0), false));
        }
        TestSupport.drainDb();
        repo.deleteParty("SK1");
        TestSupport.drainDb();

        List<Party> parties = repo.getAllPartiesWithAccounts();
        assertEquals(1, parties.size());
        assertEquals("SK2", parties.get(0).getId());
        assertEquals(1, parties.get(0).getAccounts().size());
        // Only SK2's account, with 1000 due, is left to count.
        assertEquals(1, repo.getActiveAccountsCount());
        assertEquals(Arrays.asList("REC-SK2"), receipts(repo.getAllCollectionHistory()));
    }

    @Test
    public void backupRestoresIntoAnEmptyDatabaseAndABadOneWritesNothing() throws Exception {
        Party p = party("SK1", "முருகன்", "மதுரை");
        p.addAccount(account("FIN-1", "SK1", 10000, 4000, ACTIVE, "01/02/2024"));
        repo.insertParty(p);
        repo.insertParty(party("SK2", "செல்வி", "தேனி"));
        repo.insertFinanceAccount(account("FIN-1", "SK2", 5000, 0, CLOSED, "05/01/2024"));
        repo.insertCollectionRecord(record("REC-1001", "SK1", 70, "09:15 AM", TestSupport.day(-1), true));
        repo.insertCollectionRecord(record("REC-1002", "SK1", 100, "10:30 AM", TestSupport.day(0), false));
        TestSupport.drainDb();
        // Export runs off the test thread because Room refuses the main thread.
        JSONObject backup = off(repo::exportAllDataAsJsonObject);
        // There are two parties, two accounts (FIN-1 under each party) and two receipts.
        assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(backup.getInt("partiesCount"),
                backup.getInt("accountsCount"), backup.getInt("recordsCount")));

        // A new phone: the database file is gone.
        TestSupport.resetApp();
        // The file is deleted only after resetApp has drained and closed it, so the next
        // getInstance starts from empty tables.
        TestSupport.app().deleteDatabase("vasool_db");
        repo = VasoolRepository.getInstance(TestSupport.app());

        // Each bad variant is a parsed copy, so the appended junk never reaches the backup that is
        // restored later.
        JSONObject badRecord = new JSONObject(backup.toString());
        badRecord.getJSONArray("records").put("not an object");
        JSONObject badParty = new JSONObject(backup.toString());
        badParty.getJSONArray("parties").put(7);
        for (JSONObject bad : new JSONObject[]{badRecord, badParty}) {
            // A string among the records, or a number among the parties, must fail the whole
            // restore. The checks after it show that no party, account or receipt was written.
            VasoolRepository.RestoreResult failed = off(() -> repo.restoreAllDataFromJsonObject(bad));
            assertFalse(failed.success);
            assertEquals(0, repo.getPartyCount());
            assertEquals(0, repo.getActiveAccountsCount());
            assertTrue(repo.getAllCollectionHistory().isEmpty());
        }

        // The nested copy of SK1/FIN-1 disagrees with the flat copy; the flat one is restored.
        JSONArray nested = null;
        JSONArray backupParties = backup.getJSONArray("parties");
        for (int i = 0; i < backupParties.length(); i++) {
            if ("SK1".equals(backupParties.getJSONObject(i).getString("id"))) {
                nested = backupParties.getJSONObject(i).getJSONArray("accounts");
            }
        }
        // Only SK1's first nested account is changed. nested stays null, and this line throws, if
        // the backup has no party SK1.
        nested.getJSONObject(0).put("balanceDue", 1.0);
        VasoolRepository.RestoreResult ok = off(() -> repo.restoreAllDataFromJsonObject(backup));
        // The repository's message is passed so a failed restore shows why it failed.
        assertTrue(ok.message, ok.success);
        assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(ok.partiesCount, ok.accountsCount, ok.recordsCount));

        List<Party> parties = repo.getAllPartiesWithAccounts();
        // The expected order puts SK2 first, and the next line depends on it to pick SK1 by index.
        assertEquals(Arrays.asList("SK2", "SK1"), Arrays.asList(parties.get(0).getId(), parties.get(1).getId()));
        Party sk1 = parties.get(1);
        assertEquals(Arrays.asList("முருகன்", "9876500001", "மதுரை", "ராமு"),
                Arrays.asList(sk1.getName(), sk1.getPhone(), sk1.getArea(), sk1.getGuarantorName()));
        // 4000 is the value that was exported, not the 1.0 written into the nested copy.
        assertEquals(4000.0, accountNo(sk1, "FIN-1").getBalanceDue(), 0.001);
        assertEquals(CLOSED, accountNo(parties.get(0), "FIN-1").getStatus());
        List<CollectionRecord> history = repo.getAllCollectionHistory();
        assertEquals(Arrays.asList("REC-1002", "REC-1001"), receipts(history));
        assertEquals("10:30 AM", history.get(0).getTime());
        // REC-1002 was written unsynced, yet after the restore no receipt counts as unsynced.
        assertEquals(0, repo.getUnsyncedRecordsCount());
        // Only REC-1002, 100, is dated today. REC-1001 is yesterday's.
        assertEquals(100.0, repo.getTodayCollectedTotal(), 0.001);
        // The in-memory store the screens read was reloaded from the restored tables.
        assertEquals(2, SampleDataProvider.getInstance().getParties().size());
        assertEquals(2, SampleDataProvider.getInstance().getHistory().size());
    }

    private static Party party(String id, String name, String area) {
        // Phone, address, landmark and guarantor are the same for every party, which lets the
        // first test assert them literally.
        return new Party(id, name, "9876500001", area, "12, கோயில் தெரு", "சந்தை அருகில்", "ராமு", "9876500002");
    }

    /** A 100-day loan of principal/100 a day; balance and collected add up to the principal. */
    private static FinanceAccount account(String no, String partyId, double principal, double balance,
                                          String status, String start) {
        // Completed days are truncated by the int cast. A 10000 principal with 250 due gives
        // 9750/100 = 97.5, stored as 97.
        double daily = principal / 100;
        return new FinanceAccount(no, partyId, principal, principal / 20, daily, 100,
                (int) ((principal - balance) / daily), principal - balance, balance, start, status);
    }

    private static CollectionRecord record(String receipt, String partyId, double amount, String time,
                                           String date, boolean synced) {
        // Name and area are fixed for every receipt, whichever party id is given.
        return new CollectionRecord(receipt, partyId, "முருகன்", "மதுரை", amount, time, date,
                String.format(Locale.getDefault(), "FIN-1 (₹%.0f)", amount), synced);
    }

    private static FinanceAccount accountNo(Party party, String no) {
        for (FinanceAccount a : party.getAccounts()) {
            if (no.equals(a.getAccountNumber())) return a;
        }
        // Fails the test and names the missing account, instead of returning null into the
        // assertions.
        throw new AssertionError("no account " + no + " for " + party.getId());
    }

    private static List<String> receipts(List<CollectionRecord> records) {
        List<String> out = new ArrayList<>();
        for (CollectionRecord r : records) out.add(r.getReceiptNo());
        return out;
    }

    /**
     * Runs a call on a background thread of its own: Room refuses the main thread, which is the
     * test thread here, and ReportsSyncActivity calls export and restore off the main thread.
     */
    private static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Waits at most 30 seconds. An exception thrown by the call comes back wrapped in an
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }
}
