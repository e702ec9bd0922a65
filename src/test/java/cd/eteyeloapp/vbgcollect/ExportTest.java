/*
 * Checks the sync and export screen against records written straight into the database. The form
 * helper stores a FormVictim and its FormValues with one shared state and sync flag, so each test
 * can set exactly what the count and grouping queries read. The tests then read the screen's three
 * counters, answer its confirm dialog or call postData by hand, and compare the server snapshot
 * and the local rows afterwards. logIn must run first, because every record is attached to
 * AppSettings.userConnected.
 */
package cd.eteyeloapp.vbgcollect;

import android.app.Dialog;
import android.app.ProgressDialog;

import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.fragments.ExportDataFragment;
import cd.eteyeloapp.vbgcollect.helper.Constants;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static cd.eteyeloapp.vbgcollect.NavigationTest.content;
import static cd.eteyeloapp.vbgcollect.NavigationTest.select;
import static cd.eteyeloapp.vbgcollect.NavigationTest.text;
import static cd.eteyeloapp.vbgcollect.NavigationTest.victim;
import static cd.eteyeloapp.vbgcollect.NavigationTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test builds its own records for the logged-in user, so the counts asserted below come only
 * from the forms made in that test.
 */
public class ExportTest extends AppTestBase {

    /**
     * One full pass: the counters, the confirm dialog, the posted records and values, the local
     * rows marked synced, and then a second click with nothing left to send.
     */
    @Test
    public void syncPostsEachUnsyncedFilledFormWithItsValuesAndMarksThemSynced() throws Exception {
        MainActivity main = logIn();
        Utilisateur me = AppSettings.userConnected;
        Victim survivor = victim("v-1", SurvivorTest.NEW_CODE, Constants.getNowDate());
        form("fv-2", 2, survivor, me, "filled", false, new Date(), "41=12-03-2024", "43=25");
        form("fv-3", 3, survivor, me, "filled", false, new Date(), "304=CS Gombe");
        form("fv-old", 2, survivor, me, "saved", true, new Date());

        select(main, R.id.nav_sync_export);
        // The counters read total, synced and not synced. Here there are three records, and fv-old
        // is the only one that is both "saved" and synced, which gives "3 1 2".
        assertEquals("3 1 2", counts(main));
        main.findViewById(R.id.button_sync_all).performClick();
        assertEquals("Synchroniser les données ?", content(latestDialog()));
        yes(latestDialog());
        // The posts finish asynchronously, so the test polls until all three records count as
        // synced.
        waitFor(() -> counts(main).equals("3 3 0"));

        Set<String> posted = new TreeSet<>();
        JsonObject state = server.snapshot();
        // Rebuilds each posted form of v-1 as a line such as "form 2: 12-03-2024 25". Values are
        // joined to their form through idFormVictim == formVictimId, so this also checks that the
        // server stored the link.
        for (JsonElement record : state.getAsJsonArray("formVictims")) {
            JsonObject fv = record.getAsJsonObject();
            if (!fv.get("idVictim").getAsString().equals("v-1"))
                continue;
            StringBuilder values = new StringBuilder("form " + fv.get("idForm").getAsInt() + ":");
            for (JsonElement value : state.getAsJsonArray("formValues"))
                if (value.getAsJsonObject().get("idFormVictim").getAsInt() == fv.get("formVictimId").getAsInt())
                    values.append(" ").append(value.getAsJsonObject().get("valeur").getAsString());
            // A TreeSet sorts the lines, so the order in which the posts arrived does not change
            // the final assertion.
            posted.add(values.toString());
            // The local id is rebuilt as "fv-" plus the form id, which matches the ids form(...)
            // gave fv-2 and fv-3. The server's id must be written back as serverId, and the state
            // must move to "saved".
            FormVictim local = (FormVictim) DatabaseManager.getInstance().getById(FormVictim.class, "fv-" + fv.get("idForm").getAsInt());
            assertEquals(fv.get("formVictimId").getAsInt(), local.getServerId());
            assertEquals("saved", local.getEtat());
        }
        assertEquals("[form 2: 12-03-2024 25, form 3: CS Gombe]", posted.toString());
        // Every local answer must carry the synced flag after the pass, not only its parent
        // record.
        for (Object value : DatabaseManager.getInstance().getAll(FormValues.class))
            assertTrue(((FormValues) value).getSync());

        // With nothing left to send, the same button shows the "no data" message instead of the
        // confirm question.
        main.findViewById(R.id.button_sync_all).performClick();
        assertEquals("Aucune données à sycnhroniser", content(latestDialog()));
    }

    // The answers may come in any order, or once the screen is left: the spinner goes with the last one, and every form is marked synced.
    @Test
    public void answersInAnyOrderOrAfterLeavingTheScreen() throws Exception {
        MainActivity main = logIn();
        Utilisateur me = AppSettings.userConnected;
        Victim survivor = victim("v-1", SurvivorTest.NEW_CODE, Constants.getNowDate());
        // Forms 2 and 3 for v-1, plus one form 2 for a second survivor, give three posts.
        for (int formId : new int[]{2, 3})
            form("fv-" + formId, formId, survivor, me, "filled", false, new Date(), "43=25");
        form("fv-4", 2, victim("v-2", SurvivorTest.OTHER_CODE, Constants.getNowDate()), me, "filled", false, new Date(), "43=30");
        select(main, R.id.nav_sync_export);
        ExportDataFragment export = (ExportDataFragment) shown(main);
        DatabaseManager db = DatabaseManager.getInstance();
        // The records waiting to be sent, each with its values. The test sends these entries
        // itself, in an order it chooses.
        Map<FormVictim, List<FormValues>> grouped = db.getGroupedFormValuesOfFormVictim("filled", false);
        List<Map.Entry<FormVictim, List<FormValues>>> toSend = new ArrayList<>(grouped.entrySet());

        // Position 2 of 2 is answered before position 1 of 2. After both, no progress dialog may
        // still be showing, whichever came last.
        send(export, toSend.get(1), 2, 2);
        send(export, toSend.get(0), 1, 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());

        // The third post is made after the screen has been left for the dashboard, and it must
        // still mark its record synced.
        select(main, R.id.nav_dashboard);
        send(export, toSend.get(2), 1, 1);
        assertEquals(3, db.countAllFormsSynced("saved", true));
    }

