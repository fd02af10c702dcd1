/*
 * Describes a borrower with contact and guarantor details and a list of FinanceAccount objects.
 * Static helpers normalise party codes to an SK prefix and account ids to a FIN- prefix. The
 * totals walk the accounts and mostly count only those whose status equals the active string set
 * in the constructor. getPartyCode and getNumericId both derive from the id through those helpers.
 */
package co.in.valdero.b2ovasoolsheet.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Party implements Serializable {
    private String id;
    private String name;
    private String phone;
    private String area;
    private String address;
    private String landmark;
    private String guarantorName;
    private String guarantorPhone;
    private String status;
    /**
     * Always a CopyOnWriteArrayList after the constructor or setAccounts, so the totals loops
     * iterate over a snapshot and an addAccount during a loop does not throw
     * ConcurrentModificationException.
     */
    private List<FinanceAccount> accounts;
    /**
     * Fallback account id, used by getAccountNumber only when the account list is empty or its
     * first account has a null number.
     */
    private String accountNumber;

    public Party(String id, String name, String phone, String area, String address, String landmark) {
        this(id, name, phone, area, address, landmark, "", "", null);
    }

    public Party(String id, String name, String phone, String area, String address, String landmark, String guarantorName, String guarantorPhone) {
        this(id, name, phone, area, address, landmark, guarantorName, guarantorPhone, null);
    }

    public Party(String id, String name, String phone, String area, String address, String landmark, String guarantorName, String guarantorPhone, String accountNumber) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.area = area;
        this.address = address;
        this.landmark = landmark;
        this.guarantorName = guarantorName == null ? "" : guarantorName;
        this.guarantorPhone = guarantorPhone == null ? "" : guarantorPhone;
        this.status = "செயலில்";
        this.accounts = new CopyOnWriteArrayList<>();
        this.accountNumber = accountNumber;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getArea() { return area; }
    public String getAddress() { return address; }
    public String getLandmark() { return landmark; }
    public String getGuarantorName() { return guarantorName; }
    public String getGuarantorPhone() { return guarantorPhone; }
    public String getStatus() { return status; }
    public List<FinanceAccount> getAccounts() { return accounts; }

    public void addAccount(FinanceAccount account) {
        accounts.add(account);
    }

    /**
     * Counts only accounts whose status equals the active string, so a completed account adds
     * nothing to the daily due.
     */
    public double getTotalDailyDue() {
        double total = 0;
        for (FinanceAccount acc : accounts) {
            if ("செயலில்".equals(acc.getStatus())) {
                total += acc.getDailyInstallment();
            }
        }
        return total;
    }

    public double getTotalBalanceDue() {
        double total = 0;
        for (FinanceAccount acc : accounts) {
            if ("செயலில்".equals(acc.getStatus())) {
                total += acc.getBalanceDue();
            }
        }
        return total;
    }

    /**
     * Sums the collections of active accounts. Only when no account is active does it sum every
     * account, so a party with one active and one completed account reports just the active one's
     * collections.
     */
    public double getTotalCollected() {
        double total = 0;
        int actCount = 0;
        for (FinanceAccount acc : accounts) {
            if ("செயலில்".equals(acc.getStatus())) {
                total += acc.getTotalCollected();
                actCount++;
            }
        }
        if (actCount == 0) {
            for (FinanceAccount acc : accounts) {
                total += acc.getTotalCollected();
            }
        }
        return total;
    }

    public int getActiveAccountsCount() {
        int count = 0;
        for (FinanceAccount acc : accounts) {
            if ("செயலில்".equals(acc.getStatus())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Normalises a party id to an SK code: 'sk-007' keeps its digits as '007', giving SK007; 'P12'
     * or '0012' parse to SK12; null, blank or digit-free input gives SK1.
     */
    public static String formatPartyCode(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "SK1";
        }
        String value = raw.trim();
        if (value.toUpperCase().startsWith("SK")) {
            String digits = value.replaceAll("\\D+", "");
            return "SK" + (digits.isEmpty() ? "1" : digits);
        }
        String digits = value.replaceAll("\\D+", "");
        if (!digits.isEmpty()) {
            try {
                return "SK" + Integer.parseInt(digits);
            } catch (Exception ignored) {
                // Digits too long for an int, such as eleven nines, make parseInt throw, so the
                // raw digit string is kept after SK.
                return "SK" + digits;
            }
        }
        return "SK1";
    }

    /**
     * Strips every non-digit and parses the rest, so 'SK1-2' gives 12. Null input, digit-free
     * input or a value past the int range gives 0.
     */
    public static int extractPartyNumber(String raw) {
        if (raw == null) return 0;
        String digits = raw.replaceAll("\\D+", "");
        if (digits.isEmpty()) return 0;
        try {
            return Integer.parseInt(digits);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public int getNumericId() {
        return extractPartyNumber(id);
    }

    public String getPartyCode() {
        return formatPartyCode(id);
    }

    /**
     * Normalises to a FIN- id: 'fin-7' is upper-cased to FIN-7, and 'FIN 07' drops the separator
     * and keeps '07' as FIN-07. Other input such as 'A12' parses its digits to FIN-12, and blank
     * or digit-free input gives FIN-1.
     */
    public static String formatAccountId(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "FIN-1";
        }
        String value = raw.trim();
        if (value.toUpperCase().startsWith("FIN-")) {
            return value.toUpperCase();
        }
        if (value.toUpperCase().startsWith("FIN")) {
            // Removes only leading dashes, underscores and spaces after FIN; the rest keeps its
            // case and any non-digit characters.
            String rest = value.substring(3).replaceAll("^[-_\\s]+", "");
            return "FIN-" + (rest.isEmpty() ? "1" : rest);
        }
        String digits = value.replaceAll("\\D+", "");
        if (!digits.isEmpty()) {
            try {
                return "FIN-" + Integer.parseInt(digits);
            } catch (Exception ignored) {
                return "FIN-" + digits;
            }
        }
        return "FIN-1";
    }

    /**
     * The first account's number wins over the stored field, and both pass through
     * formatAccountId. With neither set, the result is an empty string.
     */
    public String getAccountNumber() {
        if (accounts != null && !accounts.isEmpty() && accounts.get(0).getAccountNumber() != null) {
            return formatAccountId(accounts.get(0).getAccountNumber());
        }
        if (accountNumber != null && !accountNumber.trim().isEmpty()) {
            return formatAccountId(accountNumber);
        }
        return "";
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setGuarantorName(String guarantorName) {
        this.guarantorName = guarantorName == null ? "" : guarantorName;
    }

    public void setGuarantorPhone(String guarantorPhone) {
        this.guarantorPhone = guarantorPhone == null ? "" : guarantorPhone;
    }

    /**
     * Copies the given list into a new CopyOnWriteArrayList, so later changes to the caller's list
     * do not reach this party; null gives an empty list.
     */
    public void setAccounts(List<FinanceAccount> accounts) {
        this.accounts = accounts != null ? new CopyOnWriteArrayList<>(accounts) : new CopyOnWriteArrayList<>();
    }
}
