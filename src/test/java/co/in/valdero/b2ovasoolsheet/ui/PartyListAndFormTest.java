/*
 * Robolectric tests for the party form in create and edit mode and for the party list screen. Each
 * test seeds parties with the helpers imported from DashboardActivityTest (party, loan, record,
 * sync, openFromDashboard, text, rows, column, clickAndGetIntent) and then drives the views. Every
 * save is checked in two places: the repository and the SampleDataProvider singleton. Saving
 * finishes in the background, so the form tests call TestSupport.settle before they read either
 * store.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static co.in.valdero.b2ovasoolsheet.TestSupport.repo;
import static co.in.valdero.b2ovasoolsheet.TestSupport.day;
import static co.in.valdero.b2ovasoolsheet.ui.DashboardActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6 (new and edit party) and job 7 (party list). */
@RunWith(RobolectricTestRunner.class)
public class PartyListAndFormTest {

    /**
     * The app state is reset before each test so parties and ids do not leak between tests.
     * approveDevice(true) is the state that SplashActivityTest shows routing to the dashboard.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.approveDevice(true);
    }

    /**
     * Fills all three required fields at once, so each validation case below changes only the
     * value it is testing.
     */
    private static void fill(NewPartyActivity form, String name, String phone, String area) {
        ((EditText) form.findViewById(R.id.etNewPartyName)).setText(name);
        ((EditText) form.findViewById(R.id.etNewPartyPhone)).setText(phone);
        ((EditText) form.findViewById(R.id.etNewPartyArea)).setText(area);
    }

    /**
     * Returns the error text that validation set on the field; null means the field passed.
     */
    private static CharSequence error(NewPartyActivity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void newPartyFromDashboardIsSavedWithAreaSuggestions() throws Exception {
        // SK1 in Salem is the only party, so the area adapter has one entry and the new party is
        // expected to get the next id, SK2.
        party("SK1", "Murugan", "9876500001", "Salem");
        sync();
        NewPartyActivity form = openFromDashboard(R.id.cardNavNewParty, NewPartyActivity.class);

        ListAdapter areas = ((AutoCompleteTextView) form.findViewById(R.id.etNewPartyArea)).getAdapter();
        assertEquals(1, areas.getCount()); // the "all areas" filter entry is not offered
        assertEquals("Salem", areas.getItem(0));

        // The name has spaces on both sides; the assertion on the saved name expects "Kannan", so
        // the form must trim it.
        fill(form, "  Kannan ", "9876500009", "Attur");
        ((EditText) form.findViewById(R.id.etGuarantorName)).setText("Raja");
        form.findViewById(R.id.btnSaveParty).performClick();
        // The save runs asynchronously; settle lets it finish before the toast, the finishing
        // state and the stores are checked.
        TestSupport.settle(200);

        assertEquals(form.getString(R.string.msg_party_created), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        Party saved = repo().getPartyById("SK2");
        assertEquals("Kannan", saved.getName());
        assertEquals("9876500009", saved.getPhone());
        assertEquals("Attur", saved.getArea());
        assertEquals("Raja", saved.getGuarantorName());
        // The in-memory provider must see the new party and its new area without another sync
        // call.
        assertEquals("Kannan", SampleDataProvider.getInstance().getPartyById("SK2").getName());
        assertTrue(SampleDataProvider.getInstance().getAreas().contains("Attur"));
    }

    @Test
    public void refusesMissingNameShortPhoneAndMissingArea() throws Exception {
        // The form is opened with no intent, which is the create mode.
        NewPartyActivity form = Robolectric.buildActivity(NewPartyActivity.class).setup().get();
        View save = form.findViewById(R.id.btnSaveParty);

        // A name of only spaces counts as missing.
        fill(form, "   ", "9876500009", "Salem");
        save.performClick();
        assertNotNull(error(form, R.id.etNewPartyName));

        // This phone has nine digits, one fewer than the valid numbers used elsewhere, so the
        // phone field is rejected.
        fill(form, "Kannan", "987650000", "Salem");
        save.performClick();
        assertNotNull(error(form, R.id.etNewPartyPhone));

        // An area of a single space counts as missing.
        fill(form, "Kannan", "9876500009", " ");
        save.performClick();
        assertNotNull(error(form, R.id.etNewPartyArea));

        // After three refused clicks, the form must stay open and neither store may hold a party.
        TestSupport.settle(200);
        assertFalse(form.isFinishing());
        assertEquals(0, repo().getPartyCount());
        assertTrue(SampleDataProvider.getInstance().getParties().isEmpty());
    }

    @Test
    public void editPartyLoadsItAndSavesChanges() throws Exception {
        // SK1 has one active loan and one receipt, so the edit can be checked against the existing
        // account and history.
        Party p = party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 1, "செயலில்"));
        record("REC-1001", p, 100, day(0));
        sync();
        Intent open = new Intent(TestSupport.app(), PartyDetailsActivity.class).putExtra("EXTRA_PARTY_ID", "SK1");
        PartyDetailsActivity details = Robolectric.buildActivity(PartyDetailsActivity.class, open).setup().get();
        // The edit intent comes from the details screen's button, so the form receives the same
        // extras the details screen sends.
        Intent edit = clickAndGetIntent(details, R.id.btnEditParty);
        NewPartyActivity form = Robolectric.buildActivity(NewPartyActivity.class, edit).setup().get();

        assertEquals("Murugan", text(form, R.id.etNewPartyName));
        assertEquals("9876500001", text(form, R.id.etNewPartyPhone));
        assertEquals("Salem", text(form, R.id.etNewPartyArea));
        // In edit mode the title changes, which shows that the form loaded an existing party.
        assertEquals("பார்ட்டி விவரங்களை திருத்து", form.getSupportActionBar().getTitle().toString());

        fill(form, "Murugan K", "9876511111", "Attur");
        form.findViewById(R.id.btnSaveParty).performClick();
        TestSupport.settle(200);

        assertTrue(form.isFinishing());
        Party saved = repo().getPartyById("SK1");
        assertEquals("Murugan K", saved.getName());
        assertEquals("9876511111", saved.getPhone());
        assertEquals("Attur", saved.getArea());
        // Editing keeps the party's existing account; a count of one party shows the edit replaced
        // SK1 and did not add a party.
        assertEquals(1, saved.getAccounts().size());
        assertEquals(1, repo().getPartyCount());
        // Past receipts carry the new name and area.
        assertEquals("Murugan K", repo().getAllCollectionHistory().get(0).getPartyName());
        assertEquals("Attur", SampleDataProvider.getInstance().getHistory().get(0).getArea());
    }