    /**
     * Posts one record and blocks until the synced count rises above its value before the call, so
     * each answer is handled before the next one is sent. pos and total are passed through as the
     * record's place in the batch.
     */
    private static void send(ExportDataFragment export, Map.Entry<FormVictim, List<FormValues>> form, int pos, int total) {
        long synced = DatabaseManager.getInstance().countAllFormsSynced("saved", true);
        // The values are set on the record before its JSON is built and passed along with it.
        form.getKey().setFormValues(form.getValue());
        export.postData(pos, total, form.getKey(), form.getValue(), form.getKey().toJSON().toString());
        waitFor(() -> DatabaseManager.getInstance().countAllFormsSynced("saved", true) > synced);
    }

    /**
     * Another user's victim, a report pseudo-victim, an old date and several states are mixed, so
     * each count must apply its own filters.
     */
    @Test
    public void countsKeepToTheUserTheDayTheStateAndTheSync() throws Exception {
        logIn();
        DatabaseManager db = DatabaseManager.getInstance();
        Utilisateur me = AppSettings.userConnected, other = new Utilisateur("u-2");
        db.createOrUpdate(other);
        // older is 40 days before today: 40 × 86 400 000 ms.
        Date today = Constants.getNowDate(), older = new Date(today.getTime() - 40 * 86400000L);
        Victim mine = victim("v-1", "KINS01/2/03/AAAAAA/0000000001", today);
        victim("v-2", "KINS01/2/03/AAAAAA/0000000002", older);
        victim("REPORT-1", "REPORT-1", today);
        Victim theirs = victim("v-3", "KINS01/2/03/AAAAAA/0000000003", today);
        theirs.setUser(other);
        db.createOrUpdate(theirs);
        form("f-1", 2, mine, me, "filled", false, today);
        form("f-2", 3, mine, me, "filled", false, older);
        form("f-3", 2, mine, me, "saved", true, today);
        form("f-4", 3, mine, me, "creation", false, today);
        form("f-5", 2, mine, me, "edition", false, today);
        form("f-6", 2, theirs, other, "filled", false, today, "41=01-01-2024");

        // Of the four victims, only v-1 and v-2 are counted, leaving out REPORT-1 and the other
        // user's v-3.
        assertEquals(2, db.countAllVictims());
        // Only v-1 was created today among the counted victims, because v-2 is dated 40 days back.
        assertEquals(1, db.countAllVictimsOfDate(today, "CREATED_DATE"));
        assertEquals(3, db.countAllFormsFilled());
        // f-1 and f-6 are both filled today, but only one counts, because f-6 belongs to the other
        // user.
        assertEquals(1, db.countAllFormVictimsOfDate("filled", "ETAT", today, "LAST_UPDATE"));
        assertEquals(1, db.countAllFormsSynced("saved", true));
        // f-1 and f-2 are the user's filled, unsynced records. The other user's f-6 is left out.
        assertEquals(2, db.countAllFormsSynced("filled", false));
        // only the user's filled forms that hold values are to be sent
        assertFalse(db.isFormValues2SyncExist());
        assertTrue(db.getGroupedFormValuesOfFormVictim("filled", false).isEmpty());
        // Rewriting f-2 under the same id, now with a value, makes it the only record to send. f-1
        // still has no values.
        form("f-2", 3, mine, me, "filled", false, older, "304=CS Gombe");
        assertTrue(db.isFormValues2SyncExist());
        assertEquals(1, db.getGroupedFormValuesOfFormVictim("filled", false).size());
    }

    /** A form record with its values ("fieldId=value"), as the form page leaves them. */
    private static FormVictim form(String id, int formId, Victim victim, Utilisateur user, String state, boolean sync,
                                   Date lastUpdate, String... values) throws Exception {
        // lastUpdate is given to the constructor and set again before the save, so the stored
        // record carries that exact date.
        FormVictim record = new FormVictim(id, null, new Form(formId), victim, user, state, lastUpdate);
        record.setSync(sync);
        record.setLastUpdate(lastUpdate);
        DatabaseManager.getInstance().createOrUpdate(record);
        for (String value : values) {
            // A value such as "41=12-03-2024" gives field 41 and "12-03-2024", stored under the id
            // "<record id>-41". Only the text before the second "=" is kept as the value.
            String[] parts = value.split("=");
            FormValues answer = new FormValues(id + "-" + parts[0], new FormField(Integer.valueOf(parts[0])), null, parts[1]);
            answer.setIdFormVictim(record);
            answer.setCreatedBy(user.getId());
            answer.setEtat(true);
            // The answers take their record's sync flag, so a synced record never holds unsynced
            // values.
            answer.setSync(sync);
            DatabaseManager.getInstance().createOrUpdate(answer);
        }
        return record;
    }

    /**
     * Joins the total, synced and not-synced counters with single spaces, for example "3 1 2".
     */
    private static String counts(MainActivity main) {
        return text(main, R.id.textview_total_form) + " " + text(main, R.id.textview_total_form_synced) + " "
                + text(main, R.id.textview_total_form_not_synced);
    }
}
