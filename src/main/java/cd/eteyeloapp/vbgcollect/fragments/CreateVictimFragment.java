/*
 * Takes a survivor code typed into a masked field and, after the user confirms, checks whether the
 * code is known locally, then on the server. It then either imports the server's matching records
 * into the local database or posts a new victim and stores it locally. onCreate reads the
 * navigation arguments and prepares the shared progress dialog and today's date, and onCreateView
 * wires the field and the save button and can prefill the field from a stored victim.
 * searchCodeOnServer always runs first and hands off to saveCodeOnServer only when the server
 * returns an empty array. The victimId and victim fields link the prefill step to the save step,
 * which then edits the loaded victim instead of creating one.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.FormType;
import cd.eteyeloapp.vbgcollect.helper.MaskedWatcher;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.TimeUtils;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.j256.ormlite.dao.Dao;
import com.libizo.CustomEditText;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateVictimFragment extends Fragment {

    static final String TAG = CreateVictimFragment.class.getSimpleName();

    /**
     * Holds the open date picker, non-null while one is showing, so showDatePickerDialog opens at
     * most one at a time; its dismiss listener resets it to null.
     */
    private DatePickerDialog datePickerDialog = null;
    /**
     * Day-month-year pattern used both to parse the field's text and to format a picked date;
     * timeZone is taken from it so the picker's calendars use the same zone.
     */
    private SimpleDateFormat displayFormat;
    private TimeZone timeZone;

    /**
     * Navigation arguments filled in onCreate, each defaulting to an empty string so the
     * equals("") checks never meet null; operation is read from the "back" key.
     */
    String operation = "", from = "", goTo = "", victimId = "";

    CustomEditText editTextFullName;
    /**
     * Set by loadDetailVictim; saveCodeOnServer edits this instance when a victimId was passed.
     */
    Victim victim;
    private Button btnSave;

    /**
     * Creation date stamped on new victims; falls back to the device clock when
     * Constants.getNowDate throws ParseException.
     */
    Date today;

    /**
     * Host activity captured in onCreate; the server callbacks use it for dialogs, toasts and
     * MainActivity.pushFragment.
     */
    Context context;

    /**
     * Built in onCreate, bound to this fragment's activity. hideProgressDialog relies on this
     * field.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Records in MainActivity's shared static which screen is current.
        MainActivity.CURRENT_STEP = "new_victim";
        context = getActivity();

        // Built once and shared by both showProgressDialog overloads and hideProgressDialog; it
        // cannot be cancelled, so it stays up until a callback hides it.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        try {
            displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
            timeZone = displayFormat.getTimeZone();

            today = Constants.getNowDate();
        } catch (ParseException e) {
            e.printStackTrace();
            today = new Date();
        }

        // Arguments are optional; without them every navigation field stays empty and the screen
        // starts blank in create mode.
        Bundle args = getArguments();
        if (args != null) {
            operation = args.getString("back", "");
            from = args.getString("from", "");
            goTo = args.getString("goto", "");
            victimId = args.getString("victimId", ""); // Avoid null
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_victim, container, false);

        editTextFullName = view.findViewById(R.id.edittextFullname);
        // Applies a fixed input mask to the survivor code as it is typed.
        MaskedWatcher watcher = new MaskedWatcher("????##/#/##/@@@@@@/@@@@@@@@@@");
        editTextFullName.addTextChangedListener(watcher);

        ImageView imView = view.findViewById(R.id.imageview_codage_survivante);

        // Lets the user pinch to zoom and pan the reference image.
        ImageMatrixTouchHandler touchHandler = new ImageMatrixTouchHandler(context);
        imView.setOnTouchListener(touchHandler);
        btnSave = view.findViewById(R.id.btnSave);

        // Runs after editTextFullName is found because loadDetailVictim writes into it.
        if(!victimId.equals("")) {
            loadDetailVictim(victimId);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fullName = editTextFullName.getText().toString();
                // An empty field shows a notice instead of searching; text made only of spaces is
                // not empty and goes on to the search.
                if(!fullName.equals("")) {
                    // autoDismiss(false) means each button callback must dismiss the dialog
                    // itself.
                    new MaterialDialog.Builder(CreateVictimFragment.this.context)
                            .title(R.string.app_name)
                            .content(R.string.text_confirm_to_save_victim)
                            .negativeText(R.string.text_cancel)
                            .positiveText(R.string.text_save)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // The search starts only after the positive answer, with the
                                    // text read when the save button was pressed.
                                    searchCodeOnServer(fullName);
                                }
                            }).autoDismiss(false)
                            .show();
                }else {
                    new MaterialDialog.Builder(CreateVictimFragment.this.context)
                            .title(R.string.app_name)
                            .content("Vous n'avez saisi aucun code")
                            .positiveText(R.string.text_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).autoDismiss(false).show();
                }
            }
        });

        return view;
    }

    /**
     * Parses the field's current text with displayFormat, falling back to now when it cannot be
     * read, and opens the picker at that day; a picked day is written back as text and its Date is
     * kept in the view's tag.
     */
    private void showDatePickerDialog(Context context, EditText editText) {
        if (datePickerDialog == null) {
            String textVal = editText.getText().toString();
            Date date = TimeUtils.string2Date(textVal, displayFormat);
            if (date == null){
                date = new Date();
            }

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeZone(timeZone);
            calendar.setTime(date);

            datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeZone(timeZone);
                    // DatePicker gives a zero-based month, as Calendar expects; the time of day
                    // stays that of the moment of picking.
                    calendar.set(year, month, day);
                    editText.setText(displayFormat.format(calendar.getTime()));
                    editText.setTag(calendar.getTime());
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    datePickerDialog = null;
                }
            });
            datePickerDialog.show();
        }
    }

    /**
     * Empties the code field once a search or save has finished.
     */
    private void clearField() {
        editTextFullName.setText("");
    }

    /**
     * Shows the dialog with its current title and message; does nothing if it is already visible.
     */
    private void showProgressDialog() {
        if (progress != null && !progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * An empty title keeps the previous one, while the message is always replaced.
     */
    private void showProgressDialog(String title, String message) {
        if (progress != null) {
            if (!TextUtils.isEmpty(title)) {
                progress.setTitle(title);
            }
            progress.setMessage(message);
            if (!progress.isShowing()) {
                progress.show();
            }
        }
    }

    private void hideProgressDialog() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Looks the victim up by primary key; when none matches, the field stays empty and victim
     * stays null, and SQL errors are only printed.
     */
    private void loadDetailVictim(String victimId) {
        try {
            victim = (Victim) DatabaseManager.getInstance().getById(Victim.class, victimId);
            if (victim != null) {
                editTextFullName.setText(victim.getFullName());
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }

    /**
     * Order of checks: the local database first, then the server; only a server answer of an empty
     * JSON array leads to saveCodeOnServer.
     */
    private void searchCodeOnServer (final String researchedCode) {
        showProgressDialog(this.getString(R.string.app_name), "Recherche en cours...");

        // A locally known code makes no network call and goes straight to the victim list.
        if (DatabaseManager.getInstance().isVictimExist(researchedCode)) {
            hideProgressDialog();
            Bundle args = new Bundle();
            args.putString("goto", "victims_list");
            args.putString("from", "search_survivor");
            MainActivity.pushFragment(context , VictimListFragment.class, args);
        }else {
            AppQueries.searchSurvivorFiles(researchedCode, new ServerCallback() {
                @Override
                public void onSuccess(String message) {

                    try {
                        JSONArray array = new JSONArray(message);

                        // An empty array means the server has no record of this code, so it is
                        // created.
                        if (array.length() == 0){
                            hideProgressDialog();
                            saveCodeOnServer(researchedCode);
                        }else {
                            // One random code is drawn for the whole response, so every row
                            // imported from it points to the same local victim code.
                            String victimId = Utils.generateRandomString();

                            int numLines = 0;

                            // Errors are caught per row, so a bad row is skipped and the remaining
                            // rows are still imported, although the progress dialog is hidden at
                            // the first failure.
                            for(int i = 0; i < array.length(); i++){
                                try{
                                    JSONObject obj = array.getJSONObject(i);

                                    // Null JSON fields become 0 or an empty string, so a row
                                    // without formVictimId is matched and saved with server id 0.
                                    Integer serverFormVictimId = obj.isNull("formVictimId")? 0 : obj.getInt("formVictimId");
                                    String idVictim = obj.isNull("idVictim")? "" : obj.getString("idVictim");
                                    Integer idForm = obj.isNull("idForm")? 0 : obj.getInt("idForm");
                                    Integer idFolder = obj.isNull("idFolder")? 0 : obj.getInt("idFolder");
                                    String lastUpdateText = obj.isNull("lastupdate")? "" : obj.getString("lastupdate");
                                    String createdBy = obj.isNull("createdBy")? "" : obj.getString("createdBy");

                                    FormVictim formVictim;
                                    Form form = new Form(idForm);
                                    Utilisateur user = new Utilisateur(createdBy);
                                    // The server's lastupdate is read with a seconds-precision
                                    // pattern that carries no zone.
                                    Date lastUpdate = TimeUtils.string2Date(lastUpdateText, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRENCH));

                                    // Matches on form, survivor code, folder and server id. A row
                                    // repeated in the same response finds the one inserted earlier
                                    // in this loop and is skipped.
                                    FormVictim existingFormVictim = DatabaseManager.getInstance().getFormVictim(idForm, researchedCode, idFolder, serverFormVictimId);
                                    if (existingFormVictim == null) {
                                        // Marked as synced because the record comes from the
                                        // server; its full name is the searched survivor code.
                                        Victim newVictim = new Victim(victimId, researchedCode);
                                        newVictim.setSync(true);
                                        newVictim.setUser(AppSettings.userConnected);

                                        Folder folder = Utils.createFolder(idFolder);
                                        formVictim = new FormVictim(Utils.generateRandomString(), folder, form, newVictim, user, "research", lastUpdate);

                                        // set server ID
                                        formVictim.setServerId(serverFormVictimId);
                                        formVictim.setSync(true);

                                        // The victim is inserted only if no row has this code in
                                        // FULLNAME, and numLines counts only such inserts; for
                                        // example, three rows for a new code give numLines 1,
                                        // because the second and third rows find the row inserted
                                        // by the first.
                                        Victim existingVictim = (Victim) DatabaseManager.getInstance().getByColumn(Victim.class, researchedCode, "FULLNAME");
                                        if (existingVictim == null){
                                            if (DatabaseManager.getInstance().createOrUpdate(newVictim).getNumLinesChanged() > 0){
                                                numLines++;
                                            }
                                        }

                                        // The user row is upserted so the form entry's user
                                        // exists; the change count is ignored.
                                        DatabaseManager.getInstance().createOrUpdate(user).getNumLinesChanged();

                                        // The folder is inserted only when its id is not stored
                                        // yet, so an existing folder row is not overwritten.
                                        Folder savedFolder = (Folder) DatabaseManager.getInstance().getById(Folder.class, idFolder);
                                        if (savedFolder == null){
                                            DatabaseManager.getInstance().createOrUpdate(folder).getNumLinesChanged();
                                        }

                                        // Saved last, after the victim, user and folder rows it
                                        // refers to.
                                        DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
                                    }
                                } catch (SQLException sqlException){
                                    sqlException.printStackTrace();
                                    hideProgressDialog();

                                } catch (Exception e){
                                    e.printStackTrace();
                                    hideProgressDialog();
                                }
                            }


                            // Runs whatever happened to the individual rows: the field is cleared,
                            // the dialog hidden, the notice shown and the victim list opened.
                            clearField();
                            hideProgressDialog();

                            // numLines 0 means no new victim row was written for this code.
                            Toast.makeText(context, (numLines == 0 )? "Code déjà existant" : "Recherche terminé", Toast.LENGTH_SHORT).show();

                            new MaterialDialog.Builder(context)
                                    .title(R.string.app_name)
                                    .content("Ce code a déjà été enregistré. \nVeuillez compléter les autres offres de services")
                                    .positiveText(R.string.alert_dialog_ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).autoDismiss(false).show();

                            // Same arguments as the local-hit branch, so both paths end on the
                            // victim list.
                            Bundle args = new Bundle();
                            args.putString("goto", "victims_list");
                            args.putString("from", "search_survivor");
                            MainActivity.pushFragment(context , VictimListFragment.class, args);
                        }
                    }catch (JSONException jsonException){
                        jsonException.printStackTrace();
                        hideProgressDialog();
                        Toast.makeText(context, "Erreur :\n" + jsonException.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String message) {
                    // A server failure leaves the database untouched and the user on this screen.
                    hideProgressDialog();
                    Log.d(TAG, "searchSurvivorFiles-onError : " + message);

                    new MaterialDialog.Builder(CreateVictimFragment.this.context)
                            .content("Erreur :\n"+message)
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).autoDismiss(false).show();

                }
            });
        }
    }

    /**
     * Creates the victim on the server and, only after the server accepts it, locally. The primary
     * code is a fresh random string. The entered survivor code goes into fullName. A victim opened
     * for correction keeps its code and its other fields; only its fullName changes.
     */
    private void saveCodeOnServer(String researchedCode) {
        showProgressDialog(this.getString(R.string.app_name), "Enregistrement en cours...");

        // With no victimId a fresh Victim is built; otherwise the instance loaded by
        // loadDetailVictim is edited.
        final Victim victim = victimId.equals("") ? new Victim() : this.victim;
        if (victimId.equals("")) {
            victim.setCode(Utils.generateRandomString());
            // New victims get fixed defaults for area, sex and birthdate, today as creation date
            // and the connected user as owner.
            victim.setIdArea("2");
            victim.setSex("F");
            victim.setBirthdate(new Date());
            victim.setCreatedDate(today);
            victim.setUser(AppSettings.userConnected);
        }
        victim.setFullName(researchedCode);

        // Nothing is written locally until the server accepts the post.
        AppQueries.postVictims(victim, new ServerCallback() {
            @Override
            public void onSuccess(String message) {

                try {
                    // Set before the local write so the stored row is already marked as sent.
                    victim.setSync(true);
                    // The returned status tells whether the row was inserted or updated, which
                    // decides the block below.
                    Dao.CreateOrUpdateStatus status = DatabaseManager.getInstance().createOrUpdate(victim);

                    // One empty "creation" entry is added per FICHE form, with no folder and no
                    // last update. This happens only when the victim row was newly created.
                    if (status.isCreated()){
                        List<FormVictim> formVictims = new ArrayList<>();
                        List<Form> forms = DatabaseManager.getInstance().getForms(FormType.FICHE);
                        for (Form form: forms) {
                            // Refers to the form and the victim through new objects holding only
                            // their keys.
                            FormVictim formVictim = new FormVictim(
                                    Utils.generateRandomString(),
                                    null,
                                    new Form(form.getId()),
                                    new Victim(victim.getCode()),
                                    AppSettings.userConnected,
                                    "creation",
                                    null
                            );
                            formVictims.add(formVictim);
                        }

                        try{
                            // save list of formVictim
                            DatabaseManager.getInstance().createList(formVictims);
                        }catch (Exception exception){
                            hideProgressDialog();
                            exception.printStackTrace();
                        }

                    }
                }catch (SQLException sqlException){
                    // A failed local write of the victim returns early, without the success
                    // dialog, even though the server already accepted the victim.
                    hideProgressDialog();
                    sqlException.printStackTrace();
                    Toast.makeText(context, "Une erreur s'est produite lors de l'enregistrement du code du/de la survivant(e)", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached once the victim row is stored, even if its forms failed above.
                Log.d(TAG, "postVictims-success: " + message);
                Toast.makeText(context, "Enregistrement réussi", Toast.LENGTH_SHORT).show();

                hideProgressDialog();

                // Asks whether to open the forms now; both answers clear the field.
                new MaterialDialog.Builder(context)
                    .title(R.string.app_name)
                    .content(R.string.text_select_form_list_question)
                    .negativeText(R.string.text_no)
                    .positiveText(R.string.text_yes)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            clearField();
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            clearField();
                            // Opens the FICHE form list for the saved victim, passing its code and
                            // full name.
                            Bundle args = new Bundle();
                            args.putString("goto", "form_list");
                            args.putString("from", "victims_list");
                            args.putString("victimId", victim.getCode());
                            args.putString("victimName", victim.getFullName());
                            args.putString("formType", FormType.FICHE.getValue());
                            MainActivity.pushFragment(context , FormListFragment.class, args);

                            dialog.dismiss();
                        }
                    }).autoDismiss(false).show();
            }

            @Override
            public void onError(String message) {
                // On failure nothing is stored locally, but the edited victim keeps its new full
                // name in memory.
                hideProgressDialog();
                Log.d(TAG, "postVictims-error: " + message);

                Toast.makeText(CreateVictimFragment.this.context, "Une erreur s'est produite lors de l'enregistrement du code du/de la survivant(e)", Toast.LENGTH_SHORT).show();

                // The single button only closes the error dialog.
                new MaterialDialog.Builder(CreateVictimFragment.this.context)
                        .title(R.string.app_name)
                        .content("Erreur : "+message)
                        .positiveText(R.string.text_yes)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).autoDismiss(false).show();
            }
        });
    }
}
