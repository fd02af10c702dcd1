/*
 * Connects the app's model objects (Party, FinanceAccount, CollectionRecord) to the local database
 * and copies each model to and from its entity class field by field. Reads are submitted to the
 * shared database executor, and the calling thread blocks on the returned Future. Writes are
 * queued on the same executor and return before the data is stored. Deleting a party, or changing
 * its name or area, is carried by hand into its accounts and collection records. Backup export
 * builds one JSON object from all three tables; restore parses such an object completely, inserts
 * it, then pushes the reloaded data into SampleDataProvider.
 */
package co.in.valdero.b2ovasoolsheet.data.repository;

import android.content.Context;

import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.local.dao.CollectionRecordDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.FinanceAccountDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.PartyDao;
import co.in.valdero.b2ovasoolsheet.data.local.entity.CollectionRecordEntity;
import co.in.valdero.b2ovasoolsheet.data.local.entity.FinanceAccountEntity;
import co.in.valdero.b2ovasoolsheet.data.local.entity.PartyEntity;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton. Every database call goes through the executor returned by
 * AppDatabase.getDatabaseWriteExecutor(), except the two JSON backup methods, which also call the
 * DAOs directly.
 */
public class VasoolRepository {

    /**
     * Set once by getInstance and never cleared, so the first Context passed in decides which
     * database this repository uses for the rest of the process.
     */
    private static VasoolRepository instance;

    /**
     * Kept only to obtain the three DAOs below; no method here calls the database object itself
     * after construction.
     */
    private final AppDatabase db;
    private final PartyDao partyDao;
    private final FinanceAccountDao accountDao;
    private final CollectionRecordDao collectionDao;

