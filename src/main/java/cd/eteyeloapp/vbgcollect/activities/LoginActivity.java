/*
 * Runs the login screen: it checks the local area tables, resumes a saved session, and otherwise
 * authenticates the typed credentials against the server and the local database. onCreate prepares
 * the shared progress dialog and the views, and wires the login button so that it saves the chosen
 * server address and then calls connection. connection follows one of two paths, depending on
 * whether any user row exists locally. On a first login it creates the user, stores the form
 * configuration through saveConfiguration and the areas from loadTerritorial. On later logins it
 * refreshes the user from the server while checking the local password at the same time. Both
 * paths end in userRedirection, which either starts MainActivity with the session keys saved or
 * sets usercnx and opens openDialogPassword, whose confirmation goes through savePassword and ends
 * in startTheApp.
 */
package cd.eteyeloapp.vbgcollect.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.AreaType;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.entities.mock.InitializationData;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, one shared progress dialog and usercnx, which the nested server callbacks and
 * the password dialogs all read and write on the same activity instance.
 */
public class LoginActivity extends AppCompatActivity {


    /**
     * Prefix for every Log.d call in this activity, so the login, initialization and territorial
     * messages can be filtered together.
     */
    final String TAG = LoginActivity.class.getSimpleName();

    /**
     * The three password fields are rebound each time openDialogPassword builds a new dialog, so
     * the modify listener always reads the dialog most recently shown.
     */
    EditText edittextUser, edittextOldPassword, edittextNewPassword, edittextConfirmPassword;
    ShowHidePasswordEditText passwordEditText;
    Button buttonLogin, buttonCancel, buttonModify;
    TextView textviewChangeIP;
    CheckBox checkbox_remember;
    Context context;
    /**
     * Set once in onCreate, from Constants.getNowDate or from the device clock if that throws, and
     * later used as the creation date of the first default report.
     */
    Date today;
    private SimpleDateFormat displayFormat;
    private TimeZone timeZone;
    private RadioGroup radioConnectionModeGroup;
    private RadioButton radioConnectionModeButton;

    /**
     * One dialog is reused for every step; the show and hide helpers check isShowing first, so
     * calling them twice in a row neither stacks dialogs nor fails.
     */
    private ProgressDialog progress;

    /**
     * The user waiting for a password change: userRedirection sets it, the password dialogs read
     * and update it, and while it is non-null the server-login callback in connection's second
     * path does not redirect.
     */
    Utilisateur usercnx;
    final String defaultPassword = "123456";

    private DatePickerDialog datePickerDialog = null;


