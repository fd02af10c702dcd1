/*
 * Maps one row of the collection_records table, one per receipt, to a Room entity. Room builds it
 * through the constructor, whose parameter names match the fields, and reads it back through the
 * getters. The fields are private and there are no setters, so an instance does not change once it
 * is built.
 */
package co.in.valdero.b2ovasoolsheet.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Stored row of one receipt. partyName and area are copies of the party's values.
 */
@Entity(tableName = "collection_records")
public class CollectionRecordEntity {
    @PrimaryKey
    @NonNull
    private String receiptNo;
    private String partyId;
    private String partyName;
    private String area;
    private double amount;
    /**
     * Holds only the clock time, such as 10:30 AM. The repository tests show that display prefixes
     * passed in with the time are gone when the row is read back.
     */
    private String time;
    private String date;
    private String allocationSummary;
    /**
     * Stays false until the repository's mark-all-synced call. The repository's unsynced count is
     * the number of rows still false.
     */
    private boolean synced;

    public CollectionRecordEntity(@NonNull String receiptNo, String partyId, String partyName,
                                  String area, double amount, String time, String date,
                                  String allocationSummary, boolean synced) {
        this.receiptNo = receiptNo;
        this.partyId = partyId;
        this.partyName = partyName;
        this.area = area;
        this.amount = amount;
        this.time = time;
        this.date = date;
        this.allocationSummary = allocationSummary;
        this.synced = synced;
    }

    @NonNull
    public String getReceiptNo() { return receiptNo; }
    public String getPartyId() { return partyId; }
    public String getPartyName() { return partyName; }
    public String getArea() { return area; }
    public double getAmount() { return amount; }
    public String getTime() { return time; }
    public String getDate() { return date; }
    public String getAllocationSummary() { return allocationSummary; }
    public boolean isSynced() { return synced; }
}
