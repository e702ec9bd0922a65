/*
 * Exercises survivor creation, survivors already known on the server, the victim list and the code
 * search. The server side is read through snapshot(), whose victims and formVictims arrays hold
 * what the app posted. Records from another structure are added by authenticating as agent2 and
 * POSTing over HttpURLConnection. Local victims are looked up by typed code through getByColumn on
 * FULLNAME.
 */
package cd.eteyeloapp.vbgcollect;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.fragments.CreateVictimFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormListFragment;
import cd.eteyeloapp.vbgcollect.fragments.VictimListFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static cd.eteyeloapp.vbgcollect.NavigationTest.content;
import static cd.eteyeloapp.vbgcollect.NavigationTest.select;
import static cd.eteyeloapp.vbgcollect.NavigationTest.victim;
import static cd.eteyeloapp.vbgcollect.NavigationTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurvivorTest extends AppTestBase {

    // Codes as the field's mask "????##/#/##/@@@@@@/@@@@@@@@@@" leaves them
    static final String NEW_CODE = "KINS01/2/03/GOMBE1/AB12345678";
    static final String OTHER_CODE = "NKVU07/1/22/KARIS1/ZX98765432";

    @Test
    public void newUnknownSurvivorIsPostedWithItsFicheFormsAndTheFormListOpens() throws Exception {
        MainActivity main = logIn();
        select(main, R.id.nav_new_victim);
        // The form-list question appears only once the post to the server has ended, hence the
        // wait.
        save(main, NEW_CODE);
        waitFor(() -> content(latestDialog()).equals(main.getString(R.string.text_select_form_list_question)));

        Victim local = (Victim) DatabaseManager.getInstance().getByColumn(Victim.class, NEW_CODE, "FULLNAME");
        assertTrue(local.getSync());
        JsonObject posted = serverVictim(NEW_CODE);
        // The local code is what the server stored as victimId.
        assertEquals(local.getCode(), posted.get("victimId").getAsString());
        // The TreeSet sorts the form ids, so "[2, 3]" means files for forms 2 and 3, each in state
        // "creation".
        Set<Integer> forms = new TreeSet<>();
        for (FormVictim form : files(local.getCode())) {
            assertEquals("creation", form.getEtat());
            forms.add(form.getForm().getId());
        }
        assertEquals("[2, 3]", forms.toString());

        // Accepting the question opens the form list for this survivor with 2 forms.
        yes(latestDialog());
        assertTrue(shown(main) instanceof FormListFragment);
        assertEquals("Formulaires de : " + NEW_CODE, ((TextView) main.findViewById(R.id.textview_selected_victim_detail)).getText().toString());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void newSurvivorCodeEmptyKnownOnServerOrKnownLocally() throws Exception {
        MainActivity main = logIn();
        // OTHER_CODE is put on the server as OTHER-1 with a form 2 file before the app looks it
        // up.
        String otherId = recordedByAnotherStructure(OTHER_CODE);
        select(main, R.id.nav_list_victims);
        shadowOf(main).clickMenuItem(R.id.vl_add_person);
        assertTrue(shown(main) instanceof CreateVictimFragment);

        // The empty save is clicked directly, since save() would also accept a dialog.
        main.findViewById(R.id.btnSave).performClick();
        assertEquals("Vous n'avez saisi aucun code", content(latestDialog()));

        // known on the server: its file is imported, nothing new is posted
        int victimsOnServer = server.snapshot().getAsJsonArray("victims").size();
        save(main, OTHER_CODE);
        waitFor(() -> shown(main) instanceof VictimListFragment);
        Victim imported = (Victim) DatabaseManager.getInstance().getByColumn(Victim.class, OTHER_CODE, "FULLNAME");
        assertTrue(imported.getSync());
        List<FormVictim> files = files(imported.getCode());
        assertEquals(1, files.size());
        // The single imported file is form 2, linked to the server's formVictimId for OTHER-1 and
        // in state "research".
        assertEquals(2, (int) files.get(0).getForm().getId());
        assertEquals(serverFormVictimId(otherId), files.get(0).getServerId());
        assertEquals("research", files.get(0).getEtat());
        assertEquals(victimsOnServer, server.snapshot().getAsJsonArray("victims").size());

        // known locally: straight to the victim list
        shadowOf(main).clickMenuItem(R.id.vl_add_person);
        assertTrue(shown(main) instanceof CreateVictimFragment);
        // A code already stored locally leads to the victim list without a server call, so no wait
        // is needed and the code still matches one victim.
        save(main, OTHER_CODE);
        assertTrue(shown(main) instanceof VictimListFragment);
        assertEquals(1, DatabaseManager.getInstance().getCountAllForColumn(Victim.class, OTHER_CODE, "FULLNAME"));
    }

    @Test
    public void victimListShowsEverySurvivorOffersAFormGuardsSyncedOnesAndCorrectsACode() throws Exception {
        MainActivity main = logIn();
        victim("v-1", NEW_CODE, null);
        // victim() stores v-2 unsynced, so it is updated a second time with sync true.
        Victim synced = victim("v-2", OTHER_CODE, null);
        synced.setSync(true);
        DatabaseManager.getInstance().createOrUpdate(synced);

        select(main, R.id.nav_list_victims);
        ListView list = main.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, OTHER_CODE);

        // Deleting a synced survivor is refused; accepting that dialog leaves v-2 in place.
        row.findViewById(R.id.imageViewDeleteVictim).performClick();
        assertTrue(content(latestDialog()).startsWith("La suppression est impossible"));
        yes(latestDialog());
        assertNotNull(DatabaseManager.getInstance().getById(Victim.class, "v-2"));

        // The row's child index serves as position, and 0 as id.
        list.performItemClick(row, list.indexOfChild(row), 0);
        assertEquals(main.getString(R.string.text_new_formulaire), content(latestDialog()));
        yes(latestDialog());
        assertTrue(shown(main) instanceof FormListFragment);
        assertEquals("Formulaires de : " + OTHER_CODE, ((TextView) main.findViewById(R.id.textview_selected_victim_detail)).getText().toString());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        select(main, R.id.nav_list_victims);
        row(main.findViewById(R.id.listview), OTHER_CODE).findViewById(R.id.imageViewEditVictim).performClick();
        assertTrue(shown(main) instanceof CreateVictimFragment);
        assertEquals(OTHER_CODE, ((EditText) main.findViewById(R.id.edittextFullname)).getText().toString());

        // saved, the code is corrected: the same survivor, posted again under its own code, no new files
        String corrected = "NKVU07/1/22/KARIS1/ZX98765424";
        DatabaseManager db = DatabaseManager.getInstance();
        // The victim count taken here must be the same after the corrected save.
        long victims = db.countAll(Victim.class);
        save(main, corrected);
        waitFor(() -> content(latestDialog()).equals(main.getString(R.string.text_select_form_list_question)));
        assertEquals(corrected, ((Victim) db.getById(Victim.class, "v-2")).getFullName());
        assertEquals(victims, db.countAll(Victim.class));
        assertTrue(files("v-2").isEmpty());
        assertEquals("v-2", serverVictim(corrected).get("victimId").getAsString());
        select(main, R.id.nav_list_victims);
        assertNotNull(row(main.findViewById(R.id.listview), corrected));
    }

    @Test
    public void searchSurvivorRefusesEmptyReportsUnknownAndImportsKnown() throws Exception {
        MainActivity main = logIn();
        select(main, R.id.nav_search_victim);
        EditText code = main.findViewById(R.id.edittextFullname);
        main.findViewById(R.id.btnSearch).performClick();
        assertEquals("Vous n'avez saisi aucun code", content(latestDialog()));

        // An unknown code gives a "Code introuvable" dialog and stores nothing.
        code.setText("SURV-9999");
        main.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> content(latestDialog()).startsWith("Code introuvable"));
        assertNull(DatabaseManager.getInstance().getByColumn(Victim.class, "SURV-9999", "FULLNAME"));

        code.setText("SURV-0001");
        main.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> shown(main) instanceof VictimListFragment);
        assertEquals("Rechercher terminé", ShadowToast.getTextOfLatestToast());
        Victim imported = (Victim) DatabaseManager.getInstance().getByColumn(Victim.class, "SURV-0001", "FULLNAME");
        assertTrue(imported.getSync());
        Set<String> files = new TreeSet<>();
        // Each file is written as form/serverId/folderId/sync, and the TreeSet sorts them for a
        // stable comparison.
        for (FormVictim file : files(imported.getCode()))
            files.add(file.getForm().getId() + "/" + file.getServerId() + "/" + file.getFolder().getFolderId() + "/" + file.getSync());
        assertEquals("[2/1/202403/true, 3/2/202404/true]", files.toString());
        assertNotNull(row(main.findViewById(R.id.listview), "SURV-0001"));

        // searched again after another structure added a file: only that one comes, to the same survivor
        String token = post("/api/Users/authenticate", "{\"username\":\"agent2\",\"password\":\"123456\"}", null).get("token").getAsString();
        post("/api/FormVictims", "{\"idVictim\":\"SEED-0001\",\"idForm\":3,\"idFolder\":202405}", token);
        long records = DatabaseManager.getInstance().countAll(FormVictim.class);
        select(main, R.id.nav_search_victim);
        ((EditText) main.findViewById(R.id.edittextFullname)).setText("SURV-0001");
        main.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> shown(main) instanceof VictimListFragment);
        // The second search reports the code as existing, adds exactly one record and leaves three
        // files for the survivor.
        assertEquals("Code déjà existant", ShadowToast.getTextOfLatestToast());
        assertEquals(records + 1, DatabaseManager.getInstance().countAll(FormVictim.class));
        assertEquals(3, files(imported.getCode()).size());
    }

    /** Types the code in CreateVictimFragment's field and confirms the save. */
    private static void save(MainActivity main, String code) {
        EditText field = main.findViewById(R.id.edittextFullname);
        field.setText(code);
        // The field must hold exactly the typed code, so the mask changed nothing.
        assertEquals(code, field.getText().toString());
        main.findViewById(R.id.btnSave).performClick();
        yes(latestDialog());
    }

    /**
     * The suppression covers converting getAllFormVictim's result to List<FormVictim>.
     */
    @SuppressWarnings("unchecked")
    private static List<FormVictim> files(String victimCode) {
        return DatabaseManager.getInstance().getAllFormVictim(victimCode);
    }

    private static View row(ListView list, String code) {
        // Measuring and laying out at 1080×1920 makes the ListView create its child views; the
        // search returns null when no visible row shows the code.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewCodeSurvivant)).getText().toString().equals(code))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Returns the first server victim whose fullName is the code, or null.
     */
    private JsonObject serverVictim(String code) {
        for (JsonElement victim : server.snapshot().getAsJsonArray("victims"))
            if (victim.getAsJsonObject().get("fullName").getAsString().equals(code))
                return victim.getAsJsonObject();
        return null;
    }

    /**
     * Returns the formVictimId of the first record for the victim, or -1 when none exists.
     */
    private int serverFormVictimId(String victimId) {
        for (JsonElement record : server.snapshot().getAsJsonArray("formVictims"))
            if (record.getAsJsonObject().get("idVictim").getAsString().equals(victimId))
                return record.getAsJsonObject().get("formVictimId").getAsInt();
        return -1;
    }

    /** agent2 records a survivor and its general information form on the stand-in. */
    private String recordedByAnotherStructure(String code) throws Exception {
        // The returned id OTHER-1 is what the server stores as the victim's idVictim.
        String token = post("/api/Users/authenticate", "{\"username\":\"agent2\",\"password\":\"123456\"}", null).get("token").getAsString();
        post("/api/Victims", "{\"victimId\":\"OTHER-1\",\"fullName\":\"" + code + "\"}", token);
        post("/api/FormVictims", "{\"idVictim\":\"OTHER-1\",\"idForm\":2,\"idFolder\":202405,\"lastupdate\":\"2024-05-02T09:00:00.000Z\"}", token);
        return "OTHER-1";
    }

    private JsonObject post(String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The Bearer header is sent only when a token is given, as for the authenticate call.
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The response body is parsed as a JSON object; an error status makes getInputStream throw
        // and fails the test.
        return com.google.gson.JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
