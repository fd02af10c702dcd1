/*
 * Maps one row of finance_accounts to a Room entity that is built through its constructor and read
 * through getters, with no setters. The key is the pair, so the same account number may appear
 * under two parties, as FIN-1 does under SK1 and SK2 in the repository tests. Only one row can
 * exist for each pair.
 */
package co.in.valdero.b2ovasoolsheet.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Stored row of a finance account, keyed by the (partyId, accountNumber) pair.
 */
@Entity(tableName = "finance_accounts", primaryKeys = {"partyId", "accountNumber"})
public class FinanceAccountEntity {
    // Both key columns are @NonNull because Room rejects nullable primary-key columns.
    @NonNull
    private String accountNumber;
    @NonNull
    private String partyId;
    // The amounts are stored as given, with nothing here tying them together. In the repository
    // tests, a 10000 principal with 4000 due has a 500 doc charge and 100 a day over 100 days,
    // with 60 days done and 6000 collected.
    private double principalAmount;
    private double docCharge;
    private double dailyInstallment;
    private int totalDays;
    private int completedDays;
    private double totalCollected;
    private double balanceDue;
    private String startDate;
    private String status;

    public FinanceAccountEntity(@NonNull String accountNumber, @NonNull String partyId,
                                double principalAmount, double docCharge, double dailyInstallment,
                                int totalDays, int completedDays, double totalCollected,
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

    @NonNull
    public String getAccountNumber() { return accountNumber; }
    @NonNull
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
}
