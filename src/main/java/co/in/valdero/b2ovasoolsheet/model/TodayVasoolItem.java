/*
 * Holds one row of a day's collection: receipt, party and contact data, time and date, the amount
 * collected, and one account's number, installment, paid days, total days and balance. A null
 * phone, area, time, date or account number becomes an empty string, while receipt number, party
 * id and party name are stored as given. The count of accounts the row stands for comes from the
 * longer constructor or setAccountsCount.
 */
package co.in.valdero.b2ovasoolsheet.model;

import java.io.Serializable;

public class TodayVasoolItem implements Serializable {
    private String receiptNo;
    private String partyId;
    private String partyName;
    private String phone;
    private String area;
    private String time;
    private String date;
    private double collectedAmount;
    /**
     * Defaults to 1 and is replaced only by the longer constructor or setAccountsCount.
     */
    private int accountsCount = 1;

    // Account-specific attributes:
    private String accountNumber;
    private double emiAmount;
    private int paidDays;
    private int totalDays;
    private double balanceDue;

    public TodayVasoolItem(String receiptNo, String partyId, String partyName, String phone, String area, String time, String date, double collectedAmount,
                           String accountNumber, double emiAmount, int paidDays, int totalDays, double balanceDue) {
        this.receiptNo = receiptNo;
        this.partyId = partyId;
        this.partyName = partyName;
        this.phone = phone == null ? "" : phone;
        this.area = area == null ? "" : area;
        this.time = time == null ? "" : time;
        this.date = date == null ? "" : date;
        this.collectedAmount = collectedAmount;
        this.accountNumber = accountNumber == null ? "" : accountNumber;
        this.emiAmount = emiAmount;
        this.paidDays = paidDays;
        // A non-positive total becomes 100, so the progress figure always has a positive divisor.
        this.totalDays = totalDays > 0 ? totalDays : 100;
        this.balanceDue = balanceDue;
    }

    public String getReceiptNo() { return receiptNo; }
    public String getPartyId() { return partyId; }
    public String getPartyName() { return partyName; }
    public String getPhone() { return phone; }
    public String getArea() { return area; }
    public String getTime() { return time; }
    public String getDate() { return date; }
    public double getCollectedAmount() { return collectedAmount; }

    public String getAccountNumber() { return accountNumber; }
    public double getEmiAmount() { return emiAmount; }
    public int getPaidDays() { return paidDays; }
    public int getTotalDays() { return totalDays; }
    public double getBalanceDue() { return balanceDue; }

    /**
     * For example, 25 paid days of the default 100 gives 25; paid days past the total are clamped
     * to 100.
     */
    public int getProgressPercentage() {
        if (totalDays <= 0) return 0;
        int value = (int) Math.round((double) paidDays / totalDays * 100.0);
        return Math.min(100, Math.max(0, value));
    }

    public TodayVasoolItem(String receiptNo, String partyId, String partyName, String phone, String area, String time, String date, double collectedAmount,
                           String accountNumber, double emiAmount, int paidDays, int totalDays, double balanceDue, int accountsCount) {
        // Runs all the defaulting in the shorter constructor first, then overwrites the count as
        // given, even if it is zero or negative.
        this(receiptNo, partyId, partyName, phone, area, time, date, collectedAmount, accountNumber, emiAmount, paidDays, totalDays, balanceDue);
        this.accountsCount = accountsCount;
    }

    /**
     * A stored zero or negative count reads back as 1.
     */
    public int getAccountsCount() {
        return accountsCount > 0 ? accountsCount : 1;
    }

    public void setAccountsCount(int accountsCount) {
        this.accountsCount = accountsCount;
    }
}
