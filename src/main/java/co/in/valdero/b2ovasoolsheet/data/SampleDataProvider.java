/*
 * Holds the app's working set of parties, collection records and area names as one process-wide
 * singleton that screens read and change in memory. syncFromDatabase replaces the lists from
 * loaded rows and re-derives the id counters, so the generate methods continue past the highest
 * stored numbers. Records and new parties bump pendingSyncCount until performManualSync marks
 * every record synced. Almost every method locks on the instance; the lists are
 * CopyOnWriteArrayList, so callers iterating the returned live lists see a snapshot while writes
 * continue.
 */
package co.in.valdero.b2ovasoolsheet.data;

import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class SampleDataProvider {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static SampleDataProvider instance;

    private final List<Party> partyList;
    private final List<CollectionRecord> historyList;
    private final List<String> areaList;
    /**
     * Counters hold the next number to hand out, not the last one used; syncFromDatabase resets
     * the party and account counters from stored ids.
     */
    private int nextPartyIndex = 1;
    private int nextAccountIndex = 1;
    /**
     * Receipt numbering starts at 1001 and is only ever raised by syncFromDatabase, never lowered.
     */
    private int nextReceiptIndex = 1001;
    private int pendingSyncCount = 0;
    private String lastSyncTime = "இப்போதே";

    private SampleDataProvider() {
        partyList = new CopyOnWriteArrayList<>();
        historyList = new CopyOnWriteArrayList<>();
        areaList = new CopyOnWriteArrayList<>();
        // Index 0 is always this filter entry; rebuildAreaList restores it first.
        areaList.add("அனைத்து ஊர்கள்"); // "All areas" filter entry
        initSampleData();
    }

    public static synchronized SampleDataProvider getInstance() {
        if (instance == null) {
            instance = new SampleDataProvider();
        }
        return instance;
    }

    private synchronized void initSampleData() {
        // Starts empty; no sample data is loaded.
        partyList.clear();
        historyList.clear();
        pendingSyncCount = 0;
    }

    public synchronized void syncFromDatabase(List<Party> dbParties, List<CollectionRecord> dbHistory) {
        // Sync Parties
        if (dbParties != null) {
            // Highest numeric id first.
            Collections.sort(dbParties, (left, right) ->
                    Integer.compare(right.getNumericId(), left.getNumericId()));
            // When the caller passes back the list from getParties, clearing it first would empty
            // the source before addAll, so the copy is skipped.
            if (dbParties != partyList) {
                partyList.clear();
                partyList.addAll(dbParties);
            }
            rebuildAreaList();
            
            // Recalculate next indexes from the numeric parts of existing ids
            nextPartyIndex = 1;
            nextAccountIndex = 1;
            for (Party p : partyList) {
                String pid = p.getId();
                if (pid != null) {
                    try {
                        // Every non-digit is stripped, so "SK12" gives 12 and raises
                        // nextPartyIndex to 13; an id with too many digits for an int throws and
                        // is skipped.
                        String numPart = pid.replaceAll("\\D+", "");
                        if (!numPart.isEmpty()) {
                            int n = Integer.parseInt(numPart);
                            if (n >= nextPartyIndex) {
                                nextPartyIndex = n + 1;
                            }
                        }
                    } catch (Exception ignored) {}
                }
                if (p.getAccounts() != null) {
                    for (FinanceAccount acc : p.getAccounts()) {
                        String accNum = acc.getAccountNumber();
                        if (accNum != null) {
                            try {
                                String numPart = accNum.replaceAll("\\D+", "");
                                if (!numPart.isEmpty()) {
                                    int n = Integer.parseInt(numPart);
                                    if (n >= nextAccountIndex) {
                                        nextAccountIndex = n + 1;
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }

        // Sync History
        if (dbHistory != null) {
            if (dbHistory != historyList) {
                historyList.clear();
                historyList.addAll(dbHistory);
            }
            // The pending count is recomputed from the loaded records rather than adjusted, so it
            // matches exactly the records whose synced flag is false.
            int unsynced = 0;
            for (CollectionRecord r : dbHistory) {
                if (!r.isSynced()) unsynced++;
                String rno = r.getReceiptNo();
                // "REC-1050" parses 1050 and moves nextReceiptIndex to 1051; anything after "REC-"
                // that is not an int is ignored.
                if (rno != null && rno.startsWith("REC-")) {
                    try {
                        int n = Integer.parseInt(rno.substring(4));
                        if (n >= nextReceiptIndex) {
                            nextReceiptIndex = n + 1;
                        }
                    } catch (Exception ignored) {}
                }
            }
            pendingSyncCount = unsynced;
        }
    }

    /**
     * Areas are trimmed and deduplicated by exact, case-sensitive text, in party-list order.
     */
    public synchronized void rebuildAreaList() {
        areaList.clear();
        areaList.add("அனைத்து ஊர்கள்");
        for (Party p : partyList) {
            if (p.getArea() != null && !p.getArea().trim().isEmpty()) {
                String area = p.getArea().trim();
                if (!areaList.contains(area)) {
                    areaList.add(area);
                }
            }
        }
    }

    public synchronized List<Party> getParties() {
        // Returns the internal list itself, so changes made through it bypass the pending-sync
        // counter.
        return partyList;
    }

    public synchronized List<Party> getAllParties() {
        return getParties();
    }

    public synchronized List<String> getAreas() {
        return areaList;
    }

    public synchronized void addArea(String areaName) {
        if (areaName != null && !areaName.trim().isEmpty() && !areaList.contains(areaName.trim())) {
            areaList.add(areaName.trim());
        }
    }

    public synchronized List<CollectionRecord> getHistory() {
        return historyList;
    }

    public synchronized Party getPartyById(String id) {
        if (id == null) return null;
        for (Party p : partyList) {
            // Ids match case-insensitively here, while updateParty and deleteParty compare them
            // exactly.
            if (id.equalsIgnoreCase(p.getId())) {
                return p;
            }
        }
        return null;
    }

    public synchronized void addParty(Party newParty) {
        // Insert at beginning
        partyList.add(0, newParty);
        if (newParty.getArea() != null && !newParty.getArea().trim().isEmpty()) {
            addArea(newParty.getArea().trim());
        }
        pendingSyncCount++;
    }

    public synchronized void updateParty(Party updatedParty) {
        if (updatedParty == null) return;
        // Update in memory
        for (int i = 0; i < partyList.size(); i++) {
            if (partyList.get(i).getId().equals(updatedParty.getId())) {
                partyList.set(i, updatedParty);
                break;
            }
        }
        // Also update party name/area on history records
        for (CollectionRecord rec : historyList) {
            if (rec.getPartyId() != null && rec.getPartyId().equals(updatedParty.getId())) {
                rec.setPartyName(updatedParty.getName());
                rec.setArea(updatedParty.getArea());
            }
        }
        rebuildAreaList();
    }

    public synchronized boolean deleteParty(String id) {
        if (id == null) return false;
        boolean removed = false;
        for (int i = 0; i < partyList.size(); i++) {
            if (id.equals(partyList.get(i).getId())) {
                partyList.remove(i);
                removed = true;
                break;
            }
        }
        // Cascade remove history associated with this party
        for (int h = historyList.size() - 1; h >= 0; h--) {
            if (id.equals(historyList.get(h).getPartyId())) {
                historyList.remove(h);
            }
        }
        rebuildAreaList();
        return removed;
    }

    public synchronized String generateNextPartyId() {
        // Post-increment: returns the current counter, e.g. "SK7", and leaves 8 for the next call.
        return String.format(Locale.getDefault(), "SK%d", nextPartyIndex++);
    }

    public synchronized String generateNextAccountNumberForParty(Party party) {
        if (party == null || party.getAccounts() == null || party.getAccounts().isEmpty()) {
            return "FIN-1";
        }
        // Numbering is per party: accounts "FIN-2" and "FIN-5" give "FIN-6", independent of
        // nextAccountIndex.
        int max = 0;
        for (FinanceAccount account : party.getAccounts()) {
            String accountNumber = account.getAccountNumber();
            if (accountNumber == null) continue;
            try {
                String numPart = accountNumber.replaceAll("\\D+", "");
                if (!numPart.isEmpty()) {
                    int value = Integer.parseInt(numPart);
                    if (value > max) max = value;
                }
            } catch (Exception ignored) {
            }
        }
        return String.format(Locale.getDefault(), "FIN-%d", max + 1);
    }

    public synchronized String generateNextAccountNumber() {
        return String.format(Locale.getDefault(), "FIN-%d", nextAccountIndex++);
    }

    public synchronized String generateNextReceiptNumber() {
        return String.format("REC-%d", nextReceiptIndex++);
    }

    public synchronized void recordCollection(CollectionRecord record) {
        historyList.add(0, record); // Newest entries appear first
        pendingSyncCount++;
    }

    public boolean deleteCollectionRecord(String receiptNo) {
        synchronized (this) {
            if (receiptNo == null) return false;
            for (int i = 0; i < historyList.size(); i++) {
                if (receiptNo.equals(historyList.get(i).getReceiptNo())) {
                    // Only an unsynced record was counted as pending, so only its removal lowers
                    // the count.
                    if (!historyList.get(i).isSynced()) pendingSyncCount--;
                    historyList.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Dates are compared as exact strings. A null account number or a missing allocation summary
     * counts as a match; otherwise an entry of the summary must name the account number.
     */
    public boolean hasCollectionForAccountOnDate(String partyId, String accountNumber, String date) {
        synchronized (this) {
            if (partyId == null || date == null) return false;
            for (CollectionRecord r : historyList) {
                if (partyId.equals(r.getPartyId()) && date.equals(r.getDate())) {
                    // A record whose summary lists several accounts counts as a match if any one
                    // of them is this account.
                    if (accountNumber == null || r.getAllocationSummary() == null || summaryNamesAccount(r.getAllocationSummary(), accountNumber)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public synchronized double getCollectionAmountForAccountOnDate(String partyId, String accountNumber, String date) {
        if (partyId == null || date == null) return 0.0;
        double total = 0.0;
        for (CollectionRecord r : historyList) {
            if (partyId.equals(r.getPartyId()) && date.equals(r.getDate())) {
                if (accountNumber == null || r.getAllocationSummary() == null || summaryNamesAccount(r.getAllocationSummary(), accountNumber)) {
                    // The full record amount is added, even when its summary spreads it over
                    // several accounts.
                    total += r.getAmount();
                }
            }
        }
        return total;
    }

    /**
     * True when an entry of the comma-separated summary is the account number, alone or followed
     * by a space, ':' or '(', so "FIN-1" does not match "FIN-10 (₹500)".
     */
    public static boolean summaryNamesAccount(String summary, String accountNumber) {
        // Example: summary "FIN-2 (₹300), FIN-10 (₹500)" with "FIN-10" matches through the
        // optional prefix ending at the comma; matches() needs the whole string, and (?s) lets the
        // summary span lines.
        return summary.matches("(?s)(.*,)?\\s*" + Pattern.quote(accountNumber) + "([\\s:(,].*)?");
    }

    public boolean hasCollectionForPartyOnDate(String partyId, String date) {
        synchronized (this) {
            if (partyId == null || date == null) return false;
            for (CollectionRecord r : historyList) {
                if (partyId.equals(r.getPartyId()) && date.equals(r.getDate())) {
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized int getPendingSyncCount() {
        return pendingSyncCount;
    }

    public synchronized String getLastSyncTime() {
        return lastSyncTime;
    }

    public synchronized void performManualSync() {
        for (CollectionRecord r : historyList) {
            // Only collection records carry a synced flag; parties added since the last sync are
            // covered just by the counter reset below.
            r.setSynced(true);
        }
        pendingSyncCount = 0;
        lastSyncTime = "இப்போதே";
    }

    // Summary figures
    public synchronized int getActiveAccountsCount() {
        int count = 0;
        for (Party p : partyList) {
            if (p.getAccounts() == null) continue;
            for (FinanceAccount a : p.getAccounts()) {
                // Status is compared case-insensitively to the fixed status text; an account with
                // a positive balance counts even without it, and each account counts at most once.
                if ("செயலில்".equalsIgnoreCase(a.getStatus()) || a.getBalanceDue() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public synchronized double getTotalOutstandingBalance() {
        double total = 0.0;
        for (Party p : partyList) {
            if (p.getAccounts() == null) continue;
            for (FinanceAccount a : p.getAccounts()) {
                total += a.getBalanceDue();
            }
        }
        return total;
    }

    public synchronized double getTodayCollectedTotal() {
        // Record dates must be stored as dd/MM/yyyy text to count; surrounding spaces are trimmed
        // before comparing.
        String todayStr = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        double total = 0.0;
        for (CollectionRecord c : historyList) {
            if (c.getDate() != null && c.getDate().trim().equals(todayStr)) {
                total += c.getAmount();
            }
        }
        return total;
    }
}
