/*
 * Looks up a survivor code on the server, copies the returned form links into the local database,
 * then moves to the victim list. The search button rejects an empty code. Otherwise it shows a
 * spinner and calls AppQueries.searchSurvivorFiles, whose callback hides the spinner on every
 * path. In onSuccess, an empty JSON array gives a not-found dialog. Each entry of a non-empty
 * array becomes Form, Utilisateur, Victim, Folder and FormVictim records, saved unless the same
 * link is already stored. A toast then reports whether a new victim row was inserted, and
 * VictimListFragment is pushed. onError shows the server's text in a dialog.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.TimeUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSurvivorFragment extends Fragment {

    final String TAG = SearchSurvivorFragment.class.getSimpleName();
    Context context;
    /**
     * Built in onCreate, bound to this fragment's activity; hideProgressDialog acts on it.
     */
    private ProgressDialog progress;
    EditText editTextSurvivorCode;
    private Button buttonSearch;
    String operation = "";
    String from = "";
    String goTo = "";
    String victimId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        MainActivity.CURRENT_STEP = "search_survivor";
        this.context = getActivity();
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_survivor, container,false);

        editTextSurvivorCode = (EditText) view.findViewById(R.id.edittextFullname);

        buttonSearch = (Button) view.findViewById(R.id.btnSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editTextSurvivorCode.getText().toString();
                // Only an exactly empty string is rejected. A code made of spaces is sent as
                // typed.
                if(code.equals(""))
                {
                    new MaterialDialog.Builder(context)
                            .title(R.string.app_name)
                            .content("Vous n'avez saisi aucun code")
                            .positiveText(R.string.text_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                }
                else
                {
                    // Each outcome of the callback dismisses this spinner, through the guarded
                    // hideProgressDialog.
                    showProgressDialog();

                    AppQueries.searchSurvivorFiles(code, new ServerCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try
                            {
                                // A body that is not a JSON array throws JSONException, which is
                                // caught below and shown as a toast with the parser message.
                                JSONArray tableau = new JSONArray(result);
                                if(tableau.length() == 0)
                                {
                                    hideProgressDialog();

                                    new MaterialDialog.Builder(context)
                                            .title(R.string.app_name)
                                            .content("Code introuvable.\nVeuillez réessayer")
                                            .positiveText(R.string.text_ok)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .autoDismiss(false)
                                            .show();
                                }
                                else
                                {
                                    // One local victim id is generated per search and shared by
                                    // every entry in the response, so all entries attach to the
                                    // same local victim, or to the one already stored for the code.
                                    final String victimID = Utils.generateRandomString();
                                    // Counts victim inserts that changed at least one row. It only
                                    // chooses the toast text.
                                    int nouveau = 0;

                                    for(int i=0; i < tableau.length(); i++)
                                    {
                                        try {
                                            JSONObject formVictimJsonItem = tableau.getJSONObject(i);
                                            // isNull is also true for a missing key, so absent or
                                            // null fields become 0 or "" instead of throwing.
                                            Integer idServeurFormVictim = !formVictimJsonItem.isNull("formVictimId") ? formVictimJsonItem.getInt("formVictimId") : 0;
                                            String idServeurSurvivor = !formVictimJsonItem.isNull("idVictim") ? formVictimJsonItem.getString("idVictim") : "";
                                            Integer idFormulaire = !formVictimJsonItem.isNull("idForm") ? formVictimJsonItem.getInt("idForm") : 0;
                                            Integer idDossier = !formVictimJsonItem.isNull("idFolder") ? formVictimJsonItem.getInt("idFolder") : 0;
                                            String dateDerniereMisejour = !formVictimJsonItem.isNull("lastupdate") ? formVictimJsonItem.getString("lastupdate") : "";
                                            String userId = !formVictimJsonItem.isNull("createdBy") ? formVictimJsonItem.getString("createdBy") : "";

                                            Form form = new Form(idFormulaire);
                                            Utilisateur utilisateur = new Utilisateur(userId);
                                            // lastupdate is parsed with a fixed year-month-day 'T'
                                            // hour-minute-second pattern and no zone part.
                                            Date dateMaj = TimeUtils.string2Date(dateDerniereMisejour,
                                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRENCH));

                                            // An entry already stored for the same form, survivor
                                            // code, folder and server id is skipped completely.
                                            FormVictim existingFormVictim = DatabaseManager.getInstance().getFormVictim(idFormulaire, code, idDossier, idServeurFormVictim);
                                            if (existingFormVictim == null) {
                                                // The victim is built with the id shared by this
                                                // search and the searched code, marked as synced and
                                                // owned by the connected user. It is stored only if
                                                // no victim matches below.
                                                Victim victim = new Victim(victimID, code);
                                                victim.setSync(true);
                                                victim.setUser(AppSettings.userConnected);

                                                Folder dossier = Utils.createFolder(idDossier);
                                                // Each link gets its own random local id and the
                                                // state "research". Keeping the server id lets the
                                                // duplicate check above recognise this entry on a
                                                // later search.
                                                FormVictim formVictim = new FormVictim(Utils.generateRandomString(), dossier, form, victim, utilisateur, "research", dateMaj);
                                                formVictim.setServerId(idServeurFormVictim);
                                                formVictim.setSync(true);

                                                // The searched code is matched against the FULLNAME
                                                // column. A victim row is inserted only when nothing
                                                // matches. Otherwise, as for later entries of the
                                                // same response, the entry goes to the stored
                                                // victim.
                                                Victim existingVictim = (Victim) DatabaseManager.getInstance().getByColumn(Victim.class, code, "FULLNAME");

                                                if(existingVictim == null)
                                                {
                                                    // When the insert reports zero changed rows, the
                                                    // link still points at this new victim object, but
                                                    // nouveau is not increased.
                                                    int linesChanged = DatabaseManager.getInstance().createOrUpdate(victim).getNumLinesChanged();
                                                    if (linesChanged > 0) nouveau++;
                                                }
                                                else formVictim.setVictim(existingVictim);

                                                // The user record is written by createOrUpdate for
                                                // every new entry, whether or not it already exists.
                                                DatabaseManager.getInstance().createOrUpdate(utilisateur).getNumLinesChanged();

                                                Folder existingFolder = (Folder) DatabaseManager.getInstance().getById(Folder.class, idDossier);
                                                if(existingFolder == null) {
                                                    DatabaseManager.getInstance().createOrUpdate(dossier).getNumLinesChanged();
                                                }

                                                // The link is saved last, after its victim, user and
                                                // folder have been written.
                                                DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
                                            }
                                        } catch (SQLException sqle) {
                                            sqle.printStackTrace();
                                            hideProgressDialog();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            hideProgressDialog();
                                        }
                                    }

                                    clearField();
                                    hideProgressDialog();

                                    // The text depends only on victim inserts, so entries added to
                                    // a victim already stored still give "Code déjà existant".
                                    String libelle = nouveau == 0 ? "Code déjà existant" : "Rechercher terminé";

                                    Toast.makeText(context, libelle, Toast.LENGTH_SHORT).show();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("goto", "victims_list");
                                    bundle.putString("from", "search_survivor");
                                    // Navigation happens however many entries were saved,
                                    // including none.
                                    MainActivity.pushFragment(context, VictimListFragment.class, bundle);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideProgressDialog();
                                Toast.makeText(context, "Erreur :\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(String result) {
                            hideProgressDialog();
                            Log.d(TAG, "searchSurvivorFiles-onError : " + result);

                            new MaterialDialog.Builder(context)
                                    .content("Erreur :\n"+result)
                                    .positiveText(R.string.alert_dialog_ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .autoDismiss(false)
                                    .show();
                        }
                    });
                }
            }
        });

        return view;
    }

    private void clearField() {
        editTextSurvivorCode.setText("");
    }


    private void showProgressDialog() {
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * Changes the title only when one is given, but always replaces the message, which stays in
     * effect for later calls to the one-argument overload.
     */
    private void showProgressDialog(String title, String message) {
        if (!TextUtils.isEmpty(title)) {
            progress.setTitle(title);
        }
        progress.setMessage(message);
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * Dismissing only a showing dialog keeps repeated calls harmless, as happens when an entry
     * fails and the final hide also runs.
     */
    private void hideProgressDialog() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }
}
