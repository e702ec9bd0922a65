/*
 * Shows the list of forms of one type, either victim forms (fiches) or monthly reports, and opens
 * the chosen one in FormPageFragment after a series of checks. onCreate reads the navigation
 * arguments and sets up the progress dialog and the reference date. onCreateView loads the forms
 * through DatabaseManager and, for fiches, marks each one with the state and creation date of the
 * victim's matching record before handing them to FormAdapter. The adapter's view holders call
 * onItemSelected, which gates fiches on the state of the victim's general information form, asks
 * for a date with showDatePickerDialog and refuses dates after today. openFormPage turns the date
 * into a month folder, creates or updates the victim-form record and pushes FormPageFragment with
 * a bundle of ids; reports also depend on a report code kept in SharedPreferenceHelper and
 * registered on the server through AppQueries.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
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
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.adapters.FormAdapter;
import cd.eteyeloapp.vbgcollect.adapters.SelectableFormViewHolder;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.FormType;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.TimeUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered as the item listener of FormAdapter in onCreateView, so each tap on a form row
 * reaches onItemSelected with that row's Form. Most state lives in fields filled by onCreate and
 * onCreateView and read later by the dialog and server callbacks.
 */
public class FormListFragment extends Fragment implements SelectableFormViewHolder.OnItemSelectedListener {
    /**
     * Log tag used by the server callbacks that register a report code.
     */
    static final String TAG = FormListFragment.class.getSimpleName();

    /**
     * Built in onCreate, bound to this fragment's activity; hideProgressDialog acts on it.
     */
    private ProgressDialog progress;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set to the host activity in onCreate and used by every dialog, toast and fragment push in
     * this class.
     */
    Context context;
    FormAdapter adapter;
    SearchView mSearchView;
    /**
     * The default time zone taken from displayFormat in onCreate; both calendars in
     * showDatePickerDialog use it, so the preset day and the picked day are read in the same zone.
     */
    TimeZone timeZone;
    /**
     * Reference day from Constants.getNowDate, or the current moment when that throws
     * ParseException. It presets the date picker and becomes the created date of a new report
     * victim.
     */
    Date today;
    SimpleDateFormat displayFormat;
    Activity mMainActivity;
    /**
     * Static, so this list is shared by every instance of the fragment. onCreateView clears the
     * list object held before and then replaces the reference with a fresh query result, which
     * also empties the list of any older adapter still holding that object.
     */
    private static List<Form> formList = new ArrayList<>();
    /**
     * Per-victim form records. It stays empty on a new instance when no general information record
     * is found for victimId, and then no row in the fiche list is marked as filled.
     */
    private List<FormVictim> formVictimList = new ArrayList<>();
    TextView textview_detail_adresse, textviewSelectedPersonDetails;
    Form formSelected = null;
    /**
     * The victim's general information Form, carrying the state and period copied from its record.
     * It is null when there is no victimId or no such record; then forms that already have a
     * record open nothing, and forms without one skip the date comparison.
     */
    Form formInfoGen = null;
    /**
     * Navigation arguments read in onCreate. formType alone picks the fiche or the report branch
     * in onCreateView, onItemSelected and openFormPage.
     */
    String operation = "";
    String from = "";
    String goTo = "";
    /**
     * For fiches, the code of the victim whose forms are listed. For reports it is overwritten in
     * onCreateView with the stored CURRENT_REPORT_CODE, and again in openFormPage after a new code
     * is registered.
     */
    String victimId = "";
    String victimName = "";
    String formTitle = "";
    String formType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Records the current screen in MainActivity's static step marker before any view is
        // built.
        MainActivity.CURRENT_STEP = "form_list";
        this.context = getActivity();
        mMainActivity = getActivity();
        // The dialog is tied to the host activity and can't be cancelled by back or by an outside
        // touch, so it closes only through hideProgressDialog.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Missing keys fall back to defaults: formTitle to "Fiches" and formType to the report
        // type, so arguments without formType list reports. The key "back" fills the operation
        // field. Without any arguments every field keeps its initial empty string.
        Bundle bundle = getArguments();
        if (bundle != null) {
            operation = bundle.getString("back", "");
            from = bundle.getString("from", "");
            goTo = bundle.getString("goto", "");
            victimId = bundle.getString("victimId", "");
            victimName = bundle.getString("victimName", "");
            formTitle = bundle.getString("formTitle", "Fiches");
            formType = bundle.getString("formType", FormType.RAPPORT.getValue());
        }

