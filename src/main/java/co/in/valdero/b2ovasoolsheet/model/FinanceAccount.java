/*
 * Tracks one finance account's running totals (amount collected, balance due, days covered and
 * status), starting from the values given to the constructor. applyCollection adds a payment,
 * turning its amount into whole installment days and marking the account completed once balance or
 * days run out. revertCollection takes a payment back the same way and can set the account active
 * again. getProgressPercentage reports days covered over total days as a clamped percentage.
 */
package co.in.valdero.b2ovasoolsheet.model;

import java.io.Serializable;

public class FinanceAccount implements Serializable {
    private String accountNumber;
    private String partyId;
    private double principalAmount;
    private double docCharge;
    private double dailyInstallment;
    private int totalDays;
    private int completedDays;
    private double totalCollected;
    private double balanceDue;
    private String startDate;
    private String status;

    public FinanceAccount(String accountNumber, String partyId, double principalAmount, double docCharge,
                          double dailyInstallment, int totalDays, int completedDays, double totalCollected,
                          double balanceDue, String startDate, String status) {
        this.accountNumber = accountNumber;
        this.partyId = partyId;
        this.principalAmount = principalAmount;
        this.docCharge = docCharge;
        this.dailyInstallment = dailyInstallment;
        this.totalDays = totalDays;
        this.completedDays = completedDays;
        this.totalCollected = totalCollected;
        this.balanceDue = balanceDue;
        this.startDate = startDate;
        this.status = status;
    }

    public String getAccountNumber() { return accountNumber; }
    public String getPartyId() { return partyId; }
    public double getPrincipalAmount() { return principalAmount; }
    public double getDocCharge() { return docCharge; }
    public double getDailyInstallment() { return dailyInstallment; }
    public int getTotalDays() { return totalDays; }
    public int getCompletedDays() { return completedDays; }
    public double getTotalCollected() { return totalCollected; }
    public double getBalanceDue() { return balanceDue; }
    public String getStartDate() { return startDate; }
    public String getStatus() { return status; }

    /**
     * Rounds completed over total days to the nearest percent and clamps to 0..100: 33 of 40 days
     * is 82.5, which rounds to 83, and 45 of 40 days gives 100. A non-positive totalDays yields 0
     * instead of dividing.
     */
    public int getProgressPercentage() {
        if (totalDays <= 0) return 0;
        int value = (int) Math.round((double) completedDays / totalDays * 100.0);
        return Math.min(100, Math.max(0, value));
    }

    /**
     * Adds the payment to collected and lowers balance without going below zero. Only whole
     * installment days are credited: with a daily installment of 100, a payment of 250 credits 2
     * days and a payment of 50 credits none.
     */
    public void applyCollection(double amount) {
        totalCollected += amount;
        balanceDue = Math.max(0, balanceDue - amount);
        // A zero or negative installment credits no days, which also avoids dividing by zero.
        int installmentDays = dailyInstallment > 0 ? (int) (amount / dailyInstallment) : 0;
        completedDays = Math.min(totalDays, completedDays + installmentDays);
        // Status only moves to completed here; a partial payment never resets it, so an account
        // that is already completed stays completed.
        if (balanceDue <= 0 || completedDays >= totalDays) {
            status = "முடிந்தது"; // Completed status
        }
    }

    /**
     * Removes the same whole-installment days that a payment adds. The balance is worked out again
     * as principalAmount less what stays collected, so a payment that took the balance past zero
     * gives back only what it cleared. Status returns to active only when both balance and days
     * are short of finished.
     */
    public void revertCollection(double amount) {
        totalCollected = Math.max(0, totalCollected - amount);
        balanceDue = Math.max(0, principalAmount - totalCollected);
        int installmentDays = dailyInstallment > 0 ? (int) (amount / dailyInstallment) : 0;
        completedDays = Math.max(0, completedDays - installmentDays);
        if (balanceDue > 0 && completedDays < totalDays) {
            status = "செயலில்"; // Active status
        }
    }
}
