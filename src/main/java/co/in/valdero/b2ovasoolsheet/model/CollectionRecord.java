/*
 * Holds one recorded collection: receipt number, party id and name, area, amount, time and date
 * strings, an allocation summary and a synced flag, all taken from the single constructor. After
 * construction only party name, area and the synced flag can change; every other field is
 * read-only.
 */
package co.in.valdero.b2ovasoolsheet.model;

import java.io.Serializable;

/**
 * Every field is a String, double or boolean, so default Java serialization covers the whole
 * object.
 */
public class CollectionRecord implements Serializable {
    private String receiptNo;
    private String partyId;
    private String partyName;
    private String area;
    private double amount;
    private String time;
    private String date;
    private String allocationSummary;
    private boolean synced;

    public CollectionRecord(String receiptNo, String partyId, String partyName, String area,
                            double amount, String time, String date, String allocationSummary, boolean synced) {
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

    public String getReceiptNo() { return receiptNo; }
    public String getPartyId() { return partyId; }
    public String getPartyName() { return partyName; }
    public void setPartyName(String partyName) { this.partyName = partyName; }
    public String getArea() { return area; }
    public void setArea(String area) { this.area = area; }
    public double getAmount() { return amount; }
    public String getTime() { return time; }
    public String getDate() { return date; }
    public String getAllocationSummary() { return allocationSummary; }
    public boolean isSynced() { return synced; }

    /**
     * Changes only the flag; amount and receipt data stay as built.
     */
    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
