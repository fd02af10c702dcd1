/*
 * Read-only row for a party's account, built once from party and account figures. The constructor
 * turns a null name, phone, area or account number into an empty string, a null status into the
 * active status string, and a non-positive totalDays into 100. It then derives remaining days from
 * that total. No setters exist, so every value, remainingDays included, stays as computed at
 * construction.
 */
package co.in.valdero.b2ovasoolsheet.model;

import java.io.Serializable;

public class OutstandingPartyItem implements Serializable {
    private String partyId;
    private String partyName;
    private String phone;
    private String area;
    private String accountNumber;
    private double principalAmount;
    private double dailyInstallment;
    private int completedDays;
    private int totalDays;
    private int remainingDays;
    private double balanceDue;
    private String status;

    public OutstandingPartyItem(String partyId, String partyName, String phone, String area, String accountNumber,
                                double principalAmount, double dailyInstallment, int completedDays, int totalDays,
                                double balanceDue, String status) {
        this.partyId = partyId;
        this.partyName = partyName == null ? "" : partyName;
        this.phone = phone == null ? "" : phone;
        this.area = area == null ? "" : area;
        this.accountNumber = accountNumber == null ? "" : accountNumber;
        this.principalAmount = principalAmount;
        this.dailyInstallment = dailyInstallment;
        this.completedDays = completedDays;
        // With totalDays 0 and completedDays 30, the total becomes 100 and remainingDays becomes
        // 70; remainingDays is clamped at 0 when completed days exceed the total.
        this.totalDays = totalDays > 0 ? totalDays : 100;
        this.remainingDays = Math.max(0, this.totalDays - completedDays);
        this.balanceDue = balanceDue;
        this.status = status == null ? "செயலில்" : status;
    }

    public String getPartyId() { return partyId; }
    public String getPartyName() { return partyName; }
    public String getPhone() { return phone; }
    public String getArea() { return area; }
    public String getAccountNumber() { return accountNumber; }
    public double getPrincipalAmount() { return principalAmount; }
    public double getDailyInstallment() { return dailyInstallment; }
    public int getCompletedDays() { return completedDays; }
    public int getTotalDays() { return totalDays; }
    public int getRemainingDays() { return remainingDays; }
    public double getBalanceDue() { return balanceDue; }
    public String getStatus() { return status; }

    /**
     * Same rounding and 0..100 clamp as FinanceAccount, applied to the stored total after its
     * default.
     */
    public int getProgressPercentage() {
        if (totalDays <= 0) return 0;
        int value = (int) Math.round((double) completedDays / totalDays * 100.0);
        return Math.min(100, Math.max(0, value));
    }
}
