/*
 * Shows how many forms are filled, synced and not yet synced, and uploads the unsynced ones to the
 * server. When the sync button is confirmed, the stored values waiting for sync are grouped by
 * their FormVictim, and each group is turned into JSON and handed to postData, which posts it
 * through AppQueries. Each success callback marks the victim and its values as synced, writes them
 * back, refreshes the counts with updateView and shows a result dialog. The shared answered
 * counter and the single progress dialog track when every post has answered. onCreateView must run
 * before updateView or the dialog helpers, because it creates the views and the dialog they use.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ExportDataFragment extends Fragment {

    static final String TAG = ExportDataFragment.class.getSimpleName();

    /**
     * Both context and mMainActivity are set from getActivity() in onCreate. Every dialog in this
     * class is built with context.
     */
    Context context;
    Activity mMainActivity;

    TextView tvTotalForm, tvTotalFormSync, tvTotalFormNonSynced;
    Button buttonSync;

    /**
     * Written only by updateView and re-read from the database on each call, so they hold no
     * running totals of their own.
     */
    long totalForm,totalFormSync,totalFormNonSyn;
    // Answers received for the forms of the current sync
    int answered;

    /**
     * Rebuilt in each onCreateView, so it always points at the dialog of this fragment's view.
     */
    private ProgressDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Records in the static MainActivity.CURRENT_STEP that the export screen is now the
        // current step.
        MainActivity.CURRENT_STEP = "export";
        context = getActivity();
        mMainActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_export_data, container, false);


        tvTotalForm = viewRoot.findViewById(R.id.textview_total_form);
        tvTotalFormSync = viewRoot.findViewById(R.id.textview_total_form_synced);
        tvTotalFormNonSynced = viewRoot.findViewById(R.id.textview_total_form_not_synced);
        buttonSync = viewRoot.findViewById(R.id.button_sync_all);

        // Built with the context saved in onCreate. It is a spinner that cannot be cancelled, so
        // neither the back button nor a tap outside hides it while posts are pending.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        // The counts are filled in as soon as the text views exist, before any sync.
        updateView();

        buttonSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the database reports nothing waiting for sync, only an information dialog is
                // shown and nothing is posted.
                if (DatabaseManager.getInstance().isFormValues2SyncExist()) {
                    new MaterialDialog.Builder(ExportDataFragment.this.context)
                            .title(R.string.app_name)
                            .content("Synchroniser les données ?")
                            .negativeText(R.string.alert_dialog_no)
                            .positiveText(R.string.alert_dialog_yes)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The confirmation is dismissed first, so the spinner is the
                                    // only dialog left while the posts are sent.
                                    dialog.dismiss();
                                    showProgressDialog(getString(R.string.app_name), "Synchronisation en cours...");
                                    try {

                                        // The state "filled" with sync false is the same pair that
                                        // updateView counts as not synced, so every group posted
                                        // here is one of the forms in that count.
                                        Map<FormVictim, List<FormValues>> groupedFormValueMap = DatabaseManager.getInstance().getGroupedFormValuesOfFormVictim("filled", false);

                                        Object[] keys = groupedFormValueMap.keySet().toArray();
                                        // Reset before any post so that the comparison with the
                                        // total in onSuccess counts only the answers for this
                                        // sync.
                                        answered = 0;

                                        if (keys != null) {
                                            for (int i = 0; i < keys.length; i++) {
                                                FormVictim fvKey = (FormVictim) keys[i];
                                                List<FormValues> formValues = groupedFormValueMap.get(fvKey);
                                                // The values are attached to the victim before it is
                                                // serialised, so the JSON for each victim carries
                                                // its own group.
                                                fvKey.setFormValues(formValues);

                                                JSONObject jsonObject = fvKey.toJSON();
                                                String data = jsonObject.toString();
                                                // onSuccess hides the spinner with the last answer.
                                                int[] resp = postData(i + 1, keys.length, fvKey, formValues, data);

                                                Log.d("for_loop", "response" + resp);
                                            }
                                        }

                                    } catch (Exception e) {
                                        // An exception while grouping or serialising hides the
                                        // spinner. Posts already sent still answer through their
                                        // callbacks.
                                        e.printStackTrace();
                                        hideProgressDialog();
                                    }
                                }
                            })
                            .autoDismiss(false)
                            .show();

                } else {
                    // Shown when the database reports no values to sync.
                    new MaterialDialog.Builder(ExportDataFragment.this.context)
                            .title(R.string.app_name)
                            .content("Aucune données à sycnhroniser")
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

            }
        });

        return viewRoot;
    }

    /**
     * pos is the 1-based position of this group and total is the number of groups; both are used
     * only in the result text and in the answered check. The counters are one-element arrays
     * because the anonymous callback can only capture effectively final locals. The array returned
     * holds the counts as they stand when postData returns.
     */
    public int[] postData(int pos, int total, FormVictim fvKey, List<FormValues> formValues, String json) {
        final int[] resp_ok = {0};
        final int[] resp_no = {0};
        AppQueries.postFormVictims(json, "POST", new ServerCallback() {

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "onSuccess-postFormVictims:" + result);

                try {
                    JSONObject jsonResp = new JSONObject(result);
                    // The reply must be JSON with an integer formVictimId. If it is not, the
                    // exception is logged and the victim keeps its old state, but the loop below
                    // still marks its values as synced.
                    int idFormVictim = jsonResp.getInt("formVictimId");

                    fvKey.setServerId(idFormVictim);
                    fvKey.setEtat("saved");
                    // The state "saved" with sync true is the pair that updateView counts as
                    // synced, so after the write this victim moves from the unsynced count to the
                    // synced one.
                    fvKey.setSync(true);

                    // The write counts as saved when getNumLinesChanged is above zero. This result
                    // is only logged.
                    boolean update_fv = (DatabaseManager.getInstance().createOrUpdate(fvKey).getNumLinesChanged() > 0);

                    Log.d(TAG, "fvkey id: " + idFormVictim + " , saved = " +  update_fv);

                } catch (Exception e) {
                    Log.d(TAG, "postFormVictims-onSuccess-json-error: " + e.getMessage());
                }

                for (FormValues formValue : formValues) {
                    formValue.setSync(true);
                }


                boolean saved;
                try {
                    // saved picks the success or error text of the result dialog. Any exception
                    // counts as false.
                    saved = DatabaseManager.getInstance().createList(formValues);
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                }
                Log.d(TAG, "formValues saved = " + saved);


                // Cleared only after createList has run. updateView then reads the counts back
                // from the database, not from memory. A screen already left shows nothing more.
                formValues.clear();
                if (!isAdded()) return;
                updateView();

                // The text shows this item's position; for example, the second of three groups
                // reads "(2/3)".
                new MaterialDialog.Builder(ExportDataFragment.this.context)
                        .title(R.string.app_name)
                        .content(saved ? "Synchronisation terminé ("+pos+"/"+total+")" : "Erreur lors de la synchronisation ("+pos+"/"+total+")")
                        .positiveText(R.string.text_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)
                        .show();

                // Shown again after the result dialog so the spinner stays up while other items
                // are still pending, whatever order their answers come in.
                showProgressDialog(getString(R.string.app_name), "Synchronisation en cours... ");
                    resp_ok[0] += 1;


                // answered is shared by every callback of the sync. With three groups, the third
                // answer to arrive brings it to 3 and hides the spinner, even after a reshow
                // above.
                if(++answered == total ){
                    hideProgressDialog();
                }

            }




            @Override
            public void onError(String result) {
                Log.d(TAG, "onError-postFormVictims:" + result);
                if (!isAdded()) return;

                // The check above returns before updateView, so the counts are refreshed only
                // while the fragment's views are attached.
                updateView();

                    resp_no[0] += 1;
                // Errors are counted too, so a later success can still bring answered to the
                // total. For example, one error followed by two successes reaches 3 of 3.
                answered++;

                // Hidden on any error even if other posts are still pending. A later success shows
                // it again.
                hideProgressDialog();
                Toast.makeText(getActivity(), "onError-postFormVictims:" + result, Toast.LENGTH_SHORT).show();
            }
        });
        return new int[]{resp_ok[0], resp_no[0]};
    }



    public boolean isData2SyncExist() {
        return false;
    }

    /**
     * Reads the three counts from the database and writes each one as a plain decimal integer.
     * Called from onCreateView and from each callback while the fragment is attached, so it needs
     * the text views created in onCreateView.
     */
    public void updateView() {

        totalForm = DatabaseManager.getInstance().countAllFormsFilled();
        Log.d(TAG, "totalForm :" + totalForm);
        tvTotalForm.setText(String.format(Locale.FRENCH,"%d", totalForm));


        totalFormSync = DatabaseManager.getInstance().countAllFormsSynced("saved", true);
        Log.d(TAG, "totalFormSync :" + totalFormSync);
        tvTotalFormSync.setText(String.format(Locale.FRENCH,"%d", totalFormSync));


        totalFormNonSyn = DatabaseManager.getInstance().countAllFormsSynced("filled", false);
        Log.d(TAG, "totalFormNonSyn :" + totalFormNonSyn);
        tvTotalFormNonSynced.setText(String.format(Locale.FRENCH,"%d", totalFormNonSyn));

    }


    /**
     * Shows the dialog with whatever title and message it already has, and only if it is hidden.
     */
    private void showProgressDialog() {

        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * A null or empty title keeps the previous title, while the message is always replaced.
     * Because show is skipped when the dialog is already visible, repeated calls from callbacks
     * only change its text.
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
     * Does nothing if the dialog is not showing.
     */
    private void hideProgressDialog() {

        if (progress.isShowing()) {
            progress.dismiss();
        }
    }


}
