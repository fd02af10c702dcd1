/*
 * Lists what callers can do with stored receipts: add one or many, remove by receipt or by party,
 * read all, total one day's amounts, copy a party's name and area into its receipts, track sync
 * state and strip old time prefixes.
 */
package co.in.valdero.b2ovasoolsheet.data.local.dao;

import co.in.valdero.b2ovasoolsheet.data.local.entity.CollectionRecordEntity;

import java.util.List;

/**
 * Collection record table operations, keyed by receipt number.
 */
public interface CollectionRecordDao {

    void insertRecord(CollectionRecordEntity record);

    void insertRecords(List<CollectionRecordEntity> records);

    void deleteByReceiptNo(String receiptNo);

    void deleteRecordsForParty(String partyId);

    List<CollectionRecordEntity> getAllRecords();

    double getCollectedTotalForDate(String date);

    void updatePartyInfoInRecords(String partyId, String partyName, String area);

    void markAllSynced();

    int getUnsyncedCount();

    void cleanLegacyTimeStrings();
}