    /**
     * Prepares the screen and its dependencies, clears the session when reference data is missing,
     * and skips straight to MainActivity when a saved session matches a local user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        // The helper must be initialized before any contains, get or save call below, because all
        // of them read the same preference store.
        SharedPreferenceHelper.initialize(this);

        // The shortcut is added only when the flag key is absent; storing "1" afterwards makes
        // every later launch skip this block.
        if(!SharedPreferenceHelper.contains("IS_ICON_CREATED")){
            Utils.addAppShortcut(context);
            SharedPreferenceHelper.save("IS_ICON_CREATED", "1");
        }

        // Constants.getNowDate can throw ParseException; in that case today falls back to the
        // device's current date and time, so it is never left null.
        try {
            displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
            timeZone = displayFormat.getTimeZone();
            today = Constants.getNowDate();
        } catch (ParseException e) {
            e.printStackTrace();
            today = new Date();
        }

        // Built before any callback can call showProgressDialog; setCancelable(false) and
        // setCanceledOnTouchOutside(false) keep the spinner up until the code hides it.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        checkbox_remember = (CheckBox) findViewById(R.id.checkboxRememberMe);

        edittextUser = (EditText) findViewById(R.id.edittextUsername);
        passwordEditText = (ShowHidePasswordEditText) findViewById(R.id.edittextPassword);

        buttonLogin = (Button) findViewById(R.id.buttonLogin);

        radioConnectionModeGroup = (RadioGroup) findViewById(R.id.radioConnectionModeGroup);

        textviewChangeIP = (TextView) findViewById(R.id.tvChangeIP);


        // The database manager must be initialized before the getInstance calls that follow in
        // this method.
        DatabaseManager.init(context);

        // If either the area type table or the area table is empty, the stored session keys and
        // the in-memory user are cleared, so the auto-login check below fails and a fresh login
        // reloads the areas. Example: 4 area types and 0 areas give hasAreas false and clear the
        // session.
        try{
            boolean hasAreaTypes = DatabaseManager.getInstance().countAll(AreaType.class) > 0;
            boolean hasAreas = DatabaseManager.getInstance().countAll(Area.class) > 0;
            if(!(hasAreaTypes && hasAreas)){
                Toast.makeText(context, "data doesn't exist\ndisconnect now", Toast.LENGTH_LONG).show();
                SharedPreferenceHelper.removeKeys("USERNAME", "PASSWORD", "IS_LOGGED_IN", "USER_ID", "REMEMBER_ME", "TOKEN");
                AppSettings.userConnected = null;
            }
        }catch (SQLException sqlException){
            sqlException.printStackTrace();
        }

        // Auto-login needs IS_LOGGED_IN equal to "1" and also a local Utilisateur whose LOGIN
        // column matches the stored USERNAME; if no such row exists, the login form stays on
        // screen.
        boolean isUserConnected = SharedPreferenceHelper.contains("IS_LOGGED_IN") && SharedPreferenceHelper.get("IS_LOGGED_IN").equals("1");
        if(isUserConnected){

            String username = SharedPreferenceHelper.get("USERNAME");

            try {
                AppSettings.userConnected = (Utilisateur) DatabaseManager.getInstance().getByColumn(Utilisateur.class, username, "LOGIN");
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }

            // finish removes the login screen from the back stack, so pressing back in
            // MainActivity does not return here.
            if(AppSettings.userConnected != null){
                startActivity(new Intent(context, MainActivity.class));
                super.finish();
            }
        }

        // Reads the form at click time, so the values typed or checked last are the ones sent.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = edittextUser.getText().toString();
                String password = passwordEditText.getText().toString();
                boolean rememberMe = checkbox_remember.isChecked();

                // The tag of the checked radio button picks the server address stored under
                // SERVER_ADDRESS before the request; a tag other than "APN" or "INTERNET" leaves
                // the previously saved address and mode unchanged.
                int selectedButtonId = radioConnectionModeGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                radioConnectionModeButton = (RadioButton) findViewById(selectedButtonId);

                String connectionMode = radioConnectionModeButton.getTag().toString();
                if(connectionMode.equals("APN")){
                    SharedPreferenceHelper.save("SERVER_ADDRESS", Constants.SERVER_ADDRESS_APN);
                    SharedPreferenceHelper.save("CONNECTION_MODE", "APN");
                }else if(connectionMode.equals("INTERNET")){
                    SharedPreferenceHelper.save("SERVER_ADDRESS", Constants.SERVER_ADDRESS_INTERNET);
                    SharedPreferenceHelper.save("CONNECTION_MODE", "INTERNET");
                }

                // Re-initializes the database manager right before connection, which calls
                // getInstance at once.
                DatabaseManager.init(context);
                connection(context, username, password, rememberMe);

            }
        });

        // The change-IP link is hidden but keeps its listener, so showing it again is enough to
        // reach Utils.openIPAdressDialog.
        textviewChangeIP.setVisibility(View.INVISIBLE);
        textviewChangeIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIPAdressDialog(context);
            }
        });

    }

    /**
     * Sends {"username": ..., "password": ...} to the server. When no local user exists, only the
     * server decides, and success also downloads the configuration and areas. Otherwise the server
     * call is made and the local password is checked right away, so either answer can redirect.
     */
    void connection(Context context, String username, String password, boolean rememberMe){

        JSONObject credentialObj = new JSONObject();
        try {
            credentialObj.put("username", username);
            credentialObj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // First-login path: with no local user there is nothing to check offline, so the server
        // response alone decides.
        if (!DatabaseManager.getInstance().isUsersExist()) {

            showProgressDialog(getString(R.string.app_name), "Authentification en cours...");
            AppQueries.login(credentialObj.toString(), new ServerCallback() {
                @Override
                public void onSuccess(String result) {
                    Utilisateur user = null;

                    try {

                        // The login response must hold id, token and userName; getString throws
                        // when any of them is missing, which sends control to the catch below with
                        // user set to null.
                        JSONObject object = new JSONObject(result);
                        String userId = object.getString("id");
                        String token = object.getString("token");
                        String userName = object.getString("userName");

                        // The token is stored first so that the initialization and territorial
                        // requests issued below can use it.
                        SharedPreferenceHelper.save("TOKEN", token);

                        // changePwd "1" makes userRedirection go straight to MainActivity; the
                        // typed password is stored so that later logins can be checked locally by
                        // checkUserLoginAndPassword.
                        user = new Utilisateur();
                        user.setId(userId);
                        user.setLogin(userName);
                        user.setNomComplet(userName);
                        user.setChangePwd("1");
                        user.setPassword(password);

                        DatabaseManager.getInstance().create(user);
                    }catch (Exception ex){
                        hideProgressDialog();
                        Log.d(TAG, "login-onSuccess-error: " + ex.getMessage());
                        user = null;
                    }

                    // loadTerritorial is called right after initializeData is issued, not from its
                    // callback, so this code does not order their completions; both report to the
                    // same progress dialog.
                    if(user != null){
                        showProgressDialog(getString(R.string.app_name), "Chargement de la configuration...");
                        // An effectively final copy is needed because the anonymous callbacks
                        // below capture it.
                        Utilisateur finalUser = user;
                        /*BEGIN: INITIALIZATION*/
                        AppQueries.initializeData(new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {

                                try {

                                    // The result must carry the forms, groups, fields and
                                    // valeursPredefinies arrays that saveConfiguration reads; a
                                    // missing array throws and lands in the catch below.
                                    JSONObject jsonResult = new JSONObject(result);

                                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();

                                    // The configuration is stored before userRedirection starts
                                    // MainActivity, and a failure here skips the redirection
                                    // entirely.
                                    saveConfiguration(jsonResult);

                                    Log.d(TAG, "Y E A H");

                                    // With changePwd "1", this saves the session keys, starts
                                    // MainActivity and finishes this activity; the code below
                                    // still runs inside this callback.
                                    userRedirection(finalUser, rememberMe);

                                    // A default report is created once per first login; its code
                                    // is "REPORT-" followed by the current time in milliseconds,
                                    // e.g. 1234 gives "REPORT-1234", and it is saved under
                                    // CURRENT_REPORT_CODE and used as the full name too.
                                    Victim firstDefaultReport = new Victim();
                                    String code = "REPORT-"+System.currentTimeMillis();
                                    SharedPreferenceHelper.save("CURRENT_REPORT_CODE", code);

                                    firstDefaultReport.setCode(code);
                                    firstDefaultReport.setFullName(code);
                                    firstDefaultReport.setIdArea("2");

                                    firstDefaultReport.setSex("X");
                                    firstDefaultReport.setBirthdate(new Date());
                                    firstDefaultReport.setCreatedDate(today);
                                    // AppSettings.userConnected was set by userRedirection just
                                    // above, so the report is linked to the user who just logged
                                    // in.
                                    firstDefaultReport.setUser(AppSettings.userConnected);

                                    // The report is posted only when no local victim has this full
                                    // name, and it is written locally only after the server
                                    // accepts it.
                                    if(!DatabaseManager.getInstance().isVictimExist(firstDefaultReport.getFullName())) {
                                        AppQueries.postVictims(firstDefaultReport, new ServerCallback() {
                                            @Override
                                            public void onSuccess(String result) {

                                                try {

                                                    // Marking it synchronized before saving records that
                                                    // the server already has this report.
                                                    firstDefaultReport.setSync(true);
                                                    DatabaseManager.getInstance().createOrUpdate(firstDefaultReport).getNumLinesChanged();

                                                }catch (SQLException ex){
                                                    hideProgressDialog();
                                                    ex.printStackTrace();
                                                }catch (Exception ex){
                                                    hideProgressDialog();
                                                    ex.printStackTrace();
                                                }

                                                Log.d(TAG, "postVictims-success: "+result);
                                                hideProgressDialog();
                                            }

                                            @Override
                                            public void onError(String result) {
                                                hideProgressDialog();
                                                Log.d(TAG, "postVictims-error: "+result);
                                                Toast.makeText(context, "Erreur à l'enregistrement du code de rapport", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }

                                }
                                catch (Exception ex){
                                    Log.d(TAG, "initializeData-onSuccess-error: "+ex.getMessage());
                                    hideProgressDialog();
                                    // Still on the login screen, the configuration is not
                                    // stored: the user goes too, so that the next login is a
                                    // first login again and loads it.
                                    if (!isFinishing()) {
                                        try {
                                            DatabaseManager.getInstance().delete(finalUser);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(context, "Erreur chargement de la configuration", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }

                            // The user row is deleted so that isUsersExist is false again and the
                            // next attempt takes this first-login path and retries the
                            // configuration download.
                            @Override
                            public void onError(String result) {
                                hideProgressDialog();
                                Log.d(TAG, "initializeData-onError : "+result);
                                try {
                                    DatabaseManager.getInstance().delete(finalUser);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The server message stays on screen until OK is pressed, because
                                // autoDismiss is off and the button dismisses the dialog
                                // explicitly.
                                new MaterialDialog.Builder(context)
                                        .content(result)
                                        .positiveText(R.string.alert_dialog_ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .show();
                            }
                        });
                        /*END: INITIALIZATION*/

                        /*BEGIN: TERRITORIAL*/
                        AppQueries.loadTerritorial(new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {

                                // Fills both lists in memory first; the database is written only
                                // after the whole array has been parsed.
                                List<Area> areaList = new ArrayList<>();
                                List<AreaType> areaTypeList = new ArrayList<>();

                                try {
                                    JSONArray jsonArrayAreas = new JSONArray(result);

                                    for (int i = 0; i < jsonArrayAreas.length(); i++) {

                                        JSONObject jsonAreaObj = jsonArrayAreas.getJSONObject(i);

                                        // Null fields become 0 for ids and "" for texts, so an
                                        // area with no parent gets idParent 0.
                                        int id = jsonAreaObj.isNull("areaId") ? 0 : jsonAreaObj.getInt("areaId");
                                        int idParent = jsonAreaObj.isNull("idParent") ? 0 : jsonAreaObj.getInt("idParent");
                                        String idAreaType = jsonAreaObj.isNull("idAreaType") ? "" : jsonAreaObj.getString("idAreaType");

                                        String name = jsonAreaObj.isNull("name") ? "" : jsonAreaObj.getString("name");
                                        String code = jsonAreaObj.isNull("code") ? "" : jsonAreaObj.getString("code");
                                        String details = jsonAreaObj.isNull("details") ? "" : jsonAreaObj.getString("details");

                                        // The area type id is used for both constructor arguments;
                                        // whether areas sharing a type id produce one list entry
                                        // depends on AreaType.equals, which contains uses.
                                        // Example: type ids "1", "1", "2" give two entries when
                                        // equals compares the ids.
                                        AreaType objectAreaType = new AreaType(idAreaType, idAreaType);

                                        Area objectArea = new Area();
                                        objectArea.setAreaId(id);
                                        objectArea.setIdParent(idParent);
                                        objectArea.setIdAreaType(objectAreaType);
                                        objectArea.setName(name);
                                        objectArea.setCode(code);
                                        objectArea.setDetails(details);

                                        if (!areaTypeList.contains(objectAreaType))
                                            areaTypeList.add(objectAreaType);

                                        areaList.add(objectArea);

                                    }

                                    // Types are saved before areas because each area refers to its
                                    // type object.
                                    try {
                                        DatabaseManager.getInstance().createList(areaTypeList);
                                        DatabaseManager.getInstance().createList(areaList);
                                    }catch (Exception ex){
                                        hideProgressDialog();
                                        ex.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hideProgressDialog();
                                }
                            }

                            @Override
                            public void onError(String result) {
                                hideProgressDialog();
                                Log.d(TAG, "loadTerritorial-error: "+result);
                                Toast.makeText(context, "Erreur chargement territoriale", Toast.LENGTH_SHORT).show();
                            }
                        }, 300);
                        /*END: TERRITORIAL*/
                    }else{
                        // Reached when the login response could not be parsed or saved; the
                        // spinner was already hidden in the catch, and hiding it again does
                        // nothing.
                        hideProgressDialog();
                        new MaterialDialog.Builder(context)
                                .content("user is null")
                                .positiveText(R.string.alert_dialog_ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {

                                        dialog.dismiss();
                                    }
                                })
                                .autoDismiss(false)
                                .show();
                    }
                }

                @Override
                public void onError(String result) {
                    // The server error text is shown as it is, and the user stays on the login
                    // form.
                    hideProgressDialog();
                    Log.d(TAG, "login-onError : "+result);

                    new MaterialDialog.Builder(context)
                            .content(result)
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                }
            });

        }else {

            // Later-login path: the server request is issued first, then the local check below
            // runs at once without waiting for the server answer.
            showProgressDialog(getString(R.string.app_name), "Authentification en cours...");
            AppQueries.login(credentialObj.toString(), new ServerCallback() {
                @Override
                public void onSuccess(String result) {

                    try {

                        JSONObject object = new JSONObject(result);
                        String userId = object.getString("id");
                        String token = object.getString("token");
                        String userName = object.getString("userName");

                        SharedPreferenceHelper.save("TOKEN", token);

                        Utilisateur user = new Utilisateur();
                        user.setId(userId);
                        user.setLogin(userName);
                        user.setNomComplet(userName);
                        user.setChangePwd("1");
                        user.setPassword(password);

                        // createOrUpdate refreshes the existing row with the server id and name,
                        // the typed password and changePwd "1".
                        DatabaseManager.getInstance().createOrUpdate(user);

                        // Redirects only if the activity is still running and no password change
                        // is pending; when the local check below already redirected and called
                        // finish, isFinishing is true and this is skipped.
                        if (!isFinishing() && usercnx == null)
                            userRedirection(user, rememberMe);

                        // Areas are downloaded again on every server login in this path, with the
                        // same parsing as in the first-login path.
                        AppQueries.loadTerritorial(new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {

                                List<Area> areaList = new ArrayList<>();
                                List<AreaType> areaTypeList = new ArrayList<>();

                                try {
                                    JSONArray jsonArrayAreas = new JSONArray(result);

                                    for (int i = 0; i < jsonArrayAreas.length(); i++) {

                                        JSONObject jsonAreaObj = jsonArrayAreas.getJSONObject(i);

                                        int id = jsonAreaObj.isNull("areaId") ? 0 : jsonAreaObj.getInt("areaId");
                                        int idParent = jsonAreaObj.isNull("idParent") ? 0 : jsonAreaObj.getInt("idParent");
                                        String idAreaType = jsonAreaObj.isNull("idAreaType") ? "" : jsonAreaObj.getString("idAreaType");

                                        String name = jsonAreaObj.isNull("name") ? "" : jsonAreaObj.getString("name");
                                        String code = jsonAreaObj.isNull("code") ? "" : jsonAreaObj.getString("code");
                                        String details = jsonAreaObj.isNull("details") ? "" : jsonAreaObj.getString("details");

                                        AreaType objectAreaType = new AreaType(idAreaType, idAreaType);

                                        Area objectArea = new Area();
                                        objectArea.setAreaId(id);
                                        objectArea.setIdParent(idParent);
                                        objectArea.setIdAreaType(objectAreaType);
                                        objectArea.setName(name);
                                        objectArea.setCode(code);
                                        objectArea.setDetails(details);

                                        if (!areaTypeList.contains(objectAreaType))
                                            areaTypeList.add(objectAreaType);

                                        areaList.add(objectArea);

                                    }

                                    try {
                                        DatabaseManager.getInstance().createList(areaTypeList);
                                        DatabaseManager.getInstance().createList(areaList);
                                    }catch (Exception ex){
                                        hideProgressDialog();
                                        ex.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hideProgressDialog();
                                }
                            }

                            @Override
                            public void onError(String result) {
                                hideProgressDialog();
                                Log.d(TAG, "loadTerritorial-error: "+result);
                                Toast.makeText(context, "Erreur chargement territoriale", Toast.LENGTH_SHORT).show();
                            }
                        }, 300);


                    }catch (Exception ex){
                        Log.d(TAG, "login-onSuccess-error: "+ex.getMessage());
                    }
                }

                @Override
                public void onError(String result) {
                    hideProgressDialog();
                    Log.d(TAG, "login-onError : "+result);

                    new MaterialDialog.Builder(context)
                            .content(result)
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                }
            });

            // Returns "login-password-ok", "login-ok" (the login exists but the password differs)
            // or "login-not-exist". The first redirects at once from local data; the second shows
            // the wrong-credentials dialog; the third hides the spinner and leaves the answer to
            // the server callback above.
            String userLoginStatus = DatabaseManager.getInstance().checkUserLoginAndPassword(username, password);
            if (userLoginStatus.equals("login-password-ok")) {
                Utilisateur user = DatabaseManager.getInstance().UserAuthentication(username, password);
                if (user != null) {
                    userRedirection(user, rememberMe);
                }
            } else if (userLoginStatus.equals("login-ok")) {
                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_login_incorrect)
                        .positiveText(R.string.alert_dialog_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)
                        .show();
                hideProgressDialog();
            } else if (userLoginStatus.equals("login-not-exist")) {
                hideProgressDialog();
            }
        }

    }


    //Enregistrer la configuration (formulaires, groupes, champs et valeurs prédéfinies) reçue du serveur
    public static void saveConfiguration(JSONObject jsonResult) throws JSONException {

        // Each of the four arrays is required: getJSONArray throws JSONException when one is
        // missing, the exception reaches the caller, and nothing is stored because the database is
        // written only at the end.
        JSONArray formsList = jsonResult.getJSONArray("forms");
        JSONArray groupsList = jsonResult.getJSONArray("groups");
        JSONArray fieldsList = jsonResult.getJSONArray("fields");
        JSONArray predefinedValuesList = jsonResult.getJSONArray("valeursPredefinies");

        List<Form> forms =  new ArrayList<>();
        for(int i=0; i<formsList.length(); i++){

            JSONObject formObj = formsList.getJSONObject(i);
            // Only id is required; a null text becomes "", a null flag becomes false and a null
            // order becomes 0. Example: {"id": 3, "etat": null} gives etat false and
            // ordreAffichage 0.
            Integer idForm = formObj.getInt("id");
            String libelleForm = formObj.isNull("intitule") ? "" : formObj.getString("intitule");
            Boolean etatForm = !formObj.isNull("etat") && formObj.getBoolean("etat");
            Integer ordreAffichageForm = formObj.isNull("ordreAffichage") ? 0 : formObj.getInt("ordreAffichage");
            String observationForm = formObj.isNull("observation") ? "" : formObj.getString("observation");
            Boolean obligatoireForm = !formObj.isNull("obligatoire") && formObj.getBoolean("obligatoire");

            Form form = new Form(idForm, libelleForm, ordreAffichageForm, obligatoireForm, observationForm, etatForm);
            forms.add(form);
        }

        List<GroupField> groupFields =  new ArrayList<>();
        for(int i=0; i<groupsList.length(); i++){

            JSONObject groupObj = groupsList.getJSONObject(i);
            Integer idGroup = groupObj.getInt("id");
            String libelleGroup = groupObj.isNull("intitule") ? "" : groupObj.getString("intitule");
            Boolean etatGroup = !groupObj.isNull("etat") && groupObj.getBoolean("etat");
            Integer ordreAffichageGroup = groupObj.isNull("ordreAffichage") ? 0 : groupObj.getInt("ordreAffichage");
            Integer idFormGroup = groupObj.isNull("idForm") ? 0 : groupObj.getInt("idForm");

            // A group refers to its form only through a Form built from the id; a missing idForm
            // becomes form id 0.
            GroupField gf = new GroupField(idGroup, libelleGroup, ordreAffichageGroup, new Form(idFormGroup), etatGroup);
            groupFields.add(gf);
        }

        List<FormField> formFieldList =  new ArrayList<>();
        for(int i=0; i<fieldsList.length(); i++){

            JSONObject fieldObj = fieldsList.getJSONObject(i);
            Integer idField = fieldObj.getInt("id");
            String codeField = fieldObj.isNull("code") ? "" : fieldObj.getString("code");
            Integer idGroupField = fieldObj.isNull("idGroupField") ? 0 : fieldObj.getInt("idGroupField");
            Boolean etatField = !fieldObj.isNull("etat") && fieldObj.getBoolean("etat");
            String libelleField = fieldObj.isNull("intitule") ? "" : fieldObj.getString("intitule");
            String formatField = fieldObj.isNull("format") ? "" : fieldObj.getString("format");
            Boolean obligatoireField = !fieldObj.isNull("obligatoire") && fieldObj.getBoolean("obligatoire");
            Boolean valeurPredefinieField = !fieldObj.isNull("valeurPredefinie") && fieldObj.getBoolean("valeurPredefinie");
            Integer ordreAffichageField = fieldObj.isNull("ordreAffichage") ? 0 : fieldObj.getInt("ordreAffichage");

            // A field refers to its group only through a GroupField built from the id, with 0 when
            // idGroupField is null.
            FormField formField = new FormField(idField, codeField, libelleField, formatField, obligatoireField, valeurPredefinieField, ordreAffichageField, new GroupField(idGroupField), etatField);
            formFieldList.add(formField);
        }


        List<ValeurPredefinie> predefinedValues =  new ArrayList<>();
        for(int i=0; i<predefinedValuesList.length(); i++){

            JSONObject predefinedValueObj = predefinedValuesList.getJSONObject(i);
            Integer idPredefValue = predefinedValueObj.getInt("id");
            String codePredefValue = predefinedValueObj.isNull("code") ? "" : predefinedValueObj.getString("code");
            String libellePredefValue = predefinedValueObj.isNull("intitule") ? "" : predefinedValueObj.getString("intitule");
            String ignoreFormField = predefinedValueObj.isNull("ignoreFormField") ? "" : predefinedValueObj.getString("ignoreFormField");
            String requiredFormField = predefinedValueObj.isNull("requiredFormField") ? "" : predefinedValueObj.getString("requiredFormField");
            Integer gotoFormField = predefinedValueObj.isNull("gotoFormField") ? 0 : predefinedValueObj.getInt("gotoFormField");
            // Unlike the other integers, a null idFormField stays null instead of 0, while
            // gotoFormField falls back to 0.
            Integer idFormField = predefinedValueObj.isNull("idFormField") ? null : Integer.valueOf(predefinedValueObj.getInt("idFormField"));
            Boolean etatPredefValue = !predefinedValueObj.isNull("etat") && predefinedValueObj.getBoolean("etat");
            Boolean editablePredefValue = !predefinedValueObj.isNull("editable") && predefinedValueObj.getBoolean("editable");

            ValeurPredefinie pdv = new ValeurPredefinie(idPredefValue, codePredefValue, libellePredefValue, new FormField(idFormField), editablePredefValue, ignoreFormField, requiredFormField, gotoFormField, etatPredefValue);
            predefinedValues.add(pdv);
        }


        // All four lists go to the database in a single saveInitializationData call.
        InitializationData initializationData = new InitializationData(forms, groupFields, formFieldList, predefinedValues);
        DatabaseManager.getInstance().saveInitializationData(initializationData);
    }


    /**
     * Hides the spinner, then checks changePwd: null or "0" stores the user in usercnx and opens
     * the password-change dialog; any other value, such as the "1" set after a server login, opens
     * the session.
     */
    public void userRedirection(Utilisateur user, boolean rememberMe){

        hideProgressDialog();

        if(user.getChangePwd() == null){
            usercnx = user;
            openDialogPassword("Changer mot de passe", context);
        }else{
            String changePwd = user.getChangePwd();
            if(changePwd.equals("0")){
                usercnx = user;
                openDialogPassword("Changer mot de passe", context);
            }else{
                AppSettings.userConnected = user;
                startActivity(new Intent(context, MainActivity.class));

                // These keys are what onCreate reads on the next launch to resume the session
                // without the form.
                SharedPreferenceHelper.save("USERNAME", user.getLogin());
                SharedPreferenceHelper.save("IS_LOGGED_IN", "1");
                SharedPreferenceHelper.save("USER_ID", user.getId());
                SharedPreferenceHelper.save("REMEMBER_ME", rememberMe ? "1" : "0");

                // Finishing removes the login screen from the back stack once MainActivity has
                // been started.
                super.finish();
            }
        }

    }


    /**
     * Builds a new dialog on every call. The modify button checks, in this order, that the old
     * password matches usercnx, that the new one is not empty and that the two new entries are
     * equal; only then does it ask for confirmation.
     */
    public void openDialogPassword(String title, Context context){

        Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.dialog_change_password);
        dialog.setCanceledOnTouchOutside(false);

        edittextOldPassword = (EditText)dialog.findViewById(R.id.edittextOldPassword);
        edittextNewPassword = (EditText)dialog.findViewById(R.id.edittextNewPassword);
        edittextConfirmPassword = (EditText)dialog.findViewById(R.id.edittextConfirmPassword);

        buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
        buttonModify = (Button)dialog.findViewById(R.id.buttonModify);

        buttonModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = edittextOldPassword.getText().toString();
                String newPassword = edittextNewPassword.getText().toString();
                String confirmPassword = edittextConfirmPassword.getText().toString();

                // The comparison uses the password stored on usercnx, which is the one typed at
                // login or the one kept in the local row.
                if(!oldPassword.equals(usercnx.getPassword())){
                    Toast.makeText(v.getContext(), "L'ancien mot de passe est incorrecte", Toast.LENGTH_LONG).show();
                }else if(newPassword.equals("")){
                    Toast.makeText(v.getContext(), "Veuillez saisir un mot de passe valide.", Toast.LENGTH_LONG).show();
                }else if(!newPassword.equals(confirmPassword)){
                    Toast.makeText(v.getContext(), "Les deux mot de passe sont différents", Toast.LENGTH_LONG).show();
                }else{
                    openConfirmDialogPassword("Confirmation", "Voulez-vous vraiment changer de mot de passe ?", newPassword);
                }

            }
        });

        // Cancel closes the dialog but leaves usercnx set, which keeps the server-login callback
        // in connection from redirecting afterwards.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProgressDialog();
                dialog.cancel();
            }
        });

        dialog.show();

    }


    /**
     * Writes changePwd "1" and the new password to the local row first and calls the server only
     * if that update succeeds; a failed or throwing update goes straight to
     * serverCallback.onError. Reverting the local row on a server refusal is left to the caller.
     */
    public void savePassword(Utilisateur user, String newPassword, ServerCallback serverCallback){

        user.setChangePwd("1");
        user.setPassword(newPassword);
        try{
            if(DatabaseManager.getInstance().update(user))
            {
                System.out.println("savePassword-database: Mot de passe changé avec succès!");

                AppQueries.changePassword(
                        user.getId(),
                        newPassword,
                        serverCallback
                );

            }else {
                System.out.println("savePassword-database: error");
                serverCallback.onError("savePassword-database: error");
            }
        }catch (Exception e){
            e.printStackTrace();
            serverCallback.onError("Une exception a été levée...\nMessage : "+e.getMessage());
        }

    }


    /**
     * updated is a one-element array so that the anonymous callbacks can write to it; the method
     * returns whatever it holds at the moment it exits.
     */
    public boolean savePassword(Utilisateur user, String newPassword){

        final boolean[] updated = {false};
        // The old password is kept so that every failure branch can restore it and set changePwd
        // back to "0", which makes userRedirection ask for a change again next time.
        String oldPassword = user.getPassword();
        user.setChangePwd("1");
        user.setPassword(newPassword);

        try{
            if(DatabaseManager.getInstance().update(user))
            {
                System.out.println("savePassword-database: Mot de passe changé avec succès!");

                AppQueries.changePassword(
                        user.getId(),
                        newPassword,
                        new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {
                                hideProgressDialog();

                                try {
                                    /**
                                     * result JSON-STRING FORMAT:
                                     * {
                                     *      status: '',
                                     *      message: ''
                                     * }
                                     * */

                                    JSONObject jsonMessage = new JSONObject(result);
                                    // Missing keys fall back to "000" and "- - -", and "000"
                                    // selects the default branch of the switch below.
                                    String status = jsonMessage.has("status") ? jsonMessage.getString("status") : "000";
                                    String message = jsonMessage.has("message") ? jsonMessage.getString("message") : "- - -";

                                    System.out.println("AppQueries.changePassword : message: "+message+"; status : "+status);

                                    // "200" means the server accepted the change; "201" means it
                                    // refused, so the local row is reverted; any other status only
                                    // shows a generic error.
                                    switch (status){
                                        case "200":{
                                            //statut : 200: update success
                                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                            updated[0] = true;

                                            break;
                                        }
                                        case "201":{
                                            user.setChangePwd("0");
                                            user.setPassword(oldPassword);
                                            DatabaseManager.getInstance().update(user);

                                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                            updated[0] = false;
                                            break;
                                        }
                                        default:{
                                            Toast.makeText(context, "Une erreur s'est produite lors de la mise à jour de votre mot de passe", Toast.LENGTH_LONG).show();
                                            updated[0] = false;
                                        }
                                    }
                                }catch (JSONException ex){
                                    Log.d(TAG, "Read JSON response Error !!!");
                                    hideProgressDialog();
                                }
                                catch (Exception ex){
                                    Log.d(TAG, "General error !!!");
                                    hideProgressDialog();
                                }

                            }

                            @Override
                            public void onError(String errorMessage) {

                                updated[0] = false;

                                hideProgressDialog();

                                user.setChangePwd("0");
                                user.setPassword(oldPassword);

                                try {
                                    DatabaseManager.getInstance().update(user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                );

            }else {
                // The local update failed, so the server is not called and the row is reset to the
                // old password with changePwd "0".
                updated[0] = false;
                hideProgressDialog();

                user.setChangePwd("0");
                user.setPassword(oldPassword);

                try {
                    DatabaseManager.getInstance().update(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            updated[0] = false;
        }

        return updated[0];
    }


    /**
     * On yes, shows the spinner and changes the password through the callback version of
     * savePassword. On no, the alert simply closes and the password dialog stays open.
     */
    public void openConfirmDialogPassword(String title, String message, String newPassword){

        new AlertDialog.Builder(context)
                //set title
                .setTitle(title)
                //set message
                .setMessage(message)
                .setCancelable(false)
                //set positive button
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        showProgressDialog();

                        // Must be read before savePassword, which overwrites the password on this
                        // same usercnx object, so that the refusal branches can restore it.
                        String oldPassword = usercnx.getPassword();
                        savePassword(
                            usercnx,
                            newPassword,
                            new ServerCallback() {
                                @Override
                                public void onSuccess(String result) {
                                /**
                                 * result JSON-STRING FORMAT:
                                 * {
                                 *      status: '',
                                 *      message: ''
                                 * }
                                 * */
                                    try {
                                        JSONObject jsonMessage = new JSONObject(result);
                                        String status = jsonMessage.has("status") ? jsonMessage.getString("status") : "000";
                                        String message = jsonMessage.has("message") ? jsonMessage.getString("message") : "- - -";

                                        System.out.println("AppQueries.changePassword : message: " + message + "; status : " + status);

                                        // When REMEMBER_ME is "1", the login is saved under
                                        // USERNAME whatever the server status turns out to be.
                                        if (SharedPreferenceHelper.contains("REMEMBER_ME") && SharedPreferenceHelper.get("REMEMBER_ME").equals("1")) {
                                            SharedPreferenceHelper.save("USERNAME", usercnx.getLogin());
                                        }

                                        hideProgressDialog();

                                        switch (status) {
                                            // Success: the alert closes and startTheApp opens
                                            // MainActivity with usercnx as the connected user.
                                            case "200": {

                                                //statut : 200: update success
                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                                dialog.dismiss();
                                                startTheApp(usercnx);

                                                break;
                                            }
                                            // Refused: the local row goes back to the old password
                                            // with changePwd "0", and the user stays on the login
                                            // screen.
                                            case "201": {

                                                usercnx.setChangePwd("0");
                                                usercnx.setPassword(oldPassword);
                                                DatabaseManager.getInstance().update(usercnx);

                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                                dialog.dismiss();
                                                break;
                                            }
                                            default: {
                                                Toast.makeText(context, "Une erreur s'est produite lors de la mise à jour de votre mot de passe", Toast.LENGTH_LONG).show();
                                                dialog.dismiss();
                                            }
                                        }

                                        // userConnected is set to usercnx after every status that
                                        // parsed, including the refused ones.
                                        AppSettings.userConnected = usercnx;

                                    } catch (JSONException ex) {
                                        Log.d(TAG, "Read JSON response Error !!!");
                                        hideProgressDialog();
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        Log.d(TAG, "General error !!!");
                                        hideProgressDialog();
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {

                                    // Reached both when the local update failed inside
                                    // savePassword and when the server call reports an error; in
                                    // both cases the row is reverted to force a password change
                                    // next time.
                                    hideProgressDialog();

                                    if (SharedPreferenceHelper.contains("REMEMBER_ME") && SharedPreferenceHelper.get("REMEMBER_ME").equals("1")) {
                                        SharedPreferenceHelper.save("USERNAME", usercnx.getLogin());
                                    }

                                    usercnx.setChangePwd("0");
                                    usercnx.setPassword(oldPassword);
                                    try {
                                        DatabaseManager.getInstance().update(usercnx);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Toast.makeText(context, "Echec lors de la modification du mot de passe.", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();

                                }
                            }
                        );

                    }
                })
                //set negative button
                .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Reuses whatever title and message the dialog last had.
     */
    private void showProgressDialog() {
        // show new progress dialog
        if (!progress.isShowing()) {
            progress.show();
        }
    }


    // show new progress dialog
    private void showProgressDialog(String title, String message) {

        // An empty title leaves the previous title in place; the message is always replaced, even
        // while the dialog is showing, so the text changes from "Authentification en cours..." to
        // "Chargement de la configuration..." in the same dialog.
        if (!TextUtils.isEmpty(title)) {
            progress.setTitle(title);
        }

        progress.setMessage(message);

        if (!progress.isShowing()) {
            progress.show();
        }
    }


    // dismiss the progress dialog
    private void hideProgressDialog() {
        // Only dismisses a dialog that is showing, so the many error branches can call this one
        // after another.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }


    /**
     * Unlike userRedirection, this saves only IS_LOGGED_IN and USERNAME, not USER_ID or
     * REMEMBER_ME; USERNAME is read from AppSettings.userConnected, so it must be assigned first.
     */
    private void startTheApp(Utilisateur user){

        startActivity(new Intent(context, MainActivity.class));
        AppSettings.userConnected = user;

        SharedPreferenceHelper.save("IS_LOGGED_IN", "1");
        SharedPreferenceHelper.save("USERNAME", AppSettings.userConnected.getLogin());

        super.finish();

    }

}