        try {
            // The format picks up the device's default time zone, and that zone is copied into
            // timeZone for the date picker.
            displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
            timeZone = displayFormat.getTimeZone();
            // Constants.getNowDate can throw ParseException; the catch falls back to the current
            // moment, so today still gets a value when parsing fails.
            today = Constants.getNowDate();
        } catch (ParseException e) {
            e.printStackTrace();
            today = new Date();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_form_list, container, false);
        textviewSelectedPersonDetails = (TextView) rootView.findViewById(R.id.textview_selected_victim_detail);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Fiche branch: loads every fiche form, then overlays the victim's records so that each
        // row shows whether and when it was filled.
        if (formType.equals(FormType.FICHE.getValue())) {
            formList.clear();
            // clear empties the list that the static field held before, and the reference is then
            // replaced, so the loop below updates the fresh query result.
            formList = DatabaseManager.getInstance().getForms(FormType.FICHE);

            if (!victimId.equals("")) {
                // Form 2 is the general information form of the victim
                FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(2, victimId);
                if (formVictim != null) {
                    formInfoGen = formVictim.getForm();
                    // The state and period are copied onto formInfoGen here because onItemSelected
                    // reads its filled state to decide which forms may be opened.
                    formInfoGen.setFilledState(formVictim.getEtat());

                    Folder folder = formVictim.getFolder();
                    // The period text shows the label of the record's folder, or is empty when the
                    // record has no folder yet.
                    String period = folder != null ? "Période : " + folder.getLabel() : "";
                    formInfoGen.setFormPeriod(period);

                    // All of the victim's records are loaded only when the general information
                    // record exists; otherwise formVictimList keeps what it held before.
                    formVictimList = DatabaseManager.getInstance().getAllFormVictim(victimId);
                }
            }

            // Nested match by form id: each record marks the list entry with the same id with its
            // state and a "Créé le dd-MM-yyyy" label, or an empty label when the record has no
            // creation date. If two records share a form id, the later one in formVictimList wins.
            // Forms without a record keep the state and period that the query returned.
            for (FormVictim formVictim : formVictimList) {
                for (Form form : formList) {
                    Form recordForm = formVictim.getForm();
                    // getId returns an Integer, so equals compares the ids by value, where ==
                    // would compare the boxed objects.
                    if (form.getId().equals(recordForm.getId())) {
                        form.setFilledState(formVictim.getEtat());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
                        Date creationDate = formVictim.getCreationDate();
                        if (creationDate != null) {
                            String creationDatePeriod = "Créé le " + dateFormat.format(creationDate);
                            form.setFormPeriod(creationDatePeriod);
                        } else {
                            form.setFormPeriod("");
                        }
                    }
                }
            }

            // The fiche adapter also receives the list of records; the report adapter below gets
            // only the forms.
            adapter = new FormAdapter(context, formList, formVictimList, this);
        } else if (formType.equals(FormType.RAPPORT.getValue())) {
            formList.clear();
            // For reports, victimId becomes the stored report code, or an empty string when none
            // is stored. The records for that code are loaded but are not passed to the adapter.
            victimId = SharedPreferenceHelper.contains("CURRENT_REPORT_CODE") ? SharedPreferenceHelper.get("CURRENT_REPORT_CODE") : "";

            formList = DatabaseManager.getInstance().getForms(FormType.RAPPORT);
            formVictimList = DatabaseManager.getInstance().getAllFormVictim(victimId);

            adapter = new FormAdapter(context, formList, this);
        }

