/*
 * Declares the contract for storing party records: writes take whole entities or lists, deletion
 * also accepts a bare id, and reads return entities, a count or area strings.
 */
package co.in.valdero.b2ovasoolsheet.data.local.dao;

import co.in.valdero.b2ovasoolsheet.data.local.entity.PartyEntity;

import java.util.List;

public interface PartyDao {

    void insertParty(PartyEntity party);

    void insertParties(List<PartyEntity> parties);

    void updateParty(PartyEntity party);

    void deleteParty(PartyEntity party);

    void deletePartyById(String partyId);

    List<PartyEntity> getAllParties();

    PartyEntity getPartyById(String partyId);

    int getPartyCount();

    List<String> getAllAreas();
}