    @Test
    public void partyListFromDashboardListsNewestFirstAndOpensScreens() throws Exception {
        // SK2 has no loans and SK3 has two, so the accounts count can be checked against a known
        // number.
        party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 1, "செயலில்"));
        party("SK2", "Lakshmi", "9876500002", "Attur");
        party("SK3", "Kannan", "9876500003", "Salem", loan("FIN-1", "SK3", 5000, 0, "செயலில்"),
                loan("FIN-2", "SK3", 8000, 0, "செயலில்"));
        sync();
        AreaPartyListActivity list = openFromDashboard(R.id.cardNavPartyList, AreaPartyListActivity.class);

        assertEquals("காண்பிக்கப்படும் பார்ட்டிகள்: 3", text(list, R.id.tvPartyCountLabel));
        List<View> shown = rows(list.findViewById(R.id.rvParties));
        assertEquals(3, shown.size());
        View first = shown.get(0);
        // SK3 was added last and appears first, which is the newest-first order.
        assertEquals("SK3", text(first, R.id.tvPartyAccountBadge));
        assertEquals("Kannan", text(first, R.id.tvPartyName));
        assertEquals("Salem", text(first, R.id.tvPartyArea));
        assertEquals("9876500003", text(first, R.id.tvPartyPhone));
        assertEquals("2 நிதிக் கணக்குகள்", text(first, R.id.tvPartyAccountsCount));

        first.performClick();
        // Clicking a row opens the details screen with the party's id in EXTRA_PARTY_ID.
        Intent details = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(PartyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SK3", details.getStringExtra("EXTRA_PARTY_ID"));
        assertEquals(NewPartyActivity.class.getName(),
                clickAndGetIntent(list, R.id.fabAddParty).getComponent().getClassName());
    }

    @Test
    public void areaSheetAndSearchNarrowTheList() throws Exception {
        party("SK1", "Murugan", "9876500001", "Salem", loan("FIN-1", "SK1", 10000, 1, "செயலில்"));
        party("SK2", "Lakshmi", "9876511112", "Attur", loan("FIN-4", "SK2", 10000, 1, "செயலில்"));
        party("SK3", "Kannan", "9876500003", "Salem");
        sync();
        AreaPartyListActivity list = openFromDashboard(R.id.cardNavPartyList, AreaPartyListActivity.class);
        EditText search = list.findViewById(R.id.etSearchParty);

        // Each pair is a query and the only name it should leave. The queries match the name in
        // any case, part of a phone number (only Lakshmi's ends in 11112), an area, a party id and
        // a loan id.
        String[][] cases = {{"lakshmi", "Lakshmi"}, {"11112", "Lakshmi"}, {"attur", "Lakshmi"},
                {"sk3", "Kannan"}, {"fin-4", "Lakshmi"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            // The query is passed as the assertion message, so a failure names the search that
            // failed.
            assertEquals(c[0], List.of(c[1]), column(list, R.id.rvParties, R.id.tvPartyName));
        }
        // The search is cleared so that only the area filter affects the next checks.
        search.setText("");

        list.findViewById(R.id.btnSelectAreaFilter).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<View> areaRows = rows(sheet.findViewById(R.id.rvBottomSheetAreas));
        // There are three rows: the all-areas entry and the two areas Salem and Attur. Unlike the
        // new-party form's area list, the sheet includes the all-areas entry.
        assertEquals(3, areaRows.size());
        assertEquals(list.getString(R.string.all_areas), text(areaRows.get(0), R.id.tvAreaName));
        // With no filter chosen yet, the all-areas entry shows the check mark.
        assertEquals(View.VISIBLE, areaRows.get(0).findViewById(R.id.ivAreaSelectedCheck).getVisibility());
        View salem = areaRows.get(1);
        assertEquals("Salem", text(salem, R.id.tvAreaName));
        salem.performClick();

        // Choosing an area closes the sheet and shows that area as the current filter.
        assertFalse(sheet.isShowing());
        assertEquals("Salem", text(list, R.id.tvSelectedArea));
        // Only the Salem parties remain, with SK3 before SK1 in newest-first order.
        assertEquals(List.of("Kannan", "Murugan"), column(list, R.id.rvParties, R.id.tvPartyName));
        // Area and search combine; nothing left shows the empty state.
        search.setText("Lakshmi");
        // Lakshmi is in Attur, so combining the Salem filter with her name leaves no party; the
        // list is hidden and the empty view is shown.
        assertEquals("காண்பிக்கப்படும் பார்ட்டிகள்: 0", text(list, R.id.tvPartyCountLabel));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutEmptyParties).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rvParties).getVisibility());
    }
}
