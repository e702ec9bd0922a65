/*
 * Builds a data-entry form for one form id from field definitions stored in the database, grouped
 * into sections, then saves the answers and uploads them. onCreate reads the navigation arguments.
 * onCreateView shows the victim label and calls createForm, which maps each field's format to a
 * nexusdialog controller keyed "edittext_field_" plus the field id. saveInfos reads the model back
 * by the same keys and turns each answer into a FormValues row. It stores the list locally and, if
 * that works, posts it as a JSON array through AppQueries; the callback stores the list again and
 * offers to return to FormListFragment for the same victim. createForm fills dicoGroupedFormField
 * and saveInfos walks it, so createForm must run first.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppQueries;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.TimeUtils;
import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormModelFragment;
import com.github.solvavik.nexusdialog.FragmentActivityHelper;
import com.github.solvavik.nexusdialog.controllers.DatePickerController;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.SelectionController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class FormFragment extends Fragment {

    static final String TAG = FormFragment.class.getSimpleName();

    Context context;
    Activity mMainActivity;

    TextView textviewFragmentTitle, textviewSelectedPersonDetails;
    LinearLayout linearFormFields;
    /**
     * Stays -1 when the "formId" argument is absent, and createForm then asks the database for the
     * fields of form -1.
     */
    Integer formId = -1;

    String operation = "", from = "", goTo = "", codeTicket = "";
    /**
     * victimId and victimName are passed on to FormListFragment after an upload. A non-empty
     * victimName also turns on the label in onCreateView.
     */
    String victimId = "", victimName = "", formTitle = "";

    Button buttonSave;

    private FormController formController;
    private FormModelFragment formModelFragment;
    private FormSectionController formSectionController;
    /**
     * Maps each group to its fields. Set in createForm and read again in saveInfos, so both walk
     * the same groups in the same order.
     */
    private Map<GroupField, List<FormField>> dicoGroupedFormField;

    boolean savedInfo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Records in the static MainActivity.CURRENT_STEP that the form screen is now the current
        // step.
        MainActivity.CURRENT_STEP = "form";
        context = getActivity();
        mMainActivity = getActivity();


        Bundle bundle = getArguments();

        // With no arguments, every field keeps its declared default, so formTitle is "". With
        // arguments but no "formTitle" key, the title becomes "Formulaire".
        if (bundle != null) {
            operation = bundle.getString("back", "");
            from = bundle.getString("from", "");
            goTo = bundle.getString("goto", "");
            formId = bundle.getInt("formId", -1);
            victimId = bundle.getString("victimId", "");
            victimName = bundle.getString("victimName", "");
            formTitle = bundle.getString("formTitle", "Formulaire");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_form, container, false);

        textviewFragmentTitle = viewRoot.findViewById(R.id.textview_fragment_title);
        textviewSelectedPersonDetails = viewRoot.findViewById(R.id.textview_selected_victim_detail);
        linearFormFields = viewRoot.findViewById(R.id.form_survey);
        buttonSave = viewRoot.findViewById(R.id.buttonSaveForm);


        // When the name is empty, the label is made INVISIBLE rather than GONE, so it still takes
        // up its space.
        if (!victimName.equals("")) {
            textviewSelectedPersonDetails.setVisibility(View.VISIBLE);
            textviewSelectedPersonDetails.setText(getString(R.string.text_select_form_for, victimName));
        } else {
            textviewSelectedPersonDetails.setVisibility(View.INVISIBLE);
        }



        createForm(viewRoot);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveInfos runs only after this confirmation. autoDismiss is false, so each
                // button dismisses the dialog itself.
                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_save_form_question)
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

                                saveInfos();
                                dialog.dismiss();


                            }
                        })
                        .autoDismiss(false)
                        .show();
            }
        });

        return viewRoot;
    }

    private void createForm(View viewRoot) {

        textviewFragmentTitle.setText(formTitle);

        // The controller works on the model of the FormModelFragment obtained for the activity.
        // saveInfos reads the answers back from that model.
        formModelFragment = FragmentActivityHelper.getFormModelFragment(getActivity());
        formController = new FormController(context, formModelFragment.getModel());

        // The iteration order of this map's key set decides the order of the sections on screen
        // and of the values saved.
        dicoGroupedFormField = DatabaseManager.getInstance().getGroupedFormFields(formId);

        for (GroupField groupField : dicoGroupedFormField.keySet()) {

            // Each group becomes its own section, titled with the group's label.
            formSectionController = new FormSectionController(context, groupField.getIntitule());

            for (FormField field : dicoGroupedFormField.get(groupField)) {

                int field_id = field.getId();
                String title = field.getIntitule();
                // Lowercased and trimmed as saveInfos does, so a format such as "Date" is a date in
                // both. A null format throws NullPointerException here.
                String format = field.getFormat().toLowerCase().trim();
                boolean required = field.getObligatoire();

                // Each branch registers its controller under the key "edittext_field_" plus the
                // field id, dates and lists included, which is how saveInfos finds the value. The
                // int, entier and integer formats get a number keyboard. decimal allows a decimal
                // point. date uses a picker in dd-MM-yyyy form. The three list formats get a
                // selection. Any other format, like the text kinds, gets a plain text input.
                switch (format) {
                    case "int":
                    case "entier":
                    case "integer":
                        formSectionController.addElement(new EditTextController(context, "edittext_field_" + field_id, title, null, required, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL));
                        break;
                    case "string":
                    case "text":
                    case "texte":
                        formSectionController.addElement(new EditTextController(context, "edittext_field_" + field_id, title, null, required));
                        break;

                    case "decimal":
                        formSectionController.addElement(new EditTextController(context, "edittext_field_" + field_id, title, null, required, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
                        break;

                    case "date":
                        formSectionController.addElement(new DatePickerController(context, "edittext_field_" + field_id, title, required, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH)));
                        break;

                    case "list":
                    case "listeunique":
                    case "listmultiple":
                        boolean unique = field.getValeurPredefinie();
                        // The labels and the ValeurPredefinie objects are passed in the same
                        // order. saveInfos expects the value read back for a list field to be a
                        // ValeurPredefinie.
                        List<ValeurPredefinie> valeurPredefinies = DatabaseManager.getInstance().getValeurPredefinies(field_id);
                        List<String> selections = new ArrayList<>();
                        for (int k = 0; k < valeurPredefinies.size(); k++)
                            selections.add(valeurPredefinies.get(k).getIntitule());

                        formSectionController
                                .addElement(new SelectionController(context, "edittext_field_" + field_id, title,
                                        required, getResources().getString(R.string.text_selection), selections, valeurPredefinies));
                        break;
                    default:
                        formSectionController.addElement(new EditTextController(context, "edittext_field_" + field_id, title, null, required));
                        break;
                }
            }

            formController.addSection(formSectionController);
        }

        // R.id.form_survey is the same container held in linearFormFields. recreateViews builds
        // the controllers' views into it.
        ViewGroup container = viewRoot.findViewById(R.id.form_survey);
        formController.recreateViews(container);
    }


    /**
     * Validates first. Invalid input only shows the errors and stores nothing. Valid input stores
     * one FormValues per field, uploads the list if the local save worked, and reports the local
     * result in a dialog.
     */
    public void saveInfos() {
        // Errors from an earlier attempt are cleared first, so only the messages from this check
        // are shown.
        formController.resetValidationErrors();

        if (formController.isValidInput()) {


            boolean saved = false;


            // Gets one entry for every field of every group, including fields left blank.
            List<FormValues> formValues = new ArrayList<>();

            String alertTxt = "nothing";
            for (GroupField groupField : dicoGroupedFormField.keySet()) {

                formSectionController = new FormSectionController(context, groupField.getIntitule());

                for (FormField field : dicoGroupedFormField.get(groupField)) {

                    int field_id = field.getId();
                    FormValues fv = new FormValues();
                    // Each row gets a random code, the state true, sync false and the current time
                    // as its creation date.
                    fv.setCode(Utils.generateRandomString());
                    fv.setIdFormField(field);
                    fv.setEtat(true);
                    fv.setSync(false);
                    fv.setCreatedDate(TimeUtils.getNowDate());
                    // The value is null when the user entered nothing for the field.
                    Object value = formController.getModel().getValue("edittext_field_" + field_id);


                    // Normalised so that " Date" and "DATE" both match "date". Unrecognised formats
                    // take the default text branch.
                    String formatField = field.getFormat().toLowerCase().trim();


                    switch (formatField) {
                        case "date":
                            if (value != null) {
                                // Formatted with the same dd-MM-yyyy pattern the date picker uses,
                                // so the stored text matches what the user saw.
                                fv.setValeur(TimeUtils.date2String((Date) value, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH)));
                            } else {
                                fv.setValeur("");
                            }

                            break;
                        case "list":
                        case "listeunique":
                        case "listmultiple":

                            // When the value is null or not a ValeurPredefinie, idValeur and
                            // valeur are left unset for this row.
                            if (value instanceof ValeurPredefinie) {
                                ValeurPredefinie vp = (ValeurPredefinie) value;
                                fv.setIdValeur(vp);
                                fv.setValeur(vp.getIntitule());
                            }

                            break;
                        case "entier":
                        case "decimal":
                        case "int":
                        case "integer":
                        case "text":
                        case "texte":
                        case "string":
                        default:
                            fv.setIdValeur(null);
                            // A null value is stored as an empty string. Any other value is stored
                            // as its toString text.
                            fv.setValeur(value != null ? value.toString() : "");
                            break;
                    }

                    formValues.add(fv);

                    alertTxt += "- propriété: " + field_id + "; Valeur: " + value + "\n";

                }



            }

            try {
                // Writes the rows locally. Any exception counts as a failure, and then no upload
                // is tried.
                saved = DatabaseManager.getInstance().createList(formValues);
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }



            if (saved) {
                // Disabled once the rows are stored, so the same answers cannot be saved a second
                // time from this screen.
                buttonSave.setEnabled(false);

                JSONArray arrFormValues = new JSONArray();

                // Each row becomes one element of the JSON array, in the same order as formValues.
                for (FormValues formValue : formValues)
                    arrFormValues.put(formValue.toJSON());

                final String data = arrFormValues.toString();
                Log.d("formvalues", "formvalues: " + data);

                AppQueries.postFormValues(data, new ServerCallback() {

                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "onSuccess-postFormValues:" + result);
                        boolean saved = false;
                        try {
                            // After the server accepts the data, the same list is written again.
                            // The clear only runs if that call did not throw, and the local saved
                            // here shadows the outer one.
                            saved = DatabaseManager.getInstance().createList(formValues);
                            formValues.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A screen already left shows nothing more.
                        if (!isAdded()) return;

                        Toast.makeText(getActivity(), saved ? R.string.text_saving_form_sync_success : R.string.text_saving_form_sync_error, Toast.LENGTH_SHORT).show();

                        // Only a successful second write leads to the question about entering
                        // another form.
                        if (saved) {
                            new MaterialDialog.Builder(FormFragment.this.context)
                                    .title(R.string.app_name)
                                    .content(R.string.text_question_another_form)
                                    .negativeText(R.string.alert_dialog_no)
                                    .positiveText(R.string.alert_dialog_yes)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();

                                            Bundle bundle = new Bundle();
                                            bundle.putString("goto", "form_list");
                                            bundle.putString("from", "form");
                                            bundle.putString("victimId", victimId);
                                            bundle.putString("victimName", victimName);
                                            // Opens FormListFragment for the same victim, with the
                                            // "goto" and "from" arguments telling it where the
                                            // user came from.
                                            MainActivity.pushFragment(context, FormListFragment.class, bundle);


                                            dialog.dismiss();
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .autoDismiss(false)
                                    .show();
                        }
                    }


                    @Override
                    public void onError(String result) {
                        Log.d(TAG, "onError-postFormValues:" + result);
                        // A failed upload still offers to move on. The rows stay stored from the
                        // first local write.
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "onError-postFormValues:" + result, Toast.LENGTH_SHORT).show();

                        new MaterialDialog.Builder(FormFragment.this.context)
                                .title(R.string.app_name)
                                .content(R.string.text_question_another_form)
                                .negativeText(R.string.alert_dialog_no)
                                .positiveText(R.string.alert_dialog_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("goto", "form_list");
                                        bundle.putString("from", "form");
                                        bundle.putString("victimId", victimId);
                                        bundle.putString("victimName", victimName);
                                        MainActivity.pushFragment(context, FormListFragment.class, bundle);


                                        dialog.dismiss();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {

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

            // Built after postFormValues returns, this dialog reports only the local save. A
            // dialog from the upload callback can appear over it later.
            new MaterialDialog.Builder(FormFragment.this.context)
                    .title(R.string.app_name)
                    .content(saved ? R.string.text_saving_form_success : R.string.text_saving_form_error)
                    .positiveText(R.string.alert_dialog_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .show();

        } else {
            // Marks the invalid fields. Nothing is stored and the save button stays enabled.
            formController.showValidationErrors();
        }

    }

}
