/*
 * Opens ParamActivity from MainActivity's options menu and taps its list rows by position: 0
 * changes the password, 1 refreshes the configuration, 2 checks for an update, 3 sets the
 * connection mode and 4 shows the version. Results are read from toasts, dialogs, the database and
 * preferences, and server answers are awaited.
 */
package cd.eteyeloapp.vbgcollect;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.activities.LoginActivity;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.activities.ParamActivity;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private ParamActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // next returns the ParamActivity started by the menu click.
        return next(main, ParamActivity.class);
    }

    private static ListView list(ParamActivity settings) {
        return settings.findViewById(R.id.listview_params);
    }

    private static void clickItem(ParamActivity settings, int position) {
        ListView list = list(settings);
        // performItemClick needs a row view, so one is built from the adapter without a parent;
        // the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String row(ParamActivity settings, int position) {
        ListView list = list(settings);
        // The title is read from a freshly built row view rather than a laid-out child.
        TextView title = list.getAdapter().getView(position, null, list).findViewById(R.id.textview_title);
        return title.getText().toString();
    }

    private static String latestContent() {
        // The latest dialog must be a MaterialDialog, otherwise the cast fails.
        return ((MaterialDialog) latestDialog()).getContentView().getText().toString();
    }

    // The settings item 100 changes the password locally and on the server.
    @Test
    public void settingsChangePassword() {
        ParamActivity settings = openSettings(logIn());
        // Row 0 opens the same change-password dialog as the login, first with a change the server
        // refuses for lack of a token.
        clickItem(settings, 0);
        LoginTest.refusedChange(latestDialog(), "agent123", "nouveau2");
        // A second click opens a new dialog, where the confirmed change goes through.
        clickItem(settings, 0);
        Dialog dialog = latestDialog();
        LoginTest.changePassword(server, dialog, "agent123", "nouveau2");
        assertEquals("1", DatabaseManager.getInstance().UserAuthentication("agent1", "nouveau2").getChangePwd());
        // The success toast is awaited, and after it the dialog is closed.
        waitFor(() -> "Mot de passe modifié avec succès".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }

    // Refresh the configuration (200), check for an update (300), version (401), Up.
    @Test
    public void settingsRefreshConfigurationCheckUpdateVersionAndUp() throws Exception {
        ParamActivity settings = openSettings(logIn());
        DatabaseManager db = DatabaseManager.getInstance();
        // With the forms table emptied, the 3 forms found after the refresh can only have come
        // from the server.
        db.viderTable(Form.class);
        clickItem(settings, 1);
        waitFor(() -> "Configuration mise à jour avec succès".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, db.countAll(Form.class));

        clickItem(settings, 2);
        waitFor(() -> latestDialog() instanceof MaterialDialog);
        assertEquals("La version 1.0.37 de l'application est disponible (9,2 Mo).", latestContent());

        assertEquals("App. Version : 1.0.36", row(settings, 4));
        // Up (android.R.id.home) finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    // The connection mode (400) leads to sync-and-reset, refused while filled forms are unsynced.
    @Test
    public void connectionModeResetsOnlyWhenFilledFormsAreSynced() throws Exception {
        ParamActivity settings = openSettings(logIn());
        DatabaseManager db = DatabaseManager.getInstance();
        // A filled, unsynced form with one stored value is what blocks the reset.
        FormVictim filled = new FormVictim("fv-1", null, (Form) db.getById(Form.class, 2), null,
                AppSettings.userConnected, "filled", new Date());
        db.createOrUpdate(filled);
        FormValues value = new FormValues("val-1", "x");
        value.setIdFormVictim(filled);
        db.createOrUpdate(value);

        assertEquals("Mode de connexion : INTERNET", row(settings, 3));
        clickItem(settings, 3);
        assertEquals("Vous êtes connecté via INTERNET", latestContent());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive answer only yields the unsynced-forms warning; the user stays and settings
        // stays open.
        assertTrue(latestContent().startsWith("Des formulaires remplis ne sont pas encore synchronisés"));
        assertTrue(db.isUsersExist());
        assertFalse(settings.isFinishing());

        // as the export leaves a synced form
        filled.setEtat("saved");
        filled.setSync(true);
        db.createOrUpdate(filled);
        clickItem(settings, 3);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        next(settings, LoginActivity.class);
        // The reset empties users, forms, areas and filled forms, and removes the session flag and
        // the token.
        assertFalse(db.isUsersExist());
        assertEquals(0, db.countAll(Form.class) + db.countAll(Area.class) + db.countAll(FormVictim.class));
        assertFalse(SharedPreferenceHelper.contains("IS_LOGGED_IN"));
        assertFalse(SharedPreferenceHelper.contains("TOKEN"));
    }

    // AppQueries' error path: without a token, or with one the server does not know, onError gets the server's message.
    @Test
    public void callsWithoutOrWithInvalidTokenGetServerMessage() {
        ParamActivity settings = openSettings(logIn());
        String expired = "Session expirée ou invalide. Veuillez vous reconnecter.";
        SharedPreferenceHelper.removeKeys("TOKEN");
        clickItem(settings, 1);
        // Without a token the refresh ends in the server's expired-session message.
        waitFor(() -> expired.equals(ShadowToast.getTextOfLatestToast()));

        // The toast count is taken first so the wait ends on a new toast; the text check alone
        // would already pass on the earlier one.
        int shown = ShadowToast.shownToastCount();
        SharedPreferenceHelper.save("TOKEN", "inconnu");
        clickItem(settings, 1);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(expired, ShadowToast.getTextOfLatestToast());
    }
}
