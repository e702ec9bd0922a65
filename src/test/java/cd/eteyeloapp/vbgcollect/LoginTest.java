/*
 * Drives the login screen, the change-password dialog and the drawer's quit action under
 * Robolectric against the StubServer in the inherited server field, then checks what they leave in
 * the local database, in SharedPreferenceHelper keys and in started activities. Each test starts
 * from logIn() or from startLogin() plus a typed login. Answers that come from the server are
 * awaited through waitFor before the assertions that depend on them. SettingsTest reuses
 * dialogTexts, refusedChange and changePassword, and both callers run refusedChange before
 * changePassword on the same dialog.
 */
package cd.eteyeloapp.vbgcollect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cd.eteyeloapp.vbgcollect.activities.LoginActivity;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.fragments.DashboardFragment;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * The refusal text shown in a MaterialDialog when the server rejects a password; tests find it
     * through dialogTexts and await it, since it comes with the online answer.
     */
    static final String SERVER_REFUSAL = "Nom d'utilisateur ou mot de passe incorrect";

    @Test
    public void firstLoginStoresUserConfigurationAndAreasThenOpensDashboard() throws Exception {
        MainActivity main = logIn();
        DatabaseManager db = DatabaseManager.getInstance();
        // After the first login the user, forms, form fields, predefined values and areas must all
        // be stored locally.
        assertTrue(db.isUsersExist());
        assertTrue(db.countAll(Form.class) > 0);
        assertTrue(db.countAll(FormField.class) > 0);
        assertTrue(db.countAll(ValeurPredefinie.class) > 0);
        assertTrue(db.countAll(Area.class) > 0);
        assertTrue(shown(main) instanceof DashboardFragment);
        TextView login = main.findViewById(R.id.textviewLogin);
        assertEquals("Compte : agent1", login.getText().toString());
        // The session flag is stored as the string "1", while the password itself is never kept in
        // preferences.
        assertEquals("1", SharedPreferenceHelper.get("IS_LOGGED_IN"));
        assertFalse(SharedPreferenceHelper.contains("PASSWORD"));
        // The report code stored at login must reach the server's victims array; it is awaited
        // because the post may land after the dashboard has opened.
        String report = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
        waitFor(() -> server.snapshot().getAsJsonArray("victims").toString().contains(report));
    }

    // The APN radio sends the login to SERVER_ADDRESS_APN, whose server refuses the password.
    @Test
    public void firstLoginWithWrongPasswordShowsServerErrorAtTheChosenAddress() {
        // If the login still went to the internet address it would fail to connect instead of
        // showing SERVER_REFUSAL, so the awaited refusal proves the APN address was used.
        Constants.SERVER_ADDRESS_INTERNET = "127.0.0.1:1"; // nothing answers there
        LoginActivity login = startLogin();
        login.findViewById(R.id.radioConnectionModeApn).performClick();
        typeLogin(login, "agent1", "wrong");
        // By the time typeLogin returns, the radio click has set both the server address and the
        // connection mode.
        assertEquals(Constants.SERVER_ADDRESS_APN, SharedPreferenceHelper.get("SERVER_ADDRESS"));
        assertEquals("APN", SharedPreferenceHelper.get("CONNECTION_MODE"));
        waitFor(() -> dialogTexts().contains(SERVER_REFUSAL));
        // A refused first login stores no user and starts no activity.
        assertFalse(DatabaseManager.getInstance().isUsersExist());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // A remembered session opens MainActivity at once; else the local check and the server both refuse.
    @Test
    public void loginAgainRemembersSessionOrRefusesWrongPassword() {
        logIn();
        // IS_LOGGED_IN and TOKEN are still set from logIn(), so the login screen starts
        // MainActivity and finishes itself without showing the form.
        LoginActivity remembered = startLogin();
        Intent started = shadowOf(remembered).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(remembered.isFinishing());

        // Only the two session keys go; the stored user stays in the database, so the next login
        // runs the local check as well as the online one.
        SharedPreferenceHelper.removeKeys("IS_LOGGED_IN", "TOKEN");
        LoginActivity login = startLogin();
        assertNull(shadowOf(login).getNextStartedActivity());
        typeLogin(login, "agent1", "wrong");
        // The local refusal is shown at once and asserted directly, while the server's refusal is
        // awaited afterwards.
        assertTrue(dialogTexts().contains(login.getString(R.string.text_login_incorrect)));
        waitFor(() -> dialogTexts().contains(SERVER_REFUSAL));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(SharedPreferenceHelper.contains("TOKEN"));

        // the right password: the local check opens MainActivity, the online answer does not open it again
        typeLogin(login, "agent1", "agent123");
        // getNextStartedActivity consumes the intent it returns, so the null read after the token
        // arrives shows the online answer started nothing more.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> SharedPreferenceHelper.contains("TOKEN"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // A stored user with changePwd "0" gets the password dialog at login.
    @Test
    public void loginOfUserToChangePasswordSavesNewPasswordLocallyAndOnServer() throws Exception {
        logIn();
        DatabaseManager db = DatabaseManager.getInstance();
        // User u-1 is given changePwd "0" and the session keys are dropped, so the next start
        // shows the form and the password dialog follows the local login.
        Utilisateur stored = (Utilisateur) db.getById(Utilisateur.class, "u-1");
        stored.setChangePwd("0");
        db.update(stored);
        SharedPreferenceHelper.removeKeys("IS_LOGGED_IN", "TOKEN");

        LoginActivity login = startLogin();
        typeLogin(login, "agent1", "agent123");
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // the online login answers too, and brings the token the change needs
        waitFor(() -> SharedPreferenceHelper.contains("TOKEN"));
        // No activity starts while the password dialog is open.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The same dialog first sees a change the server refuses, then the validation refusals and
        // a confirmed change.
        refusedChange(dialog, "agent123", "nouveau1");
        changePassword(server, dialog, "agent123", "nouveau1");
        // The stored user now authenticates with the new password and has changePwd "1"; the first
        // argument is only the assertion message.
        assertEquals("changePwd", "1", db.UserAuthentication("agent1", "nouveau1").getChangePwd());
        // the server's answer reaches the app after the stand-in has stored the password
        next(login, MainActivity.class);
        assertFalse(SharedPreferenceHelper.contains("PASSWORD"));
    }

    // A configuration that can't be stored leaves no user behind, so that the next login loads it.
    @Test
    public void firstLoginWithUnreadableConfigurationKeepsNoUser() throws Exception {
        // The seed is read and the first field's id is replaced by the string "x", which makes the
        // configuration fail to store.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("fields").get(0).getAsJsonObject().addProperty("id", "x");
        Path unreadable = Files.createTempFile("seed", ".json");
        Files.write(unreadable, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The server is restarted on a free port (0) with the altered seed passed through the
        // stub.seed property, which is cleared at once so later server starts do not pick it up;
        // the internet address then points at the new port.
        server.stop();
        System.setProperty("stub.seed", unreadable.toString());
        server = StubServer.start(0);
        System.clearProperty("stub.seed");
        Constants.SERVER_ADDRESS_INTERNET = "127.0.0.1:" + server.getPort();

        LoginActivity login = startLogin();
        typeLogin(login, "agent1", "agent123");
        // Once the error toast appears, no user may remain, so a later login loads the
        // configuration again.
        waitFor(() -> "Erreur chargement de la configuration".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DatabaseManager.getInstance().isUsersExist());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // Quit asks first; cancelled nothing changes, confirmed the session goes and login opens.
    @Test
    public void quitFromDrawerClearsSessionAfterConfirmation() {
        MainActivity main = logIn();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("1", SharedPreferenceHelper.get("IS_LOGGED_IN"));
        assertNull(shadowOf(main).getNextStartedActivity());

        drawer.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        MaterialDialog confirm = (MaterialDialog) latestDialog();
        // The second quit dialog shows text_quit, and its positive button leads back to
        // LoginActivity.
        assertEquals(main.getString(R.string.text_quit), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        next(main, LoginActivity.class);
        // Each of the six session keys must be gone after the confirmed quit.
        for (String key : new String[]{"USERNAME", "PASSWORD", "IS_LOGGED_IN", "USER_ID", "REMEMBER_ME", "TOKEN"})
            assertFalse(key, SharedPreferenceHelper.contains(key));
        assertTrue(main.isFinishing());
    }

    // DatabaseManager's local checks: another user's password does not count.
    @Test
    public void localLoginChecks() throws Exception {
        // This test stores users itself without logIn, so DatabaseManager is initialised on the
        // Robolectric application first.
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        DatabaseManager db = DatabaseManager.getInstance();
        for (String[] u : new String[][]{{"u-1", "agent1", "agent123"}, {"u-2", "agent2", "123456"}}) {
            Utilisateur user = new Utilisateur(u[0]);
            user.setLogin(u[1]);
            user.setPassword(u[2]);
            db.create(user);
        }
        assertEquals("login-password-ok", db.checkUserLoginAndPassword("agent1", "agent123"));
        // agent1 with agent2's password gives "login-ok": the login exists, but a password held by
        // another user does not match it.
        assertEquals("login-ok", db.checkUserLoginAndPassword("agent1", "123456"));
        assertEquals("login-not-exist", db.checkUserLoginAndPassword("nobody", "agent123"));
        assertEquals("u-2", db.UserAuthentication("agent2", "123456").getId());
        // UserAuthentication likewise returns null for agent1 with agent2's password, while
        // agent2's own pair gives u-2.
        assertNull(db.UserAuthentication("agent1", "123456"));
    }

    /** The contents of the MaterialDialogs shown so far. */
    static List<String> dialogTexts() {
        // Only MaterialDialogs with a content view are collected; AlertDialogs and other dialogs
        // shown so far are skipped.
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView() != null)
                texts.add(((MaterialDialog) dialog).getContentView().getText().toString());
        return texts;
    }

    /** In the change-password dialog: the three refusals, then a confirmed change reaching the server. */
    static void changePassword(StubServer server, Dialog dialog, String oldPassword, String newPassword) {
        // Each refusal is the latest toast returned by submit: the old password "x", an empty new
        // password, then a confirmation that differs.
        assertEquals("L'ancien mot de passe est incorrecte", submit(dialog, "x", newPassword, newPassword));
        assertEquals("Veuillez saisir un mot de passe valide.", submit(dialog, oldPassword, "", ""));
        assertEquals("Les deux mot de passe sont différents", submit(dialog, oldPassword, newPassword, "autre"));
        // The fourth submit passes every check and opens the confirmation AlertDialog that is
        // accepted next.
        submit(dialog, oldPassword, newPassword, newPassword);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until user u-1 in the server snapshot has the new password; without a u-1 entry
        // the condition stays false.
        waitFor(() -> {
            for (JsonElement user : server.snapshot().getAsJsonArray("users"))
                if (user.getAsJsonObject().get("id").getAsString().equals("u-1"))
                    return user.getAsJsonObject().get("password").getAsString().equals(newPassword);
            return false;
        });
    }

    /** A change the server refuses (no token): the old password stays, in the database and in the dialog's check. */
    static void refusedChange(Dialog dialog, String oldPassword, String newPassword) {
        // The token is put aside and removed so the server refuses the change, then restored at
        // the end so the caller's next change is authorised.
        String token = SharedPreferenceHelper.get("TOKEN");
        SharedPreferenceHelper.removeKeys("TOKEN");
        submit(dialog, oldPassword, newPassword, newPassword);
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation closes once the refused call has ended; only then is the database
        // checked.
        waitFor(() -> !confirm.isShowing());
        // The old password still authenticates locally, so the refused change altered nothing in
        // the database.
        assertNotNull(DatabaseManager.getInstance().UserAuthentication("agent1", oldPassword));
        SharedPreferenceHelper.save("TOKEN", token);
    }

    /**
     * Fills the dialog's three fields, taps buttonModify and returns the latest toast, which is
     * the validation message when one was shown and otherwise an older toast.
     */
    private static String submit(Dialog dialog, String oldPassword, String newPassword, String confirmPassword) {
        ((EditText) dialog.findViewById(R.id.edittextOldPassword)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.edittextNewPassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.edittextConfirmPassword)).setText(confirmPassword);
        dialog.findViewById(R.id.buttonModify).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
