/*
 * Maps one row of the parties table, keyed by id, to a Room entity that is built through its
 * constructor and read through getters, with no setters. Through the repository, updating a party
 * also rewrites the name and area on that party's collection records. Deleting a party removes its
 * accounts and records.
 */
package co.in.valdero.b2ovasoolsheet.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Stored row of a party. Its accounts live in finance_accounts under the same id.
 */
@Entity(tableName = "parties")
public class PartyEntity {
    /**
     * This is the primary key, such as SK1 in the tests. The same value appears as partyId on the
     * party's account rows and receipt rows.
     */
    @PrimaryKey
    @NonNull
    private String id;
    private String name;
    private String phone;
    private String area;
    private String address;
    private String landmark;
    private String guarantorName;
    private String guarantorPhone;
    private String status;

    public PartyEntity(@NonNull String id, String name, String phone, String area, String address,
                       String landmark, String guarantorName, String guarantorPhone, String status) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.area = area;
        this.address = address;
        this.landmark = landmark;
        this.guarantorName = guarantorName;
        this.guarantorPhone = guarantorPhone;
        this.status = status;
    }

    @NonNull
    public String getId() { return id; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getArea() { return area; }
    public String getAddress() { return address; }
    public String getLandmark() { return landmark; }
    public String getGuarantorName() { return guarantorName; }
    public String getGuarantorPhone() { return guarantorPhone; }
    public String getStatus() { return status; }
}
