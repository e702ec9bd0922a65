/*
 * Shows a settings screen as a list of fixed entries, each tagged with a numeric id that the click
 * listener switches on to change the password, reload the configuration, ask the server for a
 * newer build, or wipe the device and log out. Server calls share one spinner dialog, `progress`,
 * which is built in onCreate and shown or hidden by the helper methods around each AppQueries
 * callback. A password change runs in stages: the form dialog checks the input, a confirmation
 * dialog follows, savePassword writes to the local database and then to the server, and the
 * callback puts the previous password back when the server refuses or an error is reported. The
 * reset path deletes all tables and the stored login keys, then restarts at the login screen in a
 * fresh task.
 */
package cd.eteyeloapp.vbgcollect.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cd.eteyeloapp.vbgcollect.BuildConfig;
import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.adapters.ParamAdapter;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.mock.Parametre;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamActivity extends AppCompatActivity {

    /**
     * Tag used by the Log.d calls in the JSON error branches.
     */
    final String TAG = ParamActivity.class.getSimpleName();

    Context context;
    /**
     * Snapshot of the session user taken in onCreate; password checks and changes read and mutate
     * this same object.
     */
    Utilisateur currentUser;
    /**
     * Backs the adapter, so a clicked row position indexes straight into this list.
     */
    List<Parametre> parametreList = new ArrayList<>();
    ParamAdapter adapter;
    ListView listview;
    /**
     * Filled from the server response in checkAppUpdate and used only to build its dialog message.
     */
    String apkVersionCode, apkVersionName, apkSize;
    ProgressDialog progressBar;
    /**
     * Single spinner shared by every server call on this screen; the show and hide helpers check
     * isShowing, so calling them twice in a row does nothing extra.
     */
    private ProgressDialog progress;

    /**
     * Build number of the running app, compared with the server's versionCode.
     */
    private int versionCode = BuildConfig.VERSION_CODE;

    //Boîte de dialogue de changement du mot de passe
    Dialog dialogChangePassword;
    /**
     * Reassigned on every openDialogPassword call, so these always point at the views of the most
     * recently opened dialog.
     */
    EditText edittextOldPassword;
    EditText edittextNewPassword;
    EditText edittextConfirmPassword;
    Button buttonCancel;
    Button buttonModify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param);

        // Kept in a field so the anonymous listeners and dialog builders below can reach the
        // activity.
        context = this;
        currentUser = AppSettings.userConnected;

        // Must run before the contains and get calls below, which read the stored preferences.
        SharedPreferenceHelper.initialize(context);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Built once here, before any helper can touch it; it cannot be cancelled by Back or an
        // outside touch, so the user waits for the callback to hide it.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Stays "undefined" when no CONNECTION_MODE key is stored.
        String connectionMode = "undefined";
        String version = BuildConfig.VERSION_NAME;

        if (SharedPreferenceHelper.contains("CONNECTION_MODE")) {
            connectionMode = SharedPreferenceHelper.get("CONNECTION_MODE");
        }

        //Initialiser la liste pour recevoir les paramètres
        parametreList.add(new Parametre(100, R.drawable.ic_action_lock, "Changer le mot de passe"));
        // The click switch keys on these ids (100, 200, 300, 400, 401), not on the row position,
        // so a new entry needs a matching case below.
        parametreList.add(new Parametre(200, R.drawable.ic_action_refresh, "Mettre à jour la configuration"));
        parametreList.add(new Parametre(300, R.drawable.ic_action_system_update, "Verifier les mises à jour de l'application"));
        parametreList.add(new Parametre(400, R.drawable.ic_action_help, "Mode de connexion : " + connectionMode));
        parametreList.add(new Parametre(401, R.drawable.ic_action_help, "App. Version : " + version));

        //Initialiser l'interface utilisateur
        adapter = new ParamAdapter(parametreList, context);
        // Rows are drawn by ParamAdapter from parametreList in insertion order.
        listview = findViewById(R.id.listview_params);
        listview.setAdapter(adapter);

        //Régir à l'évènement OnClick
        final String finalMode = connectionMode;
        // connectionMode is reassigned above, so the anonymous listener cannot capture it; it
        // reads the copy finalMode instead.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // The adapter was built from this same list, so position maps to the clicked
                // entry; the entry's id then picks the action.
                Parametre parametreSelected = parametreList.get(position);
                switch (parametreSelected.getId()) {
                    case 100://Changer le mot de passe
                        openDialogPassword("Changer le mot de passe", context);
                        break;
                    case 200://Mettre à jour la configuration.
                        refreshAppConfiguration();
                        break;
                    case 300: //Mettre à jour l'application
                        checkAppUpdate();
                        break;
                    case 400: //Mode de connexion
                        // Tells the user the stored mode; pressing "Oui" dismisses the dialog and
                        // then runs syncAndResetEquipement.
                        new MaterialDialog.Builder(context)
                                .content("Vous êtes connecté via " + finalMode)
                                .positiveText("Oui")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        syncAndResetEquipement();
                                    }
                                })
                                .autoDismiss(false)
                                .show();
                        break;
                    // The version row only displays text; clicking it does nothing.
                    case 401: //Informations sur l'application
                        break;
                    case 500://suppression des données et deconnexion
                        // Because of autoDismiss(false), buttons do not close the dialog on their
                        // own, which is why each callback calls dialog.dismiss(); "Non" only
                        // closes it, "Oui" also runs the reset.
                        new MaterialDialog.Builder(context)
                                .content("Etes-vous sûr de vouloir tout réinitialiser ?\nCette opération va vous déconnecter et supprimer toutes les données.")
                                .negativeText("Non")
                                .positiveText("Oui")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog,
                                                        DialogAction which) {
                                        dialog.dismiss();
                                        syncAndResetEquipement();
                                    }
                                })
                                .autoDismiss(false)
                                .show();

                        break;
                    // Any other id shows the entry's title in an OK-only dialog.
                    default:
                        new MaterialDialog.Builder(context)
                                .content(parametreSelected.getTitle())
                                .positiveText(R.string.alert_dialog_ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog,
                                                        DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .autoDismiss(false)
                                .show();
                        break;
                }

            }
        });
    }

    /**
     * Refuses to reset while filled forms are still waiting to sync; otherwise wipes the local
     * data and session and sends the user to LoginActivity.
     */
    private void syncAndResetEquipement()
    {
        //Les formulaires remplis doivent être synchronisés avant la réinitialisation
        if (DatabaseManager.getInstance().isFormValues2SyncExist()) {
            new MaterialDialog.Builder(context)
                    .content("Des formulaires remplis ne sont pas encore synchronisés.\nVeuillez d'abord les synchroniser depuis l'écran Export.")
                    .positiveText(R.string.alert_dialog_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .show();
            // Returning here leaves every table and preference as it was; the user has to sync
            // from the Export screen first.
            return;
        }

        //Supprimer toutes les données et déconnecter l'utilisateur
        DatabaseManager.getInstance().clearAllTables();
        // Drops only the login and session keys; other stored keys, such as CONNECTION_MODE,
        // remain.
        SharedPreferenceHelper.removeKeys("USERNAME","PASSWORD","IS_LOGGED_IN","USER_ID","REMEMBER_ME","TOKEN");
        // Clears the static session user so other screens no longer see a logged-in user.
        AppSettings.userConnected = null;

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
        // screens belonging to the cleared session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void refreshAppConfiguration()
    {
        // Overwrites the spinner's title and message; later calls to the no-argument
        // showProgressDialog reuse these texts.
        showProgressDialog(getString(R.string.app_name), "Chargement de la configuration...");
        // On success the response text is parsed as JSON and handed to
        // LoginActivity.saveConfiguration; the spinner is hidden on each of the three outcomes.
        AppQueries.initializeData(new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    LoginActivity.saveConfiguration(new JSONObject(result));
                    hideProgressDialog();
                    Toast.makeText(context, "Configuration mise à jour avec succès", Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Log.d(TAG, "Read JSON response Error !!!");
                    hideProgressDialog();
                    Toast.makeText(context, "Erreur lors de la mise à jour de la configuration", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void checkAppUpdate()
    {
        showProgressDialog(getString(R.string.app_name), "Vérification des mises à jour...");
        AppQueries.checkAppVersion(new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                // Hidden before parsing, so the spinner is gone whatever happens below, including
                // in the catch.
                hideProgressDialog();
                try {
                    //Format : {"versionCode": "", "versionName": "", "size": ""}
                    JSONObject response = new JSONObject(result);
                    apkVersionCode = response.getString("versionCode");
                    apkVersionName = response.getString("versionName");
                    apkSize = response.getString("size");

                    String message = "Vous disposez de la dernière version de l'application.";
                    // A string comparison would order versions wrongly, so the code parses it
                    // first: a server value of "42" against a local 41 gives the "version
                    // disponible" message, while 41 or lower keeps the up-to-date message.
                    if (Integer.parseInt(apkVersionCode) > versionCode) {
                        message = "La version " + apkVersionName + " de l'application est disponible (" + apkSize + ").";
                    }

                    new MaterialDialog.Builder(context)
                            .content(message)
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                } catch (Exception e) {
                    // Catching Exception covers both a missing key (JSONException) and a
                    // non-numeric versionCode (NumberFormatException); either one shows an error
                    // toast instead of the dialog.
                    Log.d(TAG, "Read JSON response Error !!!");
                    Toast.makeText(context, "Erreur lors de la vérification des mises à jour", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar Up button is handled here; it closes the screen like Back, and every
        // other item goes to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A new Dialog is created on each call; the context parameter shadows the field of the same
     * name.
     */
    public void openDialogPassword(String title, Context context) {
        // create a Dialog component
        dialogChangePassword = new Dialog(context);
        //tell the Dialog to use dialog_change_password.xml as its layout description
        dialogChangePassword.setTitle(title);
        dialogChangePassword.setContentView(R.layout.dialog_change_password);
        // Only the two buttons close the form; an outside touch is ignored, so typed input is not
        // lost by accident.
        dialogChangePassword.setCanceledOnTouchOutside(false);

        this.edittextOldPassword = (EditText) dialogChangePassword.findViewById(R.id.edittextOldPassword);
        this.edittextNewPassword = (EditText) dialogChangePassword.findViewById(R.id.edittextNewPassword);
        this.edittextConfirmPassword = (EditText) dialogChangePassword.findViewById(R.id.edittextConfirmPassword);
        this.buttonCancel = (Button) dialogChangePassword.findViewById(R.id.buttonCancel);
        this.buttonModify = (Button) dialogChangePassword.findViewById(R.id.buttonModify);

        //Set button on click
        this.buttonModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (old password, non-empty new password, matching
                // confirmation); the first one that fails shows a toast and leaves the form open
                // for correction.
                String oldPWD = edittextOldPassword.getText().toString();
                String newPWD = edittextNewPassword.getText().toString();
                String confirmPWD = edittextConfirmPassword.getText().toString();

                //Tester le mot de passe saisi s'il correspond à celui de l'utilisateur
                if( !oldPWD.equals(currentUser.getPassword()) ) {
                    Toast.makeText(v.getContext(), "L'ancien mot de passe est incorrecte", Toast.LENGTH_LONG).show();
                }
                else if( newPWD.equals("") ) {
                    // Only an exactly empty string is rejected here; any other text passes on to
                    // the confirmation check.
                    Toast.makeText(v.getContext(), "Veuillez saisir un mot de passe valide.", Toast.LENGTH_LONG).show();
                }
                else if( !newPWD.equals(confirmPWD) ) {
                    Toast.makeText(v.getContext(), "Les deux mot de passe sont différents", Toast.LENGTH_LONG).show();
                }
                else{
                    //Demander confirmation avant d'enregistrer le nouveau mot de passe
                    openConfirmDialogPassword("Confirmation", "Voulez-vous vraiment changer de mot de passe ?", newPWD);
                }
            }
        });

        this.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the spinner if one is showing, then closes the form without saving.
                hideProgressDialog();
                dialogChangePassword.cancel();
            }
        });

        //now that the dialog is set up, it's time to show it
        dialogChangePassword.show();
    }

    //Enregistrer le nouveau mot de passe en local (DB)
    public void savePassword(Utilisateur user, String newPWD, final ServerCallback callback) {

        // Mutates the caller's object in place, so the caller must read the old password before
        // this call to be able to restore it.
        user.setChangePwd("1");
        user.setPassword(newPWD);

        try {

                // The server is contacted only after the local update succeeds; its response goes
                // straight to the caller's callback. A failed local update reports onError without
                // any network call.
                if(DatabaseManager.getInstance().update(user)){
                    System.out.println("savePassword-database: Mot de passe changé avec succès!");
                    AppQueries.changePassword(user.getId(), newPWD, callback);
                }
                else{
                    System.out.println("savePassword-database: error");
                    callback.onError("savePassword-database: error");
                }


        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown here is also reported as onError, so the caller's rollback path
            // runs.
            callback.onError("Une exception a été levée...\nMessage : " + e.getMessage());
        }
    }

    public void openConfirmDialogPassword(String title, String message, String newPWD)
    {
        //Alert dialog
        new AlertDialog.Builder(this.context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {

                        // Reuses whatever title and message the spinner last had, for example the
                        // update-check text after a previous check.
                        showProgressDialog();
                        // Read before savePassword runs, because savePassword overwrites the
                        // password on this same object; this value is what the failure paths put
                        // back.
                        final String oldPWD = currentUser.getPassword();

                        //Enregistrer le nouveau mot de passe en local (DB)
                        savePassword(currentUser, newPWD, new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {

                                hideProgressDialog();

                                //Lire le message de retour
                                try {
                                    JSONObject response = new JSONObject(result);
                                    // Missing keys fall back to "000" and "- - -"; any status
                                    // other than "200", including the fallback, counts as a
                                    // refusal.
                                    String status = response.has("status") ? response.getString("status") : "000";
                                    String message = response.has("message") ? response.getString("message") : "- - -";
                                    System.out.println("AppQueries.changePassword : message: "+message+"; status : "+status);
                                    // When REMEMBER_ME is stored as "1", the username is saved
                                    // again so the login screen still has it.
                                    boolean rememberMe = SharedPreferenceHelper.contains("REMEMBER_ME") && SharedPreferenceHelper.get("REMEMBER_ME").equals("1");
                                    if( rememberMe ) {
                                        SharedPreferenceHelper.save("USERNAME", currentUser.getLogin());
                                    }
                                    //Refusé par le serveur : l'ancien mot de passe reste
                                    if( !status.equals("200") ) {
                                        // Refusal: the in-memory user and the database row get the
                                        // previous password back, so the next login still uses it.
                                        currentUser.setPassword(oldPWD);
                                        DatabaseManager.getInstance().update(currentUser);
                                    }
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    // Both the confirmation dialog and the password form are
                                    // closed once the server answer has been handled.
                                    dialog.dismiss();
                                    dialogChangePassword.dismiss();

                                } catch (JSONException e) {
                                    // A response that is not valid JSON closes both dialogs
                                    // without a toast.
                                    Log.d(TAG, "Read JSON response Error !!!");
                                    hideProgressDialog();
                                    dialog.dismiss();
                                    dialogChangePassword.dismiss();
                                }
                                catch (Exception e) {
                                    // Any other error here, such as a missing preference value,
                                    // also closes both dialogs without a toast.
                                    Log.d(TAG, "General error !!!");
                                    hideProgressDialog();
                                    dialog.dismiss();
                                    dialogChangePassword.dismiss();
                                }

                            }

                            @Override
                            public void onError(String message) {
                                // Reached when the local update fails, when savePassword throws,
                                // or when AppQueries.changePassword reports an error.
                                hideProgressDialog();
                                boolean rememberMe = SharedPreferenceHelper.contains("REMEMBER_ME") && SharedPreferenceHelper.get("REMEMBER_ME").equals("1");
                                if( rememberMe ) {
                                    SharedPreferenceHelper.save("USERNAME", currentUser.getLogin());
                                }
                                //Echec en local ou sur le serveur : l'ancien mot de passe reste
                                currentUser.setPassword(oldPWD);
                                // Wrapped separately so a failing rollback write cannot stop the
                                // toast and the dialog dismissals below.
                                try {
                                    DatabaseManager.getInstance().update(currentUser);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                dialogChangePassword.dismiss();
                            }

                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // AlertDialog buttons close the dialog on their own, so "No" just returns to
                    // the still-open password form.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Display progress dialog
     */
    private void showProgressDialog() {

        // The guard stops a second show call on an already visible spinner.
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * Display progress dialog
     */
    private void showProgressDialog(String title, String message) {

        // An empty or null title keeps the spinner's previous title, while the message is always
        // replaced.
        if (!TextUtils.isEmpty(title)) {
            progress.setTitle(title);
        }

        progress.setMessage(message);

        if (!progress.isShowing()) {
            progress.show();
        }
    }


    /**
     * Hide progress dialog
     */
    private void hideProgressDialog() {
        // Safe to call when nothing is showing, which the cancel button and the error branches
        // rely on.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

}