        // The header line names the victim only when a name was passed; otherwise it is removed
        // from the layout with GONE.
        if (!victimName.equals("")) {
            textviewSelectedPersonDetails.setVisibility(View.VISIBLE);
            textviewSelectedPersonDetails.setText(getString(R.string.text_select_form_for, victimName));
        } else {
            textviewSelectedPersonDetails.setVisibility(View.GONE);
        }
        // When formType matched neither branch, adapter keeps its earlier value, which is null on
        // a new instance.
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Decides whether the tapped form may be opened, and with which folder. For fiches, a form
     * whose record is in state "research" is refused, and the general information form's state
     * decides the rest: other forms need it to be past "creation" and "edition", and the general
     * form itself first asks about the consent form while it is still in "creation". A form opens
     * either straight into FormPageFragment with its record's folder id, or through a date choice
     * and openFormPage. Reports always go through a date choice.
     */
    @Override
    public void onItemSelected(final Form form) {
        final Integer formId = form.getId();

        if (formType.equals(FormType.FICHE.getValue())) {
            // Looks up this victim's record for the tapped form; whether one exists decides
            // between the existing-record path and the date-first path in the final else.
            FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(formId, victimId);
            if (formVictim != null) {
                // The record's state string drives the checks below; the states tested in this
                // method are "research", "creation", "edition", "saved" and "filled".
                String formVictimState = formVictim.getEtat();

                if (formVictimState.equals("research")) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.app_name)
                            .content("Cette fiche a été remplie par une autre structure\nVeuillez remplir les fiches en rapport avec vos services")
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                } else {
                    // When formInfoGen is null, a form that already has a record opens nothing,
                    // since no branch below runs.
                    if (formInfoGen != null) {
                        String formInfoGenState = formInfoGen.getFilledState();

                        if (!formId.equals(formInfoGen.getId())) {
                            // Any other form needs the general information form to be filled first
                            if (formInfoGenState.equals("creation")) {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.app_name)
                                        .content("La FICHE D’INFORMATIONS GENERALES doit être rempli en premier")
                                        .positiveText(R.string.alert_dialog_ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .show();
                            } else if (formInfoGenState.equals("edition")) {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.app_name)
                                        .content("La FICHE D’INFORMATIONS GENERALES doit être completement rempli")
                                        .positiveText(R.string.alert_dialog_ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .show();
                            } else if (formInfoGenState.equals("saved") || formInfoGenState.equals("filled") || formInfoGenState.equals("research")) {
                                // In the saved, filled or research states the record is fetched
                                // again to read its folder. A record that already has a folder
                                // opens directly with that folder id and skips the date choice.
                                Folder folder = DatabaseManager.getInstance().getFormVictim(formId, victimId).getFolder();
                                if (folder != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("goto", "form");
                                    bundle.putString("from", "form_list");
                                    bundle.putInt("formId", form.getId());
                                    bundle.putString("victimId", victimId);
                                    bundle.putString("victimName", victimName);
                                    bundle.putString("formTitle", form.getIntitule());
                                    bundle.putString("formType", formType);
                                    bundle.putString("formState", form.getFilledState());
                                    bundle.putInt("folderId", folder.getFolderId());
                                    MainActivity.pushFragment(context, FormPageFragment.class, bundle);
                                } else {
                                    // A record without a folder gets one from the chosen date. The
                                    // date must not be after today and must not come before the
                                    // general form's creation date.
                                    showDatePickerDialog(context, new DatePickerCallback() {
                                        @Override
                                        public void onDateSelected(Date date) {
                                            if (isTodayOrEarlier(date)) {
                                                FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(formInfoGen.getId(), victimId);
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
                                                Date creationDate = formVictim.getCreationDate();
                                                String creationDateString = dateFormat.format(creationDate);

                                                String formInfoGenName = formInfoGen.getIntitule();

                                                // A result of 1 is handled as the chosen date lying
                                                // before the general form's creation date, as the
                                                // message says. Only 1 is refused on this path,
                                                // while the no-record path below refuses 0 as well.
                                                int dateComparison = Utils.compareDates(creationDate, date, true);
                                                if (dateComparison == 1) {
                                                    new MaterialDialog.Builder(context)
                                                            .title(R.string.app_name)
                                                            .content("La date sélectionnée est antérieure à la date de la " + formInfoGenName + " (" + creationDateString + ")\nVeuillez choisir une date qui vient après le " + creationDateString)
                                                            .positiveText(R.string.alert_dialog_ok)
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .autoDismiss(false)
                                                            .show();
                                                } else {
                                                    // Reached only when the date passes both checks;
                                                    // openFormPage then sets the existing record's
                                                    // folder and creation date from it.
                                                    openFormPage(form, date, formType);
                                                }
                                            } else {
                                                new MaterialDialog.Builder(context)
                                                        .title(R.string.app_name)
                                                        .content("La date doit être inférieur ou égale à aujourd'hui")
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
                                        public void onDateNotSelected(String msg) {
                                        }
                                    });
                                }
                            }
                        } else {
                            // For the general information form itself, state "creation" leads to a
                            // yes/no question about the consent form, and only a yes leads to the
                            // date choice.
                            if (formInfoGenState.equals("creation")) {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.app_name)
                                        .content("Avez vous rempli la fiche de consentement individuel")
                                        .negativeText(R.string.alert_dialog_no)
                                        .positiveText(R.string.alert_dialog_yes)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();

                                                new MaterialDialog.Builder(context)
                                                        .title(R.string.app_name)
                                                        .content("Veuillez d'abord remplir la fiche de consentement individuel")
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
                                        })
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();

                                                showDatePickerDialog(context, new DatePickerCallback() {
                                                    @Override
                                                    public void onDateSelected(Date date) {
                                                        if (isTodayOrEarlier(date)) {
                                                            // On this path the chosen date is checked only
                                                            // against today, and a folder already on the record
                                                            // takes priority over the picked date.
                                                            Folder folder = DatabaseManager.getInstance().getFormVictim(formId, victimId).getFolder();
                                                            if (folder != null) {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("goto", "form");
                                                                bundle.putString("from", "form_list");
                                                                bundle.putInt("formId", form.getId());
                                                                bundle.putString("victimId", victimId);
                                                                bundle.putString("victimName", victimName);
                                                                bundle.putString("formTitle", form.getIntitule());
                                                                bundle.putString("formType", formType);
                                                                bundle.putString("formState", form.getFilledState());
                                                                bundle.putInt("folderId", folder.getFolderId());
                                                                MainActivity.pushFragment(context, FormPageFragment.class, bundle);
                                                            } else {
                                                                // With no folder yet, openFormPage stores the chosen
                                                                // month and date on the existing general form
                                                                // record.
                                                                openFormPage(form, date, formType);
                                                            }
                                                        } else {
                                                            new MaterialDialog.Builder(context)
                                                                    .title(R.string.app_name)
                                                                    .content("La date doit être inférieur ou égale à aujourd'hui")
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
                                                    public void onDateNotSelected(String msg) {
                                                    }
                                                });
                                            }
                                        })
                                        .autoDismiss(false)
                                        .show();
                            } else if (formInfoGenState.equals("edition") || formInfoGenState.equals("saved") || formInfoGenState.equals("filled")) {
                                // In edition, saved or filled state the general form opens again
                                // only when its record has a folder; without a folder nothing
                                // happens.
                                Folder folder = DatabaseManager.getInstance().getFormVictim(formId, victimId).getFolder();
                                if (folder != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("goto", "form");
                                    bundle.putString("from", "form_list");
                                    bundle.putInt("formId", form.getId());
                                    bundle.putString("victimId", victimId);
                                    bundle.putString("victimName", victimName);
                                    bundle.putString("formTitle", form.getIntitule());
                                    bundle.putString("formType", formType);
                                    bundle.putString("formState", form.getFilledState());
                                    bundle.putInt("folderId", folder.getFolderId());
                                    MainActivity.pushFragment(context, FormPageFragment.class, bundle);
                                }
                            }
                        }
                    }
                }
            } else {
                // No record exists yet for this victim and form, so the chosen date is checked
                // against the general information form's creation date, where that form has a
                // record, before a record is created.
                showDatePickerDialog(context, new DatePickerCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        if (isTodayOrEarlier(date)) {
                            // Without a general information record, there is no date to
                            // compare with.
                            if (formInfoGen == null) {
                                // openFormPage creates the record here, since none exists for this
                                // form.
                                openFormPage(form, date, formType);
                                return;
                            }
                            // A non-null formInfoGen means a general information record was found
                            // in onCreateView; its creation date is read again from the database
                            // here.
                            FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(formInfoGen.getId(), victimId);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
                            Date creationDate = formVictim.getCreationDate();
                            String creationDateString = dateFormat.format(creationDate);

                            String formInfoGenName = formInfoGen.getIntitule();

                            int dateComparison = Utils.compareDates(creationDate, date, true);
                            // Here a result of 0 is refused as well as 1, so only the other
                            // results lead on to openFormPage.
                            if (dateComparison == 1 || dateComparison == 0) {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.app_name)
                                        .content("La date sélectionnée est antérieure à la date de la " + formInfoGenName + " (" + creationDateString + ")\nVeuillez choisir une date qui vient après le " + creationDateString)
                                        .positiveText(R.string.alert_dialog_ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .show();
                            } else {
                                openFormPage(form, date, formType);
                            }
                        } else {
                            new MaterialDialog.Builder(context)
                                    .title(R.string.app_name)
                                    .content("La date doit être inférieur ou égale à aujourd'hui")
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
                    public void onDateNotSelected(String msg) {
                    }
                });
            }
        } else if (formType.equals(FormType.RAPPORT.getValue())) {
            // Reports skip every state check: any date up to today goes to openFormPage, which
            // decides whether that month's report already exists.
            showDatePickerDialog(context, new DatePickerCallback() {
                @Override
                public void onDateSelected(Date date) {
                    if (isTodayOrEarlier(date)) {
                        openFormPage(form, date, formType);
                    } else {
                        new MaterialDialog.Builder(context)
                                .title(R.string.app_name)
                                .content("La date doit être inférieur ou égale à aujourd'hui")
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
                public void onDateNotSelected(String msg) {
                }
            });
        }
    }

    /**
     * Compares against the current moment taken from TimeUtils at each call, not against the today
     * field set in onCreate. A result of 0 or below from Utils.compareDates counts as not after
     * now.
     */
    private boolean isTodayOrEarlier(Date date) {
        return Utils.compareDates(date, TimeUtils.getNowDate(), true) <= 0;
    }

    /**
     * Shows the dialog only when it isn't already up, so repeated calls do not show it twice.
     */
    private void showProgressDialog() {
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * An empty or null title leaves the previous title in place, while the message is replaced on
     * every call.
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
     * Dismisses only while the dialog is up, so callers may call it whether or not the dialog is
     * showing.
     */
    private void hideProgressDialog() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Turns the chosen date into a month folder and opens or creates the matching record. The
     * folder id is the date formatted as yyyyMM and read as an int: a day in month 7 of year Y
     * gives Y*100 + 7, and folderYear is Y. Years below Constants.FOLDER_LIMIT_YEAR, or a null
     * folder from Utils.createFolder, show the text_period_not_exist dialog instead. The branch
     * follows the formType field, while theFormType only goes into the bundle.
     */
    private void openFormPage(final Form form, Date theDate, final String theFormType) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.FRENCH);
        String dateFolder = dateFormat.format(theDate);
        // A four-digit year gives a six-digit string, so parseInt stays well within int range.
        final int folderId = Integer.parseInt(dateFolder);
        final int folderYear = Integer.parseInt(dateFolder.substring(0, 4));

        if (folderYear < Constants.FOLDER_LIMIT_YEAR) {
            new MaterialDialog.Builder(context)
                    .title(R.string.app_name)
                    .content(R.string.text_period_not_exist, Constants.FOLDER_LIMIT_YEAR)
                    .positiveText(R.string.text_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .show();
        } else {
            try {
                Folder folderToInsert = Utils.createFolder(folderId);
                if (folderToInsert != null) {
                    // The folder row is written only when no folder with this id exists, so each
                    // month is stored once.
                    Folder savedFolder = (Folder) DatabaseManager.getInstance().getById(Folder.class, folderId);
                    if (savedFolder == null) {
                        int nbRow = DatabaseManager.getInstance().createOrUpdate(folderToInsert).getNumLinesChanged();
                    }

                    if (formType.equals(FormType.FICHE.getValue())) {
                        FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(form.getId(), victimId);
                        // An existing record is moved to the chosen month and given the chosen
                        // date as its creation date. The page is pushed even if saving throws,
                        // since the exception is only printed.
                        if (formVictim != null) {
                            formVictim.setFolder(folderToInsert);
                            formVictim.setCreationDate(theDate);
                            try {
                                int nbRow = DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("goto", "form");
                            bundle.putString("from", "form_list");
                            bundle.putInt("formId", form.getId());
                            bundle.putInt("folderId", folderToInsert.getFolderId());
                            bundle.putString("victimId", victimId);
                            bundle.putString("victimName", victimName);
                            bundle.putString("formTitle", form.getIntitule());
                            bundle.putString("formType", theFormType);
                            bundle.putString("formState", form.getFilledState());
                            MainActivity.pushFragment(context, FormPageFragment.class, bundle);
                        } else {
                            createFormVictimAndOpenForm(form, theDate, theFormType, folderToInsert);
                        }
                    } else if (formType.equals(FormType.RAPPORT.getValue())) {
                        final int reportFolderId = folderToInsert.getFolderId();
                        // Reports are looked up by form, report code and month folder, so each
                        // month's report is found separately.
                        final FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(form.getId(), victimId, reportFolderId);
                        if (formVictim != null) {
                            // An existing report for that month reopens only after the user
                            // confirms; answering no just closes the dialog.
                            new MaterialDialog.Builder(context)
                                    .title(R.string.app_name)
                                    .content(String.format("Le rapport du mois de %s a déja été rempli\nVoulez-vous l'ouvrir ?", folderToInsert.getLabel()))
                                    .negativeText(R.string.alert_dialog_no)
                                    .positiveText(R.string.alert_dialog_yes)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("goto", "form");
                                            bundle.putString("from", "form_list");
                                            bundle.putInt("formId", form.getId());
                                            bundle.putInt("folderId", reportFolderId);
                                            bundle.putString("victimId", victimId);
                                            bundle.putString("victimName", victimName);
                                            bundle.putString("formTitle", form.getIntitule());
                                            bundle.putString("formType", theFormType);
                                            bundle.putString("formState", form.getFilledState());
                                            MainActivity.pushFragment(context, FormPageFragment.class, bundle);

                                            dialog.dismiss();
                                        }
                                    })
                                    .autoDismiss(false)
                                    .show();
                        } else {
                            // Creating a report record needs a report code: the stored
                            // CURRENT_REPORT_CODE when there is one, otherwise "REPORT-" followed
                            // by the current time in milliseconds.
                            SharedPreferenceHelper.initialize(context);

                            final String REPORT_CODE = "REPORT-" + System.currentTimeMillis();
                            String reportCode;
                            if (SharedPreferenceHelper.contains("CURRENT_REPORT_CODE")) {
                                reportCode = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
                            } else {
                                reportCode = REPORT_CODE;
                            }

                            // The report code is stored as a Victim so that records can point to
                            // it. A code not yet present locally is first posted to the server and
                            // saved locally only in the success callback. Sex "X", area "2" and a
                            // birth date of now are fixed values for every report code, and the
                            // created date comes from the today field.
                            if (!DatabaseManager.getInstance().isVictimExist(reportCode)) {
                                final Victim victim = new Victim();
                                victim.setCode(reportCode);
                                victim.setFullName(reportCode);
                                victim.setIdArea("2");
                                victim.setSex("X");
                                victim.setBirthdate(new Date());
                                victim.setCreatedDate(today);
                                victim.setUser(AppSettings.userConnected);

                                final String finalVictimId = reportCode;

                                AppQueries.postVictims(victim, new ServerCallback() {
                                    @Override
                                    public void onSuccess(String data) {
                                        try {
                                            victim.setSync(true);
                                            // sync is set before the save, so the local row
                                            // records that the code is already on the server.
                                            int nbRow = DatabaseManager.getInstance().createOrUpdate(victim).getNumLinesChanged();
                                        } catch (SQLException e) {
                                            hideProgressDialog();
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            hideProgressDialog();
                                            e.printStackTrace();
                                        }
                                        // The code is stored and the report opened under it even
                                        // if the local save above threw, since both exceptions are
                                        // only logged.
                                        SharedPreferenceHelper.save("CURRENT_REPORT_CODE", finalVictimId);
                                        // The field is updated before createFormVictimAndOpenForm,
                                        // which reads victimId to link the new record to this
                                        // code.
                                        victimId = finalVictimId;

                                        Log.d(TAG, "postVictims-success: " + data);
                                        hideProgressDialog();

                                        createFormVictimAndOpenForm(form, theDate, theFormType, folderToInsert);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        // On a server error nothing is saved and no page opens;
                                        // the user has to tap the form again.
                                        hideProgressDialog();
                                        Log.d(TAG, "postVictims-error: " + msg);
                                        Toast.makeText(context, "Erreur à l'enregistrement du code de rapport\nVeuillez réessayer", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // A code already present locally is used without contacting the
                                // server. The record is linked through the victimId field set in
                                // onCreateView, not through reportCode.
                                createFormVictimAndOpenForm(form, theDate, theFormType, folderToInsert);
                            }
                        }
                    }
                } else {
                    new MaterialDialog.Builder(context)
                            .title(R.string.app_name)
                            .content(R.string.text_period_not_exist, Constants.FOLDER_LIMIT_YEAR)
                            .positiveText(R.string.text_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                }
            } catch (SQLException e) {
                // A failure while reading or writing the folder ends the attempt with only a
                // printed stack trace and no message to the user.
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new record in state "creation" with a random id, linking stub Form and Victim
     * objects built from ids only, the connected user and the chosen date, then opens
     * FormPageFragment with the folder id. The page is pushed even if the save threw. The
     * formState sent is the list Form's filled state, not the "creation" state just written.
     */
    private void createFormVictimAndOpenForm(Form form, Date theDate, String theFormType, Folder folderToInsert) {
        String formCheckedState = "creation";
        FormVictim formVictim = new FormVictim(
                Utils.generateRandomString(),
                folderToInsert,
                new Form(form.getId()),
                new Victim(victimId),
                AppSettings.userConnected,
                formCheckedState,
                theDate
        );
        try {
            int nbRow = DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("goto", "form");
        bundle.putString("from", "form_list");
        bundle.putInt("formId", form.getId());
        bundle.putInt("folderId", folderToInsert.getFolderId());
        bundle.putString("victimId", victimId);
        bundle.putString("victimName", victimName);
        bundle.putString("formTitle", form.getIntitule());
        bundle.putString("formType", theFormType);
        bundle.putString("formState", form.getFilledState());
        MainActivity.pushFragment(context, FormPageFragment.class, bundle);
    }

    /**
     * onDateNotSelected is called from the dialog's dismiss listener, which Android runs on every
     * dismissal, including the one that follows a date being set; every caller in this class
     * leaves it empty.
     */
    private interface DatePickerCallback {
        void onDateSelected(Date date);

        void onDateNotSelected(String msg);
    }

    /**
     * Opens a date picker preset to the today field and hands the chosen day to the callback.
     * Calendar.set with year, month and day keeps the hour, minute and second of the moment the
     * calendar was created, so the returned Date carries the current time of day on the picked
     * day. The month index is zero-based in both DatePicker and Calendar, so it passes through
     * unchanged.
     */
    private void showDatePickerDialog(Context context, final DatePickerCallback callback) {
        final Calendar tempCalendar = Calendar.getInstance(Locale.getDefault());
        tempCalendar.setTimeZone(timeZone);
        tempCalendar.setTime(today);

        DatePickerDialog dialog = new DatePickerDialog(
                context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        final Calendar selectedCalendar = Calendar.getInstance(Locale.getDefault());
                        selectedCalendar.setTimeZone(timeZone);
                        selectedCalendar.set(year, month, day);
                        callback.onDateSelected(selectedCalendar.getTime());
                    }
                },
                tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH),
                tempCalendar.get(Calendar.DATE)
        );
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDateNotSelected("dismiss");
            }
        });

        dialog.show();
    }

    /**
     * Makes sure a report victim exists for a code and returns a success flag. When a code is
     * stored, the stored code is the one checked and a brand-new code is written over it, so the
     * next call sees a different code; when none is stored, the new code is both saved and
     * checked. A code already known locally returns true at once.
     */
    private boolean createReportVictimIfNotExist(Context context) {
        final boolean[] success = new boolean[1];

        final String REPORT_CODE = "REPORT-" + System.currentTimeMillis();
        String reportCode;
        SharedPreferenceHelper.initialize(context);
        if (SharedPreferenceHelper.contains("CURRENT_REPORT_CODE")) {
            reportCode = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
            SharedPreferenceHelper.save("CURRENT_REPORT_CODE", REPORT_CODE);
        } else {
            reportCode = REPORT_CODE;
            SharedPreferenceHelper.save("CURRENT_REPORT_CODE", reportCode);
        }

        if (!DatabaseManager.getInstance().isVictimExist(reportCode)) {
            final Victim victim = new Victim();
            victim.setCode(reportCode);
            victim.setFullName(reportCode);
            victim.setIdArea("2");
            victim.setSex("X");
            victim.setBirthdate(new Date());
            victim.setCreatedDate(today);
            victim.setUser(AppSettings.userConnected);

            // The one-element boolean array lets the anonymous callback write a result that the
            // enclosing method can read.
            AppQueries.postVictims(victim, new ServerCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        victim.setSync(true);
                        int nbRow = DatabaseManager.getInstance().createOrUpdate(victim).getNumLinesChanged();
                    } catch (SQLException e) {
                        hideProgressDialog();
                        e.printStackTrace();
                    } catch (Exception e) {
                        hideProgressDialog();
                        e.printStackTrace();
                    }

                    success[0] = true;

                    Log.d(TAG, "postVictims-success: " + data);
                    hideProgressDialog();
                }

                @Override
                public void onError(String msg) {
                    success[0] = false;

                    hideProgressDialog();
                    Log.d(TAG, "postVictims-error: " + msg);
                    Toast.makeText(FormListFragment.this.context, "Erreur à l'enregistrement du code de rapport", Toast.LENGTH_SHORT).show();
                }
            });

            // Returns whatever success[0] holds when postVictims returns: the server's answer if a
            // callback has already run, and otherwise false, since a new boolean array starts
            // false.
            return success[0];
        } else {
            return true;
        }

    }
}
