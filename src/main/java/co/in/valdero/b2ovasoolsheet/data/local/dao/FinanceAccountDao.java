/*
 * Declares the account reads and writes: inserts of one or many, update and delete of one, removal
 * by party, three lookups, a count and a balance total.
 */
package co.in.valdero.b2ovasoolsheet.data.local.dao;

import co.in.valdero.b2ovasoolsheet.data.local.entity.FinanceAccountEntity;

import java.util.List;

/**
 * Finance account table operations. Rows are keyed by the (partyId, accountNumber) pair.
 */
public interface FinanceAccountDao {

    void insertAccount(FinanceAccountEntity account);

    void insertAccounts(List<FinanceAccountEntity> accounts);

    void deleteAccount(FinanceAccountEntity account);

    void updateAccount(FinanceAccountEntity account);

    void deleteAccountsForParty(String partyId);

    List<FinanceAccountEntity> getAccountsForParty(String partyId);

    List<FinanceAccountEntity> getAllAccounts();

    FinanceAccountEntity getAccountByPartyAndNumber(String partyId, String accountNumber);

    /**
     * accountNumber is unique only together with partyId, so this lookup can match accounts of
     * several parties yet returns one entity.
     */
    FinanceAccountEntity getAccountByNumber(String accountNumber);

    int getActiveAccountsCount();

    double getTotalOutstandingBalance();
}