    /**
     * Private so that getInstance is the only way to build a repository. The cleanup task is
     * queued here, so it is queued before any task this instance can submit.
     */
    private VasoolRepository(Context context) {
        db = AppDatabase.getInstance(context);
        partyDao = db.partyDao();
        accountDao = db.financeAccountDao();
        collectionDao = db.collectionRecordDao();

        // Clean legacy time strings in background
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            collectionDao.cleanLegacyTimeStrings();
        });
    }

    /**
     * Synchronized so two threads calling at the same time cannot each build a repository and
     * queue the legacy cleanup twice. Context arguments after the first call are ignored.
     */
    public static synchronized VasoolRepository getInstance(Context context) {
        if (instance == null) {
            instance = new VasoolRepository(context);
        }
        return instance;
    }

    // --- Party Queries ---

    public List<Party> getAllPartiesWithAccounts() {
        // Builds every party with its accounts inside one executor task, then waits for it with
        // future.get(), so the caller is blocked until all queries finish. Each party costs one
        // extra account query, so ten parties mean eleven DAO calls in total.
        Future<List<Party>> future = AppDatabase.getDatabaseWriteExecutor().submit(() -> {
            List<PartyEntity> partyEntities = partyDao.getAllParties();
            List<Party> parties = new ArrayList<>();
            for (PartyEntity pe : partyEntities) {
                // Party is built from eight entity fields. The entity's status is not passed in,
                // so any status the model reports comes from Party's own logic.
                Party party = new Party(
                        pe.getId(),
                        pe.getName(),
                        pe.getPhone(),
                        pe.getArea(),
                        pe.getAddress(),
                        pe.getLandmark(),
                        pe.getGuarantorName(),
                        pe.getGuarantorPhone()
                );
                // Accounts are attached in the order the DAO returns them; no sorting is applied
                // to them here.
                List<FinanceAccountEntity> accountEntities = accountDao.getAccountsForParty(pe.getId());
                for (FinanceAccountEntity ae : accountEntities) {
                    FinanceAccount account = new FinanceAccount(
                            ae.getAccountNumber(),
                            ae.getPartyId(),
                            ae.getPrincipalAmount(),
                            ae.getDocCharge(),
                            ae.getDailyInstallment(),
                            ae.getTotalDays(),
                            ae.getCompletedDays(),
                            ae.getTotalCollected(),
                            ae.getBalanceDue(),
                            ae.getStartDate(),
                            ae.getStatus()
                    );
                    party.addAccount(account);
                }
                parties.add(party);
            }
            // Sort by numericId descending
            Collections.sort(parties, (p1, p2) -> Integer.compare(p2.getNumericId(), p1.getNumericId()));
            // After the sort, a party whose numeric id is 12 comes before one whose numeric id is
            // 7. The mapping from id to number is Party's own.
            return parties;
        });
        try {
            // Interruption and any failure inside the task both end in the catch below, so callers
            // get an empty list and cannot tell it apart from a database that has no parties.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same party and account mapping as getAllPartiesWithAccounts, but for a single id.
     * It blocks the caller until the executor task finishes.
     */
    public Party getPartyById(String partyId) {
        Future<Party> future = AppDatabase.getDatabaseWriteExecutor().submit(() -> {
            PartyEntity pe = partyDao.getPartyById(partyId);
            // A missing row makes future.get() return null, which is the same value the catch
            // block returns on failure. Callers must therefore treat null as "not available" for
            // either reason.
            if (pe == null) return null;
            Party party = new Party(
                    pe.getId(),
                    pe.getName(),
                    pe.getPhone(),
                    pe.getArea(),
                    pe.getAddress(),
                    pe.getLandmark(),
                    pe.getGuarantorName(),
                    pe.getGuarantorPhone()
            );
            // The accounts are looked up by the entity's id rather than the partyId argument; both
            // are the same value once the row has been found.
            List<FinanceAccountEntity> accountEntities = accountDao.getAccountsForParty(pe.getId());
            for (FinanceAccountEntity ae : accountEntities) {
                FinanceAccount account = new FinanceAccount(
                        ae.getAccountNumber(),
                        ae.getPartyId(),
                        ae.getPrincipalAmount(),
                        ae.getDocCharge(),
                        ae.getDailyInstallment(),
                        ae.getTotalDays(),
                        ae.getCompletedDays(),
                        ae.getTotalCollected(),
                        ae.getBalanceDue(),
                        ae.getStartDate(),
                        ae.getStatus()
                );
                party.addAccount(account);
            }
            return party;
        });
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fire-and-forget: the method returns as soon as the task is queued, so a read issued right
     * after it may run before the insert has happened.
     */
    public void insertParty(Party party) {
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            PartyEntity pe = new PartyEntity(
                    party.getId(),
                    party.getName(),
                    party.getPhone(),
                    party.getArea(),
                    party.getAddress(),
                    party.getLandmark(),
                    party.getGuarantorName(),
                    party.getGuarantorPhone(),
                    party.getStatus()
            );
            // The party row is written before its accounts. If an account insert throws inside the
            // task, the party row is already stored and the remaining accounts are skipped.
            partyDao.insertParty(pe);
            // A null account list is allowed and simply stores the party with no accounts. An
            // empty list has the same result.
            if (party.getAccounts() != null) {
                for (FinanceAccount fa : party.getAccounts()) {
                    FinanceAccountEntity ae = new FinanceAccountEntity(
                            fa.getAccountNumber(),
                            fa.getPartyId(),
                            fa.getPrincipalAmount(),
                            fa.getDocCharge(),
                            fa.getDailyInstallment(),
                            fa.getTotalDays(),
                            fa.getCompletedDays(),
                            fa.getTotalCollected(),
                            fa.getBalanceDue(),
                            fa.getStartDate(),
                            fa.getStatus()
                    );
                    accountDao.insertAccount(ae);
                }
            }
        });
    }

    /**
     * Only the party row and the copied fields in its collection records change. Accounts are left
     * as they are, so account changes must go through updateFinanceAccount.
     */
    public void updateParty(Party party) {
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            PartyEntity pe = new PartyEntity(
                    party.getId(),
                    party.getName(),
                    party.getPhone(),
                    party.getArea(),
                    party.getAddress(),
                    party.getLandmark(),
                    party.getGuarantorName(),
                    party.getGuarantorPhone(),
                    party.getStatus()
            );
            // The record sync runs after the party update in the same task, so collection history
            // shows the new name and area once the task completes.
            partyDao.updateParty(pe);
            
            // Sync updated party name and area into past collection records of this party
            collectionDao.updatePartyInfoInRecords(party.getId(), party.getName(), party.getArea());
        });
    }

    /**
     * Removes the party, then its accounts, then its collection records. These are three separate
     * DAO calls in one queued task, and the method returns before any of them has run.
     */
    public void deleteParty(String partyId) {
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            partyDao.deletePartyById(partyId);
            accountDao.deleteAccountsForParty(partyId);
            collectionDao.deleteRecordsForParty(partyId);
        });
    }

    // --- Finance Account Queries ---

    public void insertFinanceAccount(FinanceAccount account) {
        // Queued write of a single account. Its partyId is stored exactly as given; this method
        // does not check it against an existing party.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            FinanceAccountEntity ae = new FinanceAccountEntity(
                    account.getAccountNumber(),
                    account.getPartyId(),
                    account.getPrincipalAmount(),
                    account.getDocCharge(),
                    account.getDailyInstallment(),
                    account.getTotalDays(),
                    account.getCompletedDays(),
                    account.getTotalCollected(),
                    account.getBalanceDue(),
                    account.getStartDate(),
                    account.getStatus()
            );
            accountDao.insertAccount(ae);
        });
    }

    public void updateFinanceAccount(FinanceAccount account) {
        // Queued update that rebuilds the whole entity from the model, so every column is
        // overwritten with the model's current values, not just the ones that changed.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            FinanceAccountEntity ae = new FinanceAccountEntity(
                    account.getAccountNumber(),
                    account.getPartyId(),
                    account.getPrincipalAmount(),
                    account.getDocCharge(),
                    account.getDailyInstallment(),
                    account.getTotalDays(),
                    account.getCompletedDays(),
                    account.getTotalCollected(),
                    account.getBalanceDue(),
                    account.getStartDate(),
                    account.getStatus()
            );
            accountDao.updateAccount(ae);
        });
    }

    // --- Collection Records Queries ---

    public void insertCollectionRecord(CollectionRecord record) {
        // Stores the record with its synced flag as given, so an unsynced record adds to
        // getUnsyncedRecordsCount until markAllCollectionRecordsSynced runs.
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            CollectionRecordEntity re = new CollectionRecordEntity(
                    record.getReceiptNo(),
                    record.getPartyId(),
                    record.getPartyName(),
                    record.getArea(),
                    record.getAmount(),
                    record.getTime(),
                    record.getDate(),
                    record.getAllocationSummary(),
                    record.isSynced()
            );
            collectionDao.insertRecord(re);
        });
    }

    /**
     * Queued delete by receipt number. The party's account totals are not touched, so any balance
     * changes tied to the receipt must be made separately.
     */
    public void deleteCollectionRecord(String receiptNo) {
        AppDatabase.getDatabaseWriteExecutor().execute(() -> {
            collectionDao.deleteByReceiptNo(receiptNo);
        });
    }

    /**
     * Blocking read of every collection record, in the order the DAO returns them. On interruption
     * or failure it returns an empty list.
     */
    public List<CollectionRecord> getAllCollectionHistory() {
        Future<List<CollectionRecord>> future = AppDatabase.getDatabaseWriteExecutor().submit(() -> {
            List<CollectionRecordEntity> entities = collectionDao.getAllRecords();
            List<CollectionRecord> records = new ArrayList<>();
            for (CollectionRecordEntity re : entities) {
                records.add(new CollectionRecord(
                        re.getReceiptNo(),
                        re.getPartyId(),
                        re.getPartyName(),
                        re.getArea(),
                        re.getAmount(),
                        re.getTime(),
                        re.getDate(),
                        re.getAllocationSummary(),
                        re.isSynced()
                ));
            }
            return records;
        });
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    // --- Stats & Sync Controls ---

    public int getPartyCount() {
        // The counting methods below follow one pattern: submit a single DAO call, block on it,
        // and return 0 or 0.0 if the wait is interrupted or the task fails.
        Future<Integer> future = AppDatabase.getDatabaseWriteExecutor().submit(partyDao::getPartyCount);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getActiveAccountsCount() {
        Future<Integer> future = AppDatabase.getDatabaseWriteExecutor().submit(accountDao::getActiveAccountsCount);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The Double from the Future is unboxed into the primitive return value.
     */
    public double getTotalOutstandingBalance() {
        Future<Double> future = AppDatabase.getDatabaseWriteExecutor().submit(accountDao::getTotalOutstandingBalance);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    public double getTodayCollectedTotal() {
        // The date is formatted on the calling thread with a zero-padded two-digit day and month
        // and a four-digit year. A record counts as today's only if its stored date text matches
        // this exact pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        // currentDate is computed before submitting, so the lambda captures one fixed string even
        // if the task runs after midnight.
        Future<Double> future = AppDatabase.getDatabaseWriteExecutor().submit(() -> {
            return collectionDao.getCollectedTotalForDate(currentDate);
        });
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Queued and not awaited, so getUnsyncedRecordsCount called straight afterwards may still
     * report the old count.
     */
    public void markAllCollectionRecordsSynced() {
        AppDatabase.getDatabaseWriteExecutor().execute(collectionDao::markAllSynced);
    }

    public int getUnsyncedRecordsCount() {
        Future<Integer> future = AppDatabase.getDatabaseWriteExecutor().submit(collectionDao::getUnsyncedCount);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // --- JSON Backup & Restore ---

    public JSONObject exportAllDataAsJsonObject() {
        // Unlike the other reads, these three DAO queries run directly on the thread that calls
        // this method rather than through the executor.
        JSONObject root = new JSONObject();
        try {
            // The version number and timestamp are written but never read by
            // restoreAllDataFromJsonObject.
            root.put("version", 1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            root.put("exportedAt", sdf.format(new Date()));

            // Parties
            List<PartyEntity> parties = partyDao.getAllParties();
            // Accounts
            List<FinanceAccountEntity> accounts = accountDao.getAllAccounts();
            // Collections
            List<CollectionRecordEntity> records = collectionDao.getAllRecords();

            // Group accounts by partyId for nesting
            java.util.Map<String, List<FinanceAccountEntity>> accountsMap = new HashMap<>();
            // Accounts with a null partyId are left out of this map, so they never appear nested
            // under a party, but they are still written in the flat accounts list below.
            if (accounts != null) {
                for (FinanceAccountEntity acc : accounts) {
                    if (acc != null && acc.getPartyId() != null) {
                        String pid = acc.getPartyId();
                        if (!accountsMap.containsKey(pid)) {
                            accountsMap.put(pid, new ArrayList<>());
                        }
                        accountsMap.get(pid).add(acc);
                    }
                }
            }

            // 1. Serialize parties with nested accounts
            JSONArray partiesArray = new JSONArray();
            if (parties != null) {
                for (PartyEntity pe : parties) {
                    // Android's org.json drops a key whose value is null, so a null field is
                    // written as a missing key. On restore, the optString default fills that key
                    // in.
                    JSONObject pObj = new JSONObject();
                    pObj.put("id", pe.getId());
                    pObj.put("name", pe.getName());
                    pObj.put("phone", pe.getPhone());
                    pObj.put("area", pe.getArea());
                    pObj.put("address", pe.getAddress());
                    pObj.put("landmark", pe.getLandmark());
                    pObj.put("guarantorName", pe.getGuarantorName());
                    pObj.put("guarantorPhone", pe.getGuarantorPhone());
                    pObj.put("status", pe.getStatus());

                    // Nested accounts inside party
                    JSONArray partyAccountsArray = new JSONArray();
                    // A party with no accounts still gets an empty "accounts" array, so restore
                    // always finds the key.
                    List<FinanceAccountEntity> pAccounts = accountsMap.get(pe.getId());
                    if (pAccounts != null) {
                        for (FinanceAccountEntity ae : pAccounts) {
                            JSONObject aObj = new JSONObject();
                            aObj.put("accountNumber", ae.getAccountNumber());
                            aObj.put("partyId", ae.getPartyId());
                            // put with a double throws JSONException for NaN or infinity. The
                            // catch at the end then returns the object built so far, without the
                            // later sections or counts.
                            aObj.put("principalAmount", ae.getPrincipalAmount());
                            aObj.put("docCharge", ae.getDocCharge());
                            aObj.put("dailyInstallment", ae.getDailyInstallment());
                            aObj.put("totalDays", ae.getTotalDays());
                            aObj.put("completedDays", ae.getCompletedDays());
                            aObj.put("totalCollected", ae.getTotalCollected());
                            aObj.put("balanceDue", ae.getBalanceDue());
                            aObj.put("startDate", ae.getStartDate());
                            aObj.put("status", ae.getStatus());
                            partyAccountsArray.put(aObj);
                        }
                    }
                    pObj.put("accounts", partyAccountsArray);
                    partiesArray.put(pObj);
                }
            }
            root.put("parties", partiesArray);

            // 2. Also serialize all accounts as a flat list
            JSONArray accountsArray = new JSONArray();
            if (accounts != null) {
                for (FinanceAccountEntity ae : accounts) {
                    JSONObject aObj = new JSONObject();
                    aObj.put("accountNumber", ae.getAccountNumber());
                    aObj.put("partyId", ae.getPartyId());
                    aObj.put("principalAmount", ae.getPrincipalAmount());
                    aObj.put("docCharge", ae.getDocCharge());
                    aObj.put("dailyInstallment", ae.getDailyInstallment());
                    aObj.put("totalDays", ae.getTotalDays());
                    aObj.put("completedDays", ae.getCompletedDays());
                    aObj.put("totalCollected", ae.getTotalCollected());
                    aObj.put("balanceDue", ae.getBalanceDue());
                    aObj.put("startDate", ae.getStartDate());
                    aObj.put("status", ae.getStatus());
                    accountsArray.put(aObj);
                }
            }
            root.put("accounts", accountsArray);

            // 3. Collections History
            JSONArray recordsArray = new JSONArray();
            if (records != null) {
                for (CollectionRecordEntity re : records) {
                    JSONObject rObj = new JSONObject();
                    rObj.put("receiptNo", re.getReceiptNo());
                    rObj.put("partyId", re.getPartyId());
                    rObj.put("partyName", re.getPartyName());
                    rObj.put("area", re.getArea());
                    rObj.put("amount", re.getAmount());
                    rObj.put("time", re.getTime());
                    rObj.put("date", re.getDate());
                    rObj.put("allocationSummary", re.getAllocationSummary());
                    // The synced flag is exported, but restore ignores it and marks every record
                    // as synced.
                    rObj.put("synced", re.isSynced());
                    recordsArray.put(rObj);
                }
            }
            root.put("records", recordsArray);

            // Summary counters
            int pCount = 0;
            if (parties != null) {
                pCount = parties.size();
            }
            int aCount = 0;
            if (accounts != null) {
                aCount = accounts.size();
            }
            int rCount = 0;
            if (records != null) {
                rCount = records.size();
            }
            root.put("partiesCount", pCount);
            root.put("accountsCount", aCount);
            root.put("recordsCount", rCount);

        } catch (Exception e) {
            // Any exception, including a DAO failure, is only logged. The caller still receives
            // root, which may hold only some sections and no counters.
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Plain holder for restore results. The three counts are the numbers of entities parsed from
     * the backup after duplicate accounts collapse, and message holds the text for the user.
     */
    public static class RestoreResult {
        public boolean success;
        public int partiesCount;
        public int accountsCount;
        public int recordsCount;
        public String message;

        public RestoreResult(boolean success, int pCount, int aCount, int rCount, String message) {
            this.success = success;
            this.partiesCount = pCount;
            this.accountsCount = aCount;
            this.recordsCount = rCount;
            this.message = message;
        }
    }

    public RestoreResult restoreAllDataFromJsonObject(JSONObject root) {
        // A null backup is reported as a failure with zero counts before any parsing or database
        // work.
        if (root == null) return new RestoreResult(false, 0, 0, 0, "காப்புநகல் தரவு காலியாக உள்ளது");

        try {
            // optJSONArray returns null when a key is missing or is not an array, so each of the
            // three sections is optional.
            JSONArray partiesArray = root.optJSONArray("parties");
            JSONArray accountsArray = root.optJSONArray("accounts");
            JSONArray recordsArray = root.optJSONArray("records");

            List<PartyEntity> parsedParties = new ArrayList<>();
            java.util.Map<String, FinanceAccountEntity> parsedAccounts = new HashMap<>();
            List<CollectionRecordEntity> parsedRecords = new ArrayList<>();

            // Parse parties and their nested accounts
            if (partiesArray != null) {
                for (int i = 0; i < partiesArray.length(); i++) {
                    // getJSONObject throws if an element is not an object. Because nothing is
                    // written until all parsing is done, a malformed entry aborts the restore with
                    // nothing inserted.
                    JSONObject pObj = partiesArray.getJSONObject(i);
                    // Missing text fields fall back to optString's default. A missing status gets
                    // the fixed status string given as the second argument.
                    String pId = pObj.optString("id");
                    PartyEntity pe = new PartyEntity(
                            pId,
                            pObj.optString("name"),
                            pObj.optString("phone"),
                            pObj.optString("area"),
                            pObj.optString("address"),
                            pObj.optString("landmark"),
                            pObj.optString("guarantorName"),
                            pObj.optString("guarantorPhone"),
                            pObj.optString("status", "செயலில்")
                    );
                    parsedParties.add(pe);

                    // nested accounts inside this party
                    JSONArray pAccountsArr = pObj.optJSONArray("accounts");
                    if (pAccountsArr != null) {
                        for (int j = 0; j < pAccountsArr.length(); j++) {
                            JSONObject aObj = pAccountsArr.getJSONObject(j);
                            String accNumber = aObj.optString("accountNumber");
                            // A nested account without its own partyId inherits the enclosing
                            // party's id.
                            String linkedPId = aObj.optString("partyId", pId);
                            FinanceAccountEntity ae = new FinanceAccountEntity(
                                    accNumber,
                                    linkedPId,
                                    aObj.optDouble("principalAmount", 0),
                                    aObj.optDouble("docCharge", 0),
                                    aObj.optDouble("dailyInstallment", 0),
                                    aObj.optInt("totalDays", 0),
                                    aObj.optInt("completedDays", 0),
                                    aObj.optDouble("totalCollected", 0),
                                    aObj.optDouble("balanceDue", 0),
                                    aObj.optString("startDate"),
                                    aObj.optString("status", "செயலில்")
                            );
                            // Keyed by party id and account number so duplicates collapse
                            parsedAccounts.put(pId + "_" + accNumber, ae);
                        }
                    }
                }
            }

            // Parse separate accounts array
            if (accountsArray != null) {
                for (int i = 0; i < accountsArray.length(); i++) {
                    JSONObject aObj = accountsArray.getJSONObject(i);
                    // Flat entries are keyed by their own partyId, so an account whose partyId is
                    // missing or different produces a separate key from the nested version and
                    // both are kept.
                    String linkedPId = aObj.optString("partyId");
                    String accNumber = aObj.optString("accountNumber");
                    FinanceAccountEntity ae = new FinanceAccountEntity(
                            accNumber,
                            linkedPId,
                            aObj.optDouble("principalAmount", 0),
                            aObj.optDouble("docCharge", 0),
                            aObj.optDouble("dailyInstallment", 0),
                            aObj.optInt("totalDays", 0),
                            aObj.optInt("completedDays", 0),
                            aObj.optDouble("totalCollected", 0),
                            aObj.optDouble("balanceDue", 0),
                            aObj.optString("startDate"),
                            aObj.optString("status", "செயலில்")
                    );
                    parsedAccounts.put(linkedPId + "_" + accNumber, ae);
                }
            }

            // Parse collections log
            if (recordsArray != null) {
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject rObj = recordsArray.getJSONObject(i);
                    // Numeric amounts missing from the JSON become 0. The record is stored with
                    // whatever time and date text the backup holds, which getTodayCollectedTotal
                    // matches against its own format.
                    CollectionRecordEntity re = new CollectionRecordEntity(
                            rObj.optString("receiptNo"),
                            rObj.optString("partyId"),
                            rObj.optString("partyName"),
                            rObj.optString("area"),
                            rObj.optDouble("amount", 0),
                            rObj.optString("time"),
                            rObj.optString("date"),
                            rObj.optString("allocationSummary"),
                            true // restored records are marked as synced
                    );
                    parsedRecords.add(re);
                }
            }

            // Map order is not insertion order, so accounts are inserted in no fixed sequence.
            // accountsList.size() is the deduplicated count reported to the caller.
            List<FinanceAccountEntity> accountsList = new ArrayList<>(parsedAccounts.values());

            // Write the parsed data to the tables
            if (!parsedParties.isEmpty()) {
                // Parties are inserted before accounts and accounts before records. Each batch is
                // skipped when empty rather than calling the DAO with an empty list.
                partyDao.insertParties(parsedParties);
            }
            if (!accountsList.isEmpty()) {
                accountDao.insertAccounts(accountsList);
            }
            if (!parsedRecords.isEmpty()) {
                collectionDao.insertRecords(parsedRecords);
            }

            // Refresh the in-memory data provider from the database
            List<Party> freshParties = getAllPartiesWithAccounts();
            List<CollectionRecord> freshRecords = getAllCollectionHistory();
            // Pushes both lists into the provider singleton so screens that read from it show the
            // restored data without reopening the database.
            SampleDataProvider.getInstance().syncFromDatabase(freshParties, freshRecords);
            
            // Success counts come from the parsed lists, not from the refreshed database, so they
            // can be lower than the totals now shown in the app.
            return new RestoreResult(
                    true,
                    parsedParties.size(),
                    accountsList.size(),
                    parsedRecords.size(),
                    "மீட்டெடுப்பு வெற்றிகரமாக முடிந்தது!"
            );

        } catch (Exception e) {
            e.printStackTrace();
            // Any parsing, insert or refresh error ends here. The message is the fixed failure
            // prefix followed by the exception's own message, which may be null.
            return new RestoreResult(false, 0, 0, 0, "மீட்டெடுப்பில் பிழை: " + e.getMessage());
        }
    }
}
