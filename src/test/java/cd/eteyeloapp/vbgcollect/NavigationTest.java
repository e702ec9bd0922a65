/*
 * Checks MainActivity after logIn(): drawer items and titles, the back sequence, the options menu
 * and the dashboard counters read from the database. The static helpers here are also used by
 * SurvivorTest. select taps a drawer item through the NavigationView's menu, and yes accepts a
 * MaterialDialog and then runs the main looper.
 */
package cd.eteyeloapp.vbgcollect;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.activities.ParamActivity;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.fragments.CreateVictimFragment;
import cd.eteyeloapp.vbgcollect.fragments.DashboardFragment;
import cd.eteyeloapp.vbgcollect.fragments.ExportDataFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormListFragment;
import cd.eteyeloapp.vbgcollect.fragments.ImportDataFragment;
import cd.eteyeloapp.vbgcollect.fragments.ReportListFragment;
import cd.eteyeloapp.vbgcollect.fragments.SearchSurvivorFragment;
import cd.eteyeloapp.vbgcollect.fragments.VictimListFragment;
import cd.eteyeloapp.vbgcollect.helper.Constants;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {

    /** Taps a drawer item as the NavigationView does. */
    static void select(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction routes through the menu's item handling, as a tap on the drawer
        // would.
        nav.getMenu().performIdentifierAction(item, 0);
        shown(main);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSetTheTitle() {
        MainActivity main = logIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each row pairs a drawer item id with the fragment it must show and the title expected on
        // both the activity and the action bar.
        Object[][] items = {
                {R.id.nav_new_victim, CreateVictimFragment.class, "Nouveau code survivant(e)"},
                {R.id.nav_list_victims, VictimListFragment.class, "Liste des survivant(e)s"},
                {R.id.nav_search_victim, SearchSurvivorFragment.class, "Rechercher un code"},
                {R.id.nav_new_report, FormListFragment.class, "Nouveau rapport"},
                {R.id.nav_all_reports, ReportListFragment.class, "Tous les rapports"},
                {R.id.nav_sync_import, ImportDataFragment.class, "Importer les données"},
                {R.id.nav_sync_export, ExportDataFragment.class, "Exporter les données"},
                {R.id.nav_dashboard, DashboardFragment.class, "Tableau de bord"}};
        for (Object[] item : items) {
            select(main, (Integer) item[0]);
            assertEquals(item[1], shown(main).getClass());
            assertEquals(item[2], main.getTitle().toString());
            assertEquals(item[2], main.getSupportActionBar().getTitle().toString());
            // The tapped item must also be the checked one in the drawer.
            assertTrue(nav.getMenu().findItem((Integer) item[0]).isChecked());
        }
    }

    @Test
    public void backGoesWhereOnBackPressedSays() {
        MainActivity main = logIn();
        // From the form list, back leads to the victim list, and from there to the dashboard.
        select(main, R.id.nav_new_report);          // the form list
        main.onBackPressed();
        assertTrue(shown(main) instanceof VictimListFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof DashboardFragment);
        select(main, R.id.nav_search_victim);       // a step the switch does not list
        main.onBackPressed();
        assertTrue(shown(main) instanceof DashboardFragment);
        // Back on the dashboard is the only step that finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsAndAbout() {
        MainActivity main = logIn();
        // clickMenuItem returns true when the menu handled the item; settings starts
        // ParamActivity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ParamActivity.class.getName(), settings.getComponent().getClassName());

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_about));
        // About shows a_propos in a MaterialDialog that closes on its positive button.
        MaterialDialog about = (MaterialDialog) latestDialog();
        assertEquals(main.getString(R.string.a_propos), about.getContentView().getText().toString());
        about.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void dashboardCountsSurvivorsAndFilledFormsFromTheDatabase() throws Exception {
        MainActivity main = logIn();
        // Before any victim is stored the total reads "0".
        assertEquals("0", text(main, R.id.textview_total_supported));
        DatabaseManager db = DatabaseManager.getInstance();
        // older lies 3 × 86,400,000 ms, three days, before today, so its records count in the
        // totals but not in today's counters.
        Date today = Constants.getNowDate(), older = new Date(today.getTime() - 3 * 86400000L);
        // Two victims, one created today and one three days ago, give a total of 2 and 1 for
        // today.
        Victim recent = victim("v-1", "KINS01/2/03/AAAAAA/0000000001", today);
        victim("v-2", "KINS01/2/03/AAAAAA/0000000002", older);
        // fv-1 is dated today and fv-2 three days ago, with its last update set back as well, so
        // neither of fv-2's dates falls today: forms total 2, today 1.
        db.createOrUpdate(new FormVictim("fv-1", null, new Form(2), recent, AppSettings.userConnected, "filled", today));
        FormVictim synced = new FormVictim("fv-2", null, new Form(3), recent, AppSettings.userConnected, "saved", older);
        synced.setLastUpdate(older);
        db.createOrUpdate(synced);

        // Selecting the dashboard again is what shows the new counts, all taken from the database.
        select(main, R.id.nav_dashboard);
        assertEquals("2", text(main, R.id.textview_total_supported));
        assertEquals("1", text(main, R.id.textview_today_supported));
        assertEquals("2", text(main, R.id.textview_total_forms));
        assertEquals("1", text(main, R.id.textview_today_forms));
    }

    /**
     * Stores an unsynced victim of the connected user with the given creation date; SurvivorTest
     * passes null as the date.
     */
    static Victim victim(String id, String code, Date created) throws Exception {
        Victim victim = new Victim(id, code);
        victim.setCreatedDate(created);
        victim.setUser(AppSettings.userConnected);
        victim.setSync(false);
        DatabaseManager.getInstance().createOrUpdate(victim);
        return victim;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The text of a MaterialDialog ("" for another dialog). */
    static String content(Dialog dialog) {
        // Returning "" for any other dialog lets callers compare texts without casting first.
        return dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    static void yes(Dialog dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        // Running the main looper until idle lets tasks posted by the click run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
