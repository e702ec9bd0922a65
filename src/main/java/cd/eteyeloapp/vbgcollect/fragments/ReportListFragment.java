/*
 * Lists the forms already started for the current report code and opens the form page for a tapped
 * one, attaching it first to a monthly folder if it has none. onCreate reads the navigation
 * arguments and prepares the spinner, the time zone and the reference "today" used by the date
 * picker. onCreateView loads the FormVictim links for the code kept in shared preferences and
 * copies each link's state and folder label onto its Form for the adapter. On a tap, a link that
 * already has a folder goes straight to FormPageFragment. Otherwise showDatePickerDialog asks for
 * a date, and openFormPage turns its year and month into a folder id, stores the folder and the
 * link, then navigates.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.adapters.FormAdapter;
import cd.eteyeloapp.vbgcollect.adapters.SelectableFormViewHolder;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.FormType;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReportListFragment extends Fragment implements SelectableFormViewHolder.OnItemSelectedListener {

    /**
     * The only implementation here leaves onDateNotSelected empty, so the dismiss that follows a
     * successful pick has no effect on the selection.
     */
    private interface DatePickerCallback {
        void onDateSelected(Date date);

        void onDateNotSelected(String tag);
    }

    static final String TAG = ReportListFragment.class.getSimpleName();
    Context context;
    Activity mMainActivity;
    private static ProgressDialog progress;
    /**
     * Static, so every instance of this fragment shares one list. onCreateView clears and refills
     * it, and the adapter receives this same list object.
     */
    private static List<Form> formList = new ArrayList<>();
    /**
     * Holds every link loaded for the victim, including those in "creation" state that formList
     * leaves out. onItemSelected searches it to find the link behind a tapped Form.
     */
    private List<FormVictim> formVictimList = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    FormAdapter adapter;
    SearchView mSearchView;
    Form formSelected = null;
    TextView textviewSelectedPersonDetails, textview_detail_adresse;
    SimpleDateFormat displayFormat;
    TimeZone timeZone;
    Date today;
    Form formInfoGen = null;
    String operation = "";
    String from = "";
    String goTo = "";
    String victimId = "";
    String victimName = "";
    String formTitle = "";
    String formType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MainActivity.CURRENT_STEP = "report_list";
        context = getActivity();
        mMainActivity = getActivity();
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.text_loading));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Without arguments, every field keeps its empty default, including formType.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.operation = bundle.getString("back", "");
            this.from = bundle.getString("from", "");
            this.goTo = bundle.getString("goto", "");
            this.victimId = bundle.getString("victimId", "");
            this.victimName = bundle.getString("victimName", "");
            this.formTitle = bundle.getString("formTitle", "Fiches");
            // When arguments exist but lack the key, formType falls back to the report type, the
            // only type onItemSelected acts on.
            this.formType = bundle.getString("formType", FormType.RAPPORT.getValue());
        }

        // If Constants.getNowDate throws ParseException, today falls back to the device clock. The
        // time zone taken from the display format is reused by the date picker.
        try {
            this.displayFormat =  new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
            this.timeZone = this.displayFormat.getTimeZone();
            this.today = Constants.getNowDate();
        }catch (ParseException pe) {
            pe.printStackTrace();
            this.today = new Date();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The victim id from the arguments is always replaced here: by the stored report code, or
        // by "" when that preference is absent.
        if (SharedPreferenceHelper.contains("CURRENT_REPORT_CODE")) {
            this.victimId = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
        } else this.victimId = "";

        this.formVictimList = DatabaseManager.getInstance().getAllFormVictim(this.victimId);
        this.formList.clear();
        for(FormVictim formVictim: this.formVictimList)
        {
            // Links still in "creation" state are not listed, but they stay in formVictimList,
            // which the adapter also receives.
            if(!formVictim.getEtat().equals("creation")) {
                Form form = formVictim.getForm();
                // The state and period are written onto the Form object itself, so the adapter
                // shows them, and onItemSelected later passes getFilledState on as formState.
                form.setFilledState(formVictim.getEtat());
                Folder folder = formVictim.getFolder();
                // A link without a folder shows an empty period.
                form.setFormPeriod(folder != null ? folder.getLabel() : "");
                this.formList.add(form);
            }
        }

        adapter = new FormAdapter(context, formList, this.formVictimList, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onItemSelected(final Form item)
    {
        // Taps on any other form type do nothing.
        if(this.formType.equals(FormType.RAPPORT.getValue())) {
            FormVictim formVictim = null;
            for (FormVictim candidate : this.formVictimList)
                if (candidate.getForm() == item) formVictim = candidate;
            Folder dossier = formVictim.getFolder();
            // A link that already has a folder opens directly with that folder's id. Without one,
            // the user must first pick a period.
            if(dossier != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString("goto", "form");
                bundle.putString("from", "form_list");
                bundle.putInt("formId", item.getId());
                bundle.putString("victimId", this.victimId);
                bundle.putString("victimName", this.victimName);
                bundle.putString("formTitle", item.getIntitule());
                bundle.putString("formType", this.formType);
                bundle.putString("formState", item.getFilledState());
                bundle.putInt("folderId", dossier.getFolderId());
                MainActivity.pushFragment(context, FormPageFragment.class, bundle);
            }
            else
            {
                showDatePickerDialog(this.context, new DatePickerCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        ReportListFragment.this.openFormPage(item, date);
                    }

                    @Override
                    public void onDateNotSelected(String tag) {
                    }

                });
            }
        }
    }

    /**
     * The yyyyMM pattern writes the year's four digits followed by a two-digit month, so month 7
     * of year Y gives Y followed by "07". That six-digit number becomes the folder id, which fits
     * easily in an int.
     */
    private void openFormPage(Form form, Date periode)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM", Locale.FRENCH);
        String yearmonth = formatter.format(periode);

        int folderId = Integer.parseInt(yearmonth);

        // A year below FOLDER_LIMIT_YEAR creates no folder and shows the same period-not-exist
        // dialog as a null result from Utils.createFolder.
        if(Integer.parseInt(yearmonth.substring(0, 4)) < Constants.FOLDER_LIMIT_YEAR)
        {
            new MaterialDialog.Builder(context)
                    .title(R.string.app_name)
                    .content(R.string.text_period_not_exist, Constants.FOLDER_LIMIT_YEAR)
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
            try {
                Folder dossier = Utils.createFolder(folderId);

                if(dossier != null) {
                    // The folder row is inserted only when no folder with this id is stored yet.
                    Folder existingFolder = (Folder) DatabaseManager.getInstance().getById(Folder.class, folderId);
                    if(existingFolder == null) {
                        DatabaseManager.getInstance().createOrUpdate(dossier).getNumLinesChanged();
                    }

                    // The link is read again from the database by form id and victimId rather than
                    // taken from formVictimList. If none is found, nothing is saved and no page
                    // opens.
                    FormVictim formVictim = DatabaseManager.getInstance().getFormVictim(form.getId(), victimId);

                    if(formVictim != null)
                    {
                        formVictim.setFolder(dossier);
                        // A failure while saving the link is caught on its own, so navigation
                        // still goes ahead.
                        try {
                            DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("goto", "form");
                        bundle.putString("from", "form_list");
                        bundle.putInt("formId", form.getId());
                        bundle.putString("victimId", victimId);
                        bundle.putString("victimName", victimName);
                        bundle.putString("formTitle", form.getIntitule());
                        bundle.putString("formType", formType);
                        bundle.putString("formState", form.getFilledState());
                        bundle.putInt("folderId", dossier.getFolderId());
                        MainActivity.pushFragment(context, FormPageFragment.class, bundle);
                    }
                } else {
                    new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_period_not_exist, Constants.FOLDER_LIMIT_YEAR)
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
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The picker opens on the reference day in the stored time zone, and the picked date is
     * rebuilt in that same zone.
     */
    private void showDatePickerDialog(Context context, final DatePickerCallback mDatePickerCallback)
    {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeZone(timeZone);
        c.setTime(today);
        // Calendar.MONTH is zero-based, the same as DatePickerDialog's month argument, so no
        // offset is needed in either direction.
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        DatePickerDialog dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.getDefault());
                        c.setTimeZone(timeZone);
                        // set changes only year, month and day, so the hour and minute of the
                        // current instant remain. openFormPage reads only the year and month
                        // anyway.
                        c.set(year, monthOfYear, dayOfMonth);

                        mDatePickerCallback.onDateSelected(c.getTime());
                    }
                }, year, month, day);

        // This fires on every close, including right after a date is set. onDateNotSelected
        // therefore also runs after a successful pick.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDatePickerCallback.onDateNotSelected("dismiss");
            }
        });

        dialog.show();
    }
}
