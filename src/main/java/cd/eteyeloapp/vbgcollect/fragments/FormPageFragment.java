/*
 * Runs a paged data-entry form for one victim record or report, one page per field group, using
 * the nexusdialog form library on a map-backed model and storing answers through DatabaseManager.
 * onCreate resolves the record and loads the group-to-fields map. onCreateView draws the first
 * page and wires Previous and Next, which save the current page before rebuilding the page at the
 * new group index. createForm builds each page from a fresh model: createFormElementController
 * makes one controller per field and registers model listeners, then initForm fills the fields
 * from stored rows. While the user edits, those listeners hide or add dependent fields, derive an
 * age and sums, check the order of dates and clear required-field errors.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.FormType;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;
import cd.eteyeloapp.vbgcollect.helper.ValueState;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.TimeUtils;
import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.FormModelFragment;
import com.github.solvavik.nexusdialog.MapFormModel;
import com.github.solvavik.nexusdialog.controllers.CheckBoxController;
import com.github.solvavik.nexusdialog.controllers.DatePickerController;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.LabeledFieldController;
import com.github.solvavik.nexusdialog.controllers.SelectButtonController;
import com.github.solvavik.nexusdialog.controllers.SelectionController;
import com.github.solvavik.nexusdialog.controllers.TextController;
import com.github.solvavik.nexusdialog.helper.TypeOfAge;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * groupFieldPosition is the one page cursor shared by the page builder, the listeners, the
 * selection-controller factories and saveForm. Each of them turns it back into a GroupField by
 * indexing dicoGroupedFormField.keySet().toArray(), so they all agree only while that map keeps
 * the same iteration order.
 */
public class FormPageFragment extends Fragment {

    static final String TAG = FormPageFragment.class.getSimpleName();
    /**
     * Copy of the fragment arguments, set in onCreate only when arguments exist, so getBundle
     * returns null for a fragment created without them.
     */
    Bundle bundle;
    Context context;
    Activity mMainActivity;
    /**
     * Logged-in user taken from AppSettings when the fragment is created; saveForm uses its id as
     * creator or updater of a value row, and falls back to userId only when this is null.
     */
    Utilisateur user;
    TextView textviewFragmentTitle, textviewSelectedPersonDetails, textviewPageNumber;

    LinearLayout linearFormFields;
    Button buttonPrevious, buttonNext;

    /**
     * Value stored under "USER_ID" in shared preferences, or an empty string when that key is
     * absent; saveForm skips setting the author when both this and user are missing.
     */
    String userId;

    List<Integer> inspectDataChange;

    FormValues defaultFormValues = new FormValues("default","--- --- ---");
    /**
     * Placeholder that is put at index 0 of every single-choice list. Its id -100 marks "nothing
     * chosen": the listeners compare selections against this object, and saveForm skips any
     * selection with that id.
     */
    ValeurPredefinie defaultValeurPredefinie = new ValeurPredefinie(-100, "Sélectionner une valeur");

    /**
     * Both stay -1 when the argument is missing. folderId is also sliced into digit groups by
     * initForm to prefill some fields.
     */
    Integer formId = -1, folderId = -1;
    /**
     * Filled from the fragment arguments with empty-string defaults. formType picks how the record
     * is looked up, and formState "saved" only triggers an informative dialog.
     */
    String operation = "", from = "", goTo = "", codeTicket = "", victimId = "", victimName = "", formTitle = "", formType = "",
            formState = "";
    boolean savedInfo = false;

    /**
     * Maps each field group to its fields, loaded once in onCreate for formId. A page index is
     * turned into a key through keySet().toArray(), so page N always means the N-th key in
     * iteration order.
     */
    private Map<GroupField, List<FormField>> dicoGroupedFormField;
    /**
     * Replaced on every page build. The listeners always read this field, so they act on the page
     * that is on screen.
     */
    private FormController formController;
    /**
     * Section holding the current page's controllers. The listeners add, remove and sort elements
     * in it, then redraw.
     */
    private FormSectionController formSectionController;
    /**
     * Holds the same MapFormModel that formController was built with, so setValue through either
     * reaches the same values and fires the same listeners.
     */
    private FormModelFragment formModelFragment;

    /**
     * Zero-based index of the page shown, as in "Page 1/N" for index 0.
     */
    int groupFieldPosition = 0;

    /**
     * The form_survey layout, the same view as linearFormFields; every recreateViews call draws
     * the section into it.
     */
    ViewGroup containerView;
    //Nous pouvons avoir besoin de l'un ou de l'autre

    Folder folder;
    /**
     * Record whose values are edited. onCreate loads it according to formType and leaves it null
     * for any other type; createForm, initForm and saveForm read its id and state.
     */
    FormVictim formVictim = null;

    /**
     * Registered on single- and multiple-choice fields. A real single choice shows the other-value
     * input when the choice is editable, removes the fields listed in its ignore list, adds those
     * in its required list and redraws. Choosing the placeholder marks the field as required
     * instead. For multiple choice, the other-value input is shown only while at least one checked
     * item is editable.
     */
    private PropertyChangeListener editableFieldListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Reads the value held in the model rather than the event's new value, so the check
            // uses whatever the model stores once the change is done.
            Object model_value = formController.getModel().getValue(event.getPropertyName());

            if (model_value != null) {
                if (model_value instanceof ValeurPredefinie) {
                    // The placeholder is only equal to itself, so this branch runs for every real
                    // choice and the else branch runs when the user picks the empty entry.
                    if (!model_value.equals(defaultValeurPredefinie)) {
                        ValeurPredefinie selected_valeurPredefinie = (ValeurPredefinie) model_value;
                        String ignoreFormField = selected_valeurPredefinie.getIgnoreFormField();
                        String requiredFormField = selected_valeurPredefinie.getRequiredFormField();

                        FormElementController selectedFormElementController = formController.getElement(event.getPropertyName());

                        if (selectedFormElementController instanceof LabeledFieldController) {
                            ((LabeledFieldController) selectedFormElementController).setOtherValueVisible(selected_valeurPredefinie.isEditable());
                        }

                        //Recherche les champs ignorés
                        if (ignoreFormField != null && !ignoreFormField.equals("")) {
                            // The ignore list holds comma-separated field ids, for example
                            // "12,15". parseInt throws on anything that is not a bare integer, so
                            // an entry written with a space, as in "12, 15", fails here.
                            String[] array = ignoreFormField.split(",");

                            // A one-element list and the loop below do the same work; the
                            // single-id branch just skips the loop.
                            if (array.length == 1) {
                                int fieldIdToIngnore = Integer.parseInt(array[0]);
                                // Only fields on the page that is shown can be hidden; an id that
                                // is not in this group gives a null search result and is ignored.
                                GroupField groupKey = (GroupField) dicoGroupedFormField.keySet().toArray()[groupFieldPosition];
                                FormField field2Ignore = Utils.searchFormField(dicoGroupedFormField.get(groupKey), fieldIdToIngnore);
                                if (field2Ignore != null) {
                                    // Element keys follow the same "edittext_field_" plus id
                                    // pattern that createFormElementController uses, so the
                                    // removal finds the controller made for that field.
                                    String editTextController_id = "edittext_field_" + fieldIdToIngnore;
                                    //Ok, existe bien et nous allons l'enlever
                                    formSectionController.removeElement(editTextController_id);
                                    // Only editableFieldListener is detached from the hidden
                                    // field. Any other listener registered on its key, such as
                                    // hideRequiredIndicator, stays attached to the model.
                                    if (formController.getModel().hasListeners(editTextController_id)) {
                                        formController.getModel().removePropertyChangeListener(editTextController_id, editableFieldListener);
                                    }
                                }
                            } else {
                                // Same removal as above, repeated for each id of a multi-entry
                                // list.
                                for (String id : array) {
                                    int fieldId2Ignore = Integer.parseInt(id);
                                    GroupField groupKey = (GroupField) dicoGroupedFormField.keySet().toArray()[groupFieldPosition];
                                    FormField field2Ignore = Utils.searchFormField(dicoGroupedFormField.get(groupKey), fieldId2Ignore);
                                    if (field2Ignore != null) {
                                        String editTextController_id = "edittext_field_" + fieldId2Ignore;
                                        //Ok, existe bien et nous allons l'enlever
                                        formSectionController.removeElement(editTextController_id);
                                        if (formController.getModel().hasListeners(editTextController_id)) {
                                            formController.getModel().removePropertyChangeListener(editTextController_id, editableFieldListener);
                                        }
                                    }
                                }
                            }
                        }
                        //Rajoutons les nouvelles props
                        if (requiredFormField != null && !requiredFormField.equals("")) {
                            // The required list uses the same comma-separated id format as the
                            // ignore list and is parsed the same way.
                            String[] array = requiredFormField.split(",");
                            if (array.length == 1) {
                                int fieldIdToAdd = Integer.parseInt(array[0]);
                                GroupField groupField = (GroupField) dicoGroupedFormField.keySet().toArray()[groupFieldPosition];
                                FormField field2Add = Utils.searchFormField(dicoGroupedFormField.get(groupField), fieldIdToAdd);
                                if (field2Add != null) {
                                    // A fresh controller is built for the field, and
                                    // createFormElementController registers its model listeners as
                                    // part of that.
                                    FormElementController formElementController = createFormElementController(field2Add);
                                    // The existence check keeps the section from holding a second
                                    // controller for a field that is already shown, for example
                                    // when the same choice is picked twice.
                                    if (!formSectionController.checkElementExist(formElementController)) {
                                        formSectionController.addElement(formElementController);
                                    }
                                }
                            } else {
                                for (String id : array) {
                                    int fieldId2Add = Integer.parseInt(id);
                                    GroupField groupField = (GroupField) dicoGroupedFormField.keySet().toArray()[groupFieldPosition];
                                    FormField field2Add = Utils.searchFormField(dicoGroupedFormField.get(groupField), fieldId2Add);
                                    if (field2Add != null) {
                                        FormElementController formElementController = createFormElementController(field2Add);
                                        if (!formSectionController.checkElementExist(formElementController)) {
                                            formSectionController.addElement(formElementController);
                                        }
                                    }
                                }
                            }
                        }
                        // Sorting restores display order after fields are removed or appended at
                        // the end, and recreateViews then rebuilds the views from the updated
                        // section.
                        formSectionController.sortElements();
                        formController.recreateViews(containerView);
                    } else {
                        // The placeholder counts as no answer, so the field's label is put into
                        // the required_field_error_msg text and shown as an error at once.
                        String propertyName = event.getPropertyName();
                        FormElementController formElementController = formController.getElement(propertyName);
                        if (formElementController instanceof LabeledFieldController) {
                            ((LabeledFieldController) formElementController).setError(String.format(context.getString(R.string.required_field_error_msg),
                                    ((LabeledFieldController) formElementController).getLabel()));
                        }
                    }
                } else if (model_value instanceof HashSet) {
                    // A multiple-choice model value is a HashSet of ValeurPredefinie. For example,
                    // two checked items of which one is editable give a count of 1, so the
                    // other-value input is shown.
                    HashSet<ValeurPredefinie> multiple_selected_values = (HashSet<ValeurPredefinie>) model_value;
                    if(multiple_selected_values.size() > 0) {
                        int count_other_selected_value = 0;
                        for (ValeurPredefinie valeurPredefinie : multiple_selected_values) {
                            // Null entries in the set are skipped and do not count.
                            if(valeurPredefinie != null && valeurPredefinie.isEditable())  count_other_selected_value++;
                        }
                        String propertyName = event.getPropertyName();
                        FormElementController formElementController = formController.getElement(propertyName);
                        if (formElementController instanceof LabeledFieldController) {
                            ((LabeledFieldController) formElementController).setMessage(null);
                            ((LabeledFieldController) formElementController).setOtherValueVisible(count_other_selected_value > 0);
                        }
                    } else {
                        // An empty set clears the message and hides the other-value input.
                        String propertyName = event.getPropertyName();
                        FormElementController formElementController = formController.getElement(propertyName);
                        if (formElementController instanceof LabeledFieldController) {
                            ((LabeledFieldController) formElementController).setMessage(null);
                            ((LabeledFieldController) formElementController).setOtherValueVisible(false);
                        }
                    }

                }
            }
        }
    };

    /**
     * Registered on birth-date field 42, age field 43 and the six sum operands. A Date value
     * recomputes the age from the record's creation date and narrows the choices of fields 45 to
     * 47. A String value on an operand key recomputes the matching total. Field 43's own String
     * value matches no sum key, so its changes do nothing here.
     */
    private PropertyChangeListener calculableFieldListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Object model_value = formController.getModel().getValue(event.getPropertyName());
            if (model_value != null) {
                if (model_value instanceof Date) {
                    String birth_date_key = Constants.EDITTEXT_FIELD_ID_42, age_key = Constants.EDITTEXT_FIELD_ID_43;
                    // The age is counted up to the record's creation date, or up to now when there
                    // is no record or it has no creation date.
                    Date creation_date = formVictim != null && formVictim.getCreationDate() != null ? formVictim.getCreationDate() : Calendar.getInstance().getTime();
                    String formatted_creation_date = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(creation_date);

                    Date age_basedOn = (Date) model_value;
                    // A birth date after the reference date gives the sentinel "-1"; otherwise
                    // Utils.getAgeMonthByDate supplies the text of the age.
                    String age_value = (Utils.compareDates(age_basedOn, creation_date, true) <= 0) ? Utils.getAgeMonthByDate(age_basedOn, creation_date) : "-1" ;

                    FormElementController formElementController = formController.getElement(age_key);
                    int age_val = 0;
                    try {
                        // Only the negative sentinel contains "-". It puts an error on both the
                        // birth-date and the age field and empties the age value.
                        if(age_value.contains("-")) {
                            int negative_age = Integer.parseInt(age_value);

                            FormElementController birthDateElementController = formController.getElement(birth_date_key);
                            if (birthDateElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) birthDateElementController).setMessage("Date de naissance dans le futur");
                                ((LabeledFieldController) birthDateElementController).setError("Veuillez corriger la date de naissance");
                            }
                            // Writing through the model fires field 43's listeners with an empty
                            // String; this listener then matches no sum key and stops.
                            formModelFragment.getModel().setValue(age_key, "");

                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setMessage("L'age doit être antérieur à la date d'enregistrement de la fiche [" + formatted_creation_date + "]");
                                ((LabeledFieldController) formElementController).setError("Veuillez corriger la date de naissance");
                            }

                            age_val = negative_age;
                        } else {
                            // Texts holding "M" or "J" and empty texts count as age 0 for the
                            // rules below, so "7" gives 7 and "5M" gives 0.
                            int current_age = (age_value.contains("M") || age_value.contains("J") || age_value.isEmpty()) ? 0 : Integer.parseInt(age_value);
                            formModelFragment.getModel().setValue(age_key, age_value);

                            if(formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setMessage("Age calculé\nDate d'enregistrement : " + formatted_creation_date);
                            }

                            age_val = current_age;
                        }
                    } catch (Exception e) {
                    }

                    //Selon l'âge calculé, on restreint les valeurs proposées pour les champs 45, 46 et 47
                    if(age_val < 1) {
                        // Below age 1, each of fields 45, 46 and 47 gets a list with the
                        // placeholder and one fixed value id, at display orders 4, 5 and 6.
                        SelectionController s1 = createSelectionController(45,  4, "86");
                        SelectionController s2 = createSelectionController(46,  5, "90");
                        SelectionController s3 = createSelectionController(47,  6, "102");

                        // The current controllers are removed by key first, so the narrowed lists
                        // take their place instead of sitting beside them.
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_45);
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_46);
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_47);
                        if (!formSectionController.checkElementExist(s1)) {
                            formSectionController.addElement(s1);
                        }
                        if (!formSectionController.checkElementExist(s2)) {
                            formSectionController.addElement(s2);
                        }
                        if (!formSectionController.checkElementExist(s3)) {
                            formSectionController.addElement(s3);
                        }
                        formSectionController.sortElements();
                        formController.recreateViews(containerView);
                    } else if(age_val > 1 && age_val <= 10) {
                        // From 2 to 10, only field 45 is narrowed; fields 46 and 47 keep whatever
                        // controllers they have.
                        SelectionController s1 = createSelectionController(45,  4, "86");
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_45);
                        if (!formSectionController.checkElementExist(s1)) {
                            formSectionController.addElement(s1);
                        }
                        formSectionController.sortElements();
                        formController.recreateViews(containerView);
                    } else {
                        // Otherwise fields 45 to 47 get their full value lists from the database
                        // again, which undoes an earlier narrowing when the birth date changes.
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_45);
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_46);
                        formSectionController.removeElement(Constants.EDITTEXT_FIELD_ID_47);
                        List<ValeurPredefinie> valeurPredefinieList = DatabaseManager.getInstance().getValeurPredefinies(45);
                        SelectionController s1 = createSelectionController(45,  4, valeurPredefinieList);
                        List<ValeurPredefinie> valeurPredefinieList2 = DatabaseManager.getInstance().getValeurPredefinies(46);
                        SelectionController s2 = createSelectionController(46,  5, valeurPredefinieList2);
                        List<ValeurPredefinie> valeurPredefinieList3 = DatabaseManager.getInstance().getValeurPredefinies(47);
                        SelectionController s3 = createSelectionController(47,  6, valeurPredefinieList3);
                        if (!formSectionController.checkElementExist(s1)) {
                            formSectionController.addElement(s1);
                        }
                        if (!formSectionController.checkElementExist(s2)) {
                            formSectionController.addElement(s2);
                        }
                        if (!formSectionController.checkElementExist(s3)) {
                            formSectionController.addElement(s3);
                        }
                        formSectionController.sortElements();
                        formController.recreateViews(containerView);
                    }
                } else if(model_value instanceof String) {
                    //------------------------------------------------------------------------------------
                    //                   Somme des champs 174 et 175 dans le champ 176
                    //------------------------------------------------------------------------------------
                    if(event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_174) ||
                            event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_175)) {
                        // Either operand changing recomputes the total from both current model
                        // values. Empty or non-numeric text counts as 0, so "3" and "" give 3.
                        Object suiver_mere_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_174);
                        Object suiver_pere_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_175);
                        int suiver_mere = 0, suiver_pere = 0;
                        try {
                            suiver_mere = Integer.parseInt((String) suiver_mere_str);
                        } catch (Exception e1) {
                        }
                        try {
                            suiver_pere = Integer.parseInt((String) suiver_pere_str);
                        } catch (Exception e1) {
                        }
                        int suiver = suiver_mere + suiver_pere;
                        // The total is stored as an Integer, not as text; saveForm writes it with
                        // toString.
                        formModelFragment.getModel().setValue(Constants.EDITTEXT_FIELD_ID_176, suiver);
                        // Returning after the first matching sum keeps the later checks from
                        // running for the same event.
                        return;
                    }

                    //------------------------------------------------------------------------------------
                    //                   Somme des champs 191 et 192 dans le champ 193
                    //------------------------------------------------------------------------------------
                    if(event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_191) || event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_192)) {
                        // Same rule as above, for operands 191 and 192 into field 193.
                        Object pec_mere_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_191);
                        Object pec_pere_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_192);
                        int pec_mere = 0, pec_pere = 0;
                        try {
                            pec_mere = Integer.parseInt((String) pec_mere_str);
                        } catch (Exception e1) {
                        }
                        try {
                            pec_pere = Integer.parseInt((String) pec_pere_str);
                        } catch (Exception e1) {
                        }
                        int pec = pec_mere + pec_pere;
                        formModelFragment.getModel().setValue(Constants.EDITTEXT_FIELD_ID_193, pec);
                        return;
                    }

                    //------------------------------------------------------------------------------------
                    //                   Somme des champs 194 et 195 dans le champ 196
                    //------------------------------------------------------------------------------------
                    if(event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_194) || event.getPropertyName().equals(Constants.EDITTEXT_FIELD_ID_195)) {
                        // Same rule as above, for operands 194 and 195 into field 196.
                        Object pec_enfant_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_194);
                        Object pec_adulte_str = formController.getModel().getValue(Constants.EDITTEXT_FIELD_ID_195);
                        int pec_enfant = 0, pec_adulte = 0;
                        try {
                            pec_enfant = Integer.parseInt((String) pec_enfant_str);
                        } catch (Exception e1) {
                        }
                        try {
                            pec_adulte = Integer.parseInt((String) pec_adulte_str);
                        } catch (Exception e1) {
                        }
                        int pec = pec_enfant + pec_adulte;
                        formModelFragment.getModel().setValue(Constants.EDITTEXT_FIELD_ID_196, pec);
                        return;
                    }

                }
            }
        }
    };

    /**
     * Registered on every required field; it removes the error as soon as the field holds a value
     * other than the placeholder. Null values, such as the ones the date checks write, leave the
     * error shown.
     */
    private PropertyChangeListener hideRequiredIndicator = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Object model_value = formController.getModel().getValue(event.getPropertyName());
            String propertyName = event.getPropertyName();
            if (model_value != null) {
                if (model_value instanceof ValeurPredefinie) {
                    if (!model_value.equals(defaultValeurPredefinie)) {
                        formController.getElement(propertyName).setError(null);
                    }
                } else {
                    formController.getElement(propertyName).setError(null);
                }
            }
        }
    };

    /**
     * Registered on date fields 41, 42, 57 and 79. It checks the new date against the record's
     * creation date and against the other dates as stored in the database, so a change to another
     * date on the same page counts only once it is saved. A rejected date is set back to null and
     * an error is shown.
     */
    private PropertyChangeListener ficheInfoDateConstrain = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Object model_value = formController.getModel().getValue(evt.getPropertyName());
            String propertyName = evt.getPropertyName();

            if (model_value != null && (model_value instanceof Date)) {
                // The creation date is always set, falling back to now, so every comparison below
                // has a reference date.
                Date creation_date = formVictim != null && formVictim.getCreationDate() != null ? formVictim.getCreationDate() : Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
                Date selected_date = null;
                String errorMessage = "";

                if(evt.getPropertyName().equals("edittext_field_41")) {
                    try {
                        // On ParseException selected_date stays null and the error is only
                        // printed.
                        selected_date = Utils.getSimpleDate((Date)model_value);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(creation_date != null) {
                        // compareDates results are read like compareTo: zero or below means the
                        // date is on or before the reference date.
                        int compare_date_result = Utils.compareDates(selected_date, creation_date, true);
                        FormElementController formElementController = formController.getElement("edittext_field_41");
                        String creation_date_str = sdf.format(creation_date);
                        String selected_date_str = sdf.format(selected_date);
                        if(compare_date_result <= 0) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            // Writing null clears the picker and fires the listeners again; each
                            // of them returns early on a null value.
                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(String.format("La date du même incident doit être ancienne ou égale à la Date d'enregistrement %s", creation_date_str, selected_date_str));
                            }
                        }
                    }
                } else if(evt.getPropertyName().equals("edittext_field_42")) {
                    // The other dates come from stored rows, which need a loaded record.
                    FormValues field41_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 41);
                    FormElementController formElementController = null;
                    Date date_41 = null, date_42 = null;
                    if(field41_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_41 = TimeUtils.string2Date(field41_val.getValeur(), formatter);
                    }

                    try {
                        date_42 = Utils.getSimpleDate((Date)model_value);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(date_42 != null && date_41 != null) {
                        int compare_date_result_41 = Utils.compareDates(date_42, date_41, true);
                        int compare_date_result_creation = Utils.compareDates(date_42, creation_date, true);
                        formElementController = formController.getElement("edittext_field_42");
                        String creation_date_str = sdf.format(creation_date);
                        String date_41_str = sdf.format(date_41);
                        String date_42_str = sdf.format(date_42);
                        // Both results must be exactly -1: the birth date has to fall strictly
                        // before both the incident date and the creation date, so a birth date
                        // equal to the creation date is rejected.
                        if(compare_date_result_41 == -1 && compare_date_result_creation == -1) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                errorMessage = String.format("La date de naissance doit être antérieur à la date d'enregistrement %s", creation_date_str);
                                errorMessage = String.format("La date du meme incident doit être antérieur à la date d'enregistrement %s", creation_date_str);
                                ((LabeledFieldController) formElementController).setError(String.format("La date de naissance et la date du meme incident doivent être antérieur à la date d'enregistrement %s", creation_date_str));
                            }
                        }
                    } else if(date_42 != null) {
                        // With no stored incident date, only the creation date bounds the birth
                        // date.
                        int compare_date_result_creation = Utils.compareDates(date_42, creation_date, true);
                        formElementController = formController.getElement("edittext_field_42");
                        String creation_date_str = sdf.format(creation_date);
                        String date_42_str = sdf.format(date_42);
                        if(compare_date_result_creation == -1) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(String.format("La date de naissance doit être antérieur à la date d'enregistrement %s", creation_date_str));
                            }
                        }
                    }
                } else if(evt.getPropertyName().equals("edittext_field_57")) {
                    FormValues field41_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 41);
                    Date date_41 = null, date_42 = null, date_57 = null;
                    if(field41_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_41 = TimeUtils.string2Date(field41_val.getValeur(), formatter);
                    }

                    FormValues field42_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 42);
                    if(field42_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_42 = TimeUtils.string2Date(field42_val.getValeur(), formatter);
                    }

                    try {
                        date_57 = Utils.getSimpleDate((Date)model_value);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(date_57 != null && date_42 != null && date_41 != null) {
                        int compare_date_result_42 = Utils.compareDates(date_57, date_42, true);
                        int compare_date_result_41 = Utils.compareDates(date_57, date_41, true);
                        int compare_date_result_creation = Utils.compareDates(date_57, creation_date, true);
                        FormElementController formElementController = formController.getElement("edittext_field_57");

                        String creation_date_str = sdf.format(creation_date);
                        String date_41_str = sdf.format(date_41);
                        String date_42_str = sdf.format(date_42);
                        String date_57_str = sdf.format(date_57);
                        // The date must be after the birth date, not before the incident date of
                        // field 41, and not after the creation date.
                        if(compare_date_result_42 > 0 && compare_date_result_41 >= 0 && compare_date_result_creation <= 0) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            String error1 = "", error2 = "", error3 = "";
                            // Only the first failed rule gets a message. For example, a date
                            // before the birth date and also after the creation date shows only
                            // the birth-date line.
                            if(compare_date_result_42 <= 0) {
                                error1 = String.format("- La date de l'incident le plus récent ne peut pas être antérieure à la date de naissance %s\n", date_42_str);
                            } else if(compare_date_result_41 < 0) {
                                error2 = String.format("- La date de l'incident le plus récent doit être supérieure à la date du meme incident %s\n", date_41_str);
                            } else if(compare_date_result_creation > 0) {
                                error3 = String.format("- La date de l'incident le plus récent ne peut pas être supérieure à la date d'enregistrement %s", creation_date_str);
                            }

                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(error1 + error2 + error3);
                            }
                        }
                    } else  if(date_57 != null && date_42 != null) {
                        // With field 41 not stored, the date is checked only against the birth
                        // date and the creation date. When the birth date is not stored either, no
                        // branch runs and the value is kept.
                        int compare_date_result_42 = Utils.compareDates(date_57, date_42, true);
                        int compare_date_result_creation = Utils.compareDates(date_57, creation_date, true);
                        FormElementController formElementController = formController.getElement("edittext_field_57");

                        String creation_date_str = sdf.format(creation_date);
                        String date_42_str = sdf.format(date_42);
                        String date_57_str = sdf.format(date_57);
                        if(compare_date_result_42 > 0 && compare_date_result_creation <= 0) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            String error1 = "", error2 = "";
                            if(compare_date_result_42 <= 0) {
                                error1 = String.format("- La date de l'incident le plus récent ne peut pas être antérieur à la date de naissance %s\n", date_42_str);
                            } else if(compare_date_result_creation > 0) {
                                error2 = String.format("- La date de l'incident le plus récent ne peut pas être supérieur à la date d'enregistrement %s", creation_date_str);
                            }

                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(error1 + error2);
                            }
                        }
                    }
                } else if(evt.getPropertyName().equals("edittext_field_79")) {
                    FormValues field41_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 41);
                    Date date_41 = null, date_42 = null, date_57 = null, date_79 = null;
                    if(field41_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_41 = TimeUtils.string2Date(field41_val.getValeur(), formatter);
                    }

                    FormValues field42_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 42);
                    if(field42_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_42 = TimeUtils.string2Date(field42_val.getValeur(), formatter);
                    }


                    FormValues field57_val = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 57);
                    if(field57_val != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                        date_57 = TimeUtils.string2Date(field57_val.getValeur(), formatter);
                    }

                    try {
                        date_79 = Utils.getSimpleDate((Date)model_value);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(date_79 != null && date_57 != null && date_42 != null && date_41 != null) {
                        int compare_date_result_57 = Utils.compareDates(date_79, date_57, true);
                        int compare_date_result_42 = Utils.compareDates(date_79, date_42, true);
                        int compare_date_result_41 = Utils.compareDates(date_79, date_41, true);
                        int compare_date_result_creation = Utils.compareDates(date_79, creation_date, true);
                        FormElementController formElementController = formController.getElement("edittext_field_79");

                        String creation_date_str = sdf.format(creation_date);
                        String date_41_str = sdf.format(date_41);
                        String date_42_str = sdf.format(date_42);
                        String date_57_str = sdf.format(date_57);
                        String date_79_str = sdf.format(date_79);

                        String errorMessage1 = "", errorMessage2 = "", errorMessage3 = "", errorMessage4 = "";

                        // The date must be on or after field 57's date, after the birth date, on
                        // or after field 41's date, and not before the creation date.
                        if(compare_date_result_57 >= 0 && compare_date_result_42 > 0 && compare_date_result_41 >= 0 && compare_date_result_creation >= 0) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            // As for field 57, only the first failed rule in this order produces a
                            // line of the error text.
                            if(compare_date_result_57 < 0) {
                                //Erreur 1
                                errorMessage1 = String.format("- La date de collecte ne peut pas être anterieure à la date de l'incident le plus récent %s\n", date_57_str);
                            } else if(compare_date_result_42 <= 0) {
                                //Erreur 2
                                errorMessage2 = String.format("- La date de collecte ne peut pas être anterieure à la date de naissance %s\n", date_42_str);
                            } else if(compare_date_result_41 < 0) {
                                //Erreur 3
                                errorMessage3 = String.format("- La date de collecte ne peut pas être anterieure à la date du meme incident %s\n", date_41_str);
                            } else if(compare_date_result_creation < 0) {
                                //Erreur 4
                                errorMessage4 = String.format("- La date de collecte ne peut pas être anterieure à la date d'enregistrement %s", creation_date_str);
                            }

                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(errorMessage1 + errorMessage2 + errorMessage3 + errorMessage4);
                            }
                        }
                    } else if(date_79 != null && date_57 != null && date_42 != null) {
                        // With field 41 not stored, the same rules are applied without it.
                        int compare_date_result_57 = Utils.compareDates(date_79, date_57, true);
                        int compare_date_result_42 = Utils.compareDates(date_79, date_42, true);
                        int compare_date_result_creation = Utils.compareDates(date_79, creation_date, true);
                        FormElementController formElementController = formController.getElement("edittext_field_79");

                        String creation_date_str = sdf.format(creation_date);
                        String date_42_str = sdf.format(date_42);
                        String date_57_str = sdf.format(date_57);
                        String date_79_str = sdf.format(date_79);
                        String errorMessage1 = "", errorMessage2 = "", errorMessage3 = "";

                        if(compare_date_result_57 >= 0 && compare_date_result_42 > 0 && compare_date_result_creation >= 0) {
                            formElementController.setError(null);
                            formElementController.setMessage("");
                        } else {
                            if(compare_date_result_57 < 0) {
                                //Erreur 1
                                errorMessage1 = String.format("- La date de collecte ne peut pas être anterieure à la date de l'incident le plus récent %s\n", date_57_str);
                            } else if(compare_date_result_42 <= 0) {
                                //Erreur 2
                                errorMessage2 = String.format("- La date de collecte ne peut pas être anterieure à la date de naissance %s\n", date_42_str);
                            } else if(compare_date_result_creation < 0) {
                                //Erreur 3
                                errorMessage3 = String.format("- La date de collecte ne peut pas être anterieure à la date d'enregistrement %s", creation_date_str);
                            }

                            formModelFragment.getModel().setValue(propertyName, null);
                            if (formElementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) formElementController).setError(errorMessage1 + errorMessage2 + errorMessage3);
                            }
                        }
                    }
                }
            }
        }
    };

    private PropertyChangeListener clearErrorOnChange = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Object model_value = formController.getModel().getValue(event.getPropertyName());
            String propertyName = event.getPropertyName();
            if (model_value != null) {
                if (model_value instanceof ValeurPredefinie) {
                    if (!model_value.equals(defaultValeurPredefinie)) {
                        formController.getElement(propertyName).setError(null);
                    }
                } else {
                    formController.getElement(propertyName).setError(null);
                }
            }
        }
    };

    /**
     * Reads the fragment arguments, resolves the record, loads the grouped fields for formId and
     * reads the stored user id. It runs before onCreateView, which relies on the values set here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Static marker read elsewhere to know which step is active.
        MainActivity.CURRENT_STEP = "form";
        // context and mMainActivity both hold the hosting activity.
        context = getActivity();
        mMainActivity = getActivity();

        user = AppSettings.userConnected;

        inspectDataChange = new ArrayList<>();

        //Gestion des arguments
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            operation = bundle.getString("back", "");
            from = bundle.getString("from", "");
            goTo = bundle.getString("goto", "");

            formId = bundle.getInt("formId", -1);
            folderId = bundle.getInt("folderId", -1);
            victimId = bundle.getString("victimId", "");
            victimName = bundle.getString("victimName", "");

            formTitle = bundle.getString("formTitle", "Formulaire");
            formType = bundle.getString("formType", "");
            formState = bundle.getString("formState", "");

            // The dialog only tells the user that the form is already saved; it does not stop the
            // form from loading.
            if(formState.equals("saved")) {
                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_form_already_saved)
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

            this.bundle = bundle;

            // A FICHE record is looked up by form and victim, and its folder is kept. A RAPPORT
            // record also needs folderId. Any other type leaves formVictim null.
            if (formType.equals(FormType.FICHE.getValue())) {
                formVictim = DatabaseManager.getInstance().getFormVictim(formId, victimId);
                folder = formVictim.getFolder();
            } else if(formType.equals(FormType.RAPPORT.getValue())) {
                formVictim = DatabaseManager.getInstance().getFormVictim(formId, victimId, folderId);
            }
        }

        //Chargement des champs groupés et de l'identifiant de l'utilisateur
        dicoGroupedFormField = DatabaseManager.getInstance().getGroupedFormFields(formId);
        // The helper is initialized before contains and get are called on it.
        SharedPreferenceHelper.initialize(context);
        userId = SharedPreferenceHelper.contains("USER_ID") ? SharedPreferenceHelper.get("USER_ID") : "";
    }

    /**
     * Inflates the page layout, shows the victim line only when a name was passed, builds page 0
     * and wires the two navigation buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_form_page, container, false);

        textviewFragmentTitle = (TextView) v.findViewById(R.id.textview_fragment_title);
        textviewSelectedPersonDetails = (TextView) v.findViewById(R.id.textview_selected_victim_detail);
        textviewPageNumber = (TextView)v.findViewById(R.id.textview_page_number);

        linearFormFields = (LinearLayout) v.findViewById(R.id.form_survey);

        buttonPrevious = (Button) v.findViewById(R.id.button_previous);
        buttonNext = (Button) v.findViewById(R.id.button_next);

        // Finds the same form_survey view as linearFormFields; this reference is the one passed to
        // every recreateViews call.
        containerView = v.findViewById(R.id.form_survey);

        //**********************  Affichage du titre de la fragment ****************************
        if(!victimName.equals("")) {
            textviewSelectedPersonDetails.setVisibility(View.VISIBLE);
            textviewSelectedPersonDetails.setText(getString(R.string.text_victim_identity, victimName));
        } else textviewSelectedPersonDetails.setVisibility(View.GONE);

        // checkButton runs before the first page is built; it also marks an unsaved record as
        // "edition" in the database.
        checkButton();
        createForm(groupFieldPosition);

        //Le bouton qui permet de revenir aux categories précedentes
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Avant de reculer, sauvegardons les données
                saveForm(groupFieldPosition);
                // The result of saveForm is not checked here, so going back is allowed even when
                // the page fails validation, and in that case its entries are not stored.
                groupFieldPosition--;
                if(groupFieldPosition == -1) return;

                createForm(groupFieldPosition);
                checkButton();
            }
        });

        //Le bouton qui permet de passer aux categories suivantes
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Avant d'avancer, sauvegardons les données
                if(!saveForm(groupFieldPosition)) return;
                groupFieldPosition++;
                if(dicoGroupedFormField != null) {
                    // Past the last group the cursor is clamped back to the last page and, instead
                    // of building a new page, the user leaves or is asked to save.
                    if(groupFieldPosition > dicoGroupedFormField.size()-1) {
                        groupFieldPosition = dicoGroupedFormField.size()-1;

                        //Si le formulaire a déjà été sauvegardé
                        if(formVictim.getEtat().equals("saved")) {
                            // A saved record leaves straight to the victim list, since nothing
                            // more can be written for it.
                            Bundle bundle = new Bundle();
                            bundle.putString("goto", "form_list");
                            bundle.putString("from", "form");
                            MainActivity.pushFragment(context, VictimListFragment.class, bundle);
                        } else {
                            // Creating and Building the Dialog
                            new MaterialDialog.Builder(context)
                                    .title(R.string.app_name)
                                    .content(R.string.text_save_form_question)
                                    .negativeText(R.string.text_no)
                                    .positiveText(R.string.text_save)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("goto", "form_list");
                                            bundle.putString("from", "form");
                                            MainActivity.pushFragment(context, VictimListFragment.class, bundle);
                                        }
                                    })
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Choosing save marks the record filled and asks
                                            // whether to start another form.
                                            formFilled();
                                            dialog.dismiss();
                                        }
                                    })
                                    .autoDismiss(false)
                                    .show();
                        }
                    } else {
                        // Otherwise the next group's page is built, and it loads its own stored
                        // values.
                        createForm(groupFieldPosition);
                    }
                } else {
                    //Emettre un message d'erreur
                    new MaterialDialog.Builder(context)
                            .title(R.string.app_name)
                            .content("Impossible de charger le formulaire")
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
                // Runs after every path so the visibility and label of the buttons match the new
                // position.
                checkButton();
            }
        });

        return v;
    }


    /**
     * Sets button visibility and the Next label for the current page. As a side effect, any record
     * not yet "saved" is set to "edition" and written, so every page change writes the record
     * once.
     */
    private void checkButton() {
        //Initions le changement d'état
        if (dicoGroupedFormField != null && formVictim != null) {
            if(!formVictim.getEtat().equals("saved")) {
                formVictim.setEtat("edition");
                try {
                    DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // The first page takes this branch even when it is also the last, so the save or exit
        // label applies only to a later final page.
        if (groupFieldPosition == 0) {
            buttonPrevious.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
        } else  if (groupFieldPosition == (dicoGroupedFormField.size()-1)) {
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            if(formVictim != null) {
                // On the last page Next becomes the exit action for a saved record and the save
                // action otherwise.
                if(formVictim.getEtat().equals("saved")) {
                    buttonNext.setText(context.getString(R.string.button_exit_form));
                } else buttonNext.setText(context.getString(R.string.button_save_form));
            }
        } else {
            // Pages in between need both buttons, and Next gets back its default label in case the
            // last page had changed it.
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonNext.setText(context.getString(R.string.button_next));
        }
    }

    /**
     * Maps a FormField to a controller by its lowercased, trimmed format and registers its model
     * listeners. Element and model keys are "edittext_field_" plus the field id, e.g. field 41
     * gives "edittext_field_41", and every lookup in this class relies on that pattern. A saved
     * form gets plain TextControllers with no listeners.
     */
    private FormElementController createFormElementController(FormField question) {
        int id = question.getId();
        String editTextController_id = "edittext_field_" + id;
        String label = question.getIntitule();
        // The format is lowercased and trimmed so that "Date" or " date " still matches the "date"
        // case.
        String type = question.getFormat().toLowerCase().trim();
        int order = question.getOrdreAffichage();
        boolean required = question.getObligatoire();
        boolean isDependent_field = false;

        // With no record loaded the state is "UNDEFINED", which builds editable controllers.
        String etat = formVictim != null ? formVictim.getEtat() : "UNDEFINED";

        if(etat.equals("saved")) {
            // A saved record gets read-only TextControllers and no listeners; initForm then puts
            // plain strings into them.
            return new TextController(context, editTextController_id, order, label);
        }

        LabeledFieldController labelFieldController = null;

        switch(type) {
            case "date":
                // These four date fields get the extra true flag and the date-order check.
                if (editTextController_id.equals("edittext_field_41")
                        || editTextController_id.equals("edittext_field_42")
                        || editTextController_id.equals("edittext_field_57")
                        || editTextController_id.equals("edittext_field_79")) {
                    labelFieldController = new DatePickerController(
                            context, editTextController_id, order, label, required, true,
                            new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH));
                    formController.getModel().addPropertyChangeListener(editTextController_id, this.ficheInfoDateConstrain);
                } else {
                    labelFieldController = new DatePickerController(
                            context, editTextController_id, order, label, required,
                            new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH));
                }

                // The birth-date field also drives the age calculation.
                if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_42)) {
                    formController.getModel().addPropertyChangeListener(editTextController_id, this.calculableFieldListener);
                }

                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                break;
            case "string":
            case "text":
            case "texte":
                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                // Field 43 is the derived age: input limited by FIELD_MAX_LENGTH_3, typed
                // YEAR_MONTH, and listened to as well.
                if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_43)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            Constants.FIELD_MAX_LENGTH_3, TypeOfAge.YEAR_MONTH, true);
                    formController.getModel().addPropertyChangeListener(editTextController_id, this.calculableFieldListener);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_55)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            Constants.FIELD_MAX_LENGTH_2, TypeOfAge.YEAR, true);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_163)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_164)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_223)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_224)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    );
                }
                break;
            case "int":
            case "integer":
            case "entier":
                // The six sum operands get the listener that writes totals into fields 176, 193
                // and 196.
                if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_174) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_175) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_191) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_192) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_194) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_195)
                ) {
                    formController.getModel().addPropertyChangeListener(editTextController_id, this.calculableFieldListener);
                }

                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);

                // Integer fields with special limits are matched one by one; any other integer
                // field falls to the plain numeric controller at the end.
                if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_68) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_138) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_143) ||
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_149)
                ) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER, Constants.FIELD_MAX_LENGTH_2, true);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_55)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_3, true);
                } else if (
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_174) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_175) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_191) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_192) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_194) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_195) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_218) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_219)
                ) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_4, true);
                } else if (
                        editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_176) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_193) ||
                                editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_196)
                ) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_4, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_163)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_164)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_223)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else if (editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_224)) {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER,
                            Constants.FIELD_MAX_LENGTH_8, false);
                } else {
                    labelFieldController = new EditTextController(
                            context, editTextController_id, order, label, null,
                            required, InputType.TYPE_CLASS_NUMBER
                    );
                }
                break;
            case "decimal":
                // Decimal input allows a decimal point through the added decimal flag.
                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                labelFieldController = new EditTextController(
                        context, editTextController_id, order, label, null,
                        required, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                );
                break;
            case "list":
            case "listunique":
            case "listeunique":
                isDependent_field = question.getValeurPredefinie();
                //Récupérer les valeurs à l'aide de la BD
                List<ValeurPredefinie> predefinies = DatabaseManager.getInstance().getValeurPredefinies(id);
                predefinies.add(0, defaultValeurPredefinie);
                List<String> data_to_show = new ArrayList<>();
                for (int i = 0; i < predefinies.size(); i++)
                    data_to_show.add(predefinies.get(i).getIntitule());
                labelFieldController = new SelectionController(context, editTextController_id, order, label, required, getResources().getString(R.string.text_selection), true, data_to_show, predefinies);
                // Single choices drive hiding and adding of dependent fields.
                formController.getModel().addPropertyChangeListener(editTextController_id, this.editableFieldListener);
                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                break;
            case "listmultiple":
            case "listemultiple":
                isDependent_field = question.getValeurPredefinie();
                //Récupérer les valeurs à l'aide de la BD
                List<ValeurPredefinie> _predefinies = DatabaseManager.getInstance().getValeurPredefinies(id);
                List<String> _data_to_show = new ArrayList<>();
                for (int i = 0; i < _predefinies.size(); i++)
                    _data_to_show.add(_predefinies.get(i).getIntitule());
                labelFieldController = new CheckBoxController(context, editTextController_id, order, label, required, _data_to_show, _predefinies);
                formController.getModel().addPropertyChangeListener(editTextController_id, this.editableFieldListener);
                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                break;
            case "selection":
                //Récupérer les territoires/communes
                List<Area> all_area = new ArrayList<>();
                try {
                    // Every area name is offered. On SQLException the list stays empty and the
                    // button shows no choices.
                    all_area = DatabaseManager.getInstance().getAllAreas("");
                }catch (SQLException e) {
                    e.printStackTrace();
                }

                // Two lists with the same names, in the same order, are passed to the controller.
                List<String> all_datas = new ArrayList<>();
                List<String> all_data_copy = new ArrayList<>();
                for (int i = 0; i < all_area.size(); i++) {
                    all_datas.add(all_area.get(i).getName());
                    all_data_copy.add(all_area.get(i).getName());
                }

                labelFieldController = new SelectButtonController(context, editTextController_id, order, label, required, all_datas, all_data_copy, "Rechercher le territoire/commune");

                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                break;
            default:
                if(required) formController.getModel().addPropertyChangeListener(editTextController_id, this.hideRequiredIndicator);
                // Unknown formats become plain text inputs; this constructor gets no display
                // order.
                labelFieldController = new EditTextController(context, editTextController_id, label, null, required, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
        }

        return labelFieldController;
    }

    /**
     * Builds the page for one group: a fresh model and controller, one section with the group's
     * fields, a redraw, then stored values. Because the model is new, values typed on the previous
     * page come back only through the database, so they must be saved before this is called.
     */
    private void createForm(int groupFieldPosition) {
        // A negative index builds nothing, which covers the Previous button moving below the first
        // page.
        if(groupFieldPosition < 0) return;

        textviewFragmentTitle.setText(formTitle);

        formModelFragment = new FormModelFragment();

        MapFormModel formModel = new MapFormModel();
        formModelFragment.setModel(formModel);

        // Listeners registered on the previous model are dropped with it, so each page starts with
        // only its own listeners.
        formController = new FormController(context, formModelFragment.getModel());

        // Without grouped fields the page stays empty, though the title is already set.
        if(dicoGroupedFormField == null) return;

        Object[] group_keys = dicoGroupedFormField.keySet().toArray();

        //[1] Afficher la page dans laquelle se trouve le formulaire
        textviewPageNumber.setText(String.format("Page %d/%d", groupFieldPosition+1, group_keys.length));

        GroupField key = (GroupField) group_keys[groupFieldPosition];
        formSectionController = new FormSectionController(context,  key.getIntitule());

        // The stored age of field 43 decides whether group 12 is shown. Texts holding "M" and
        // unparsable texts such as "3J" leave age at 0, so the group is shown.
        FormValues values = DatabaseManager.getInstance().getFormValue(formVictim.getId(), 43);
        int age = 0;
        if(values != null) {
            String age_str = values.getValeur();
            try {
                // A missing stored age means a new record, and then every group is shown.
                if(!age_str.contains("M")) age = Integer.parseInt(age_str);
            } catch (Exception e) {}
            //Le groupe 12 n'est affiché que pour un âge inférieur à 18 ans
            if (key.getId().equals(12)) {
                if(age < 18) addFormElement(dicoGroupedFormField.get(key));
            } else addFormElement(dicoGroupedFormField.get(key));
        } else {
            //Il se peut qu'il s'agisse d'une nouvelle fiche
            addFormElement(dicoGroupedFormField.get(key));
        }
        //Acumuler les elements contenu et ajouter ceux de la liste en cours
        formController.addSection(formSectionController);

        // Views exist before initForm runs. Setting values there fires the registered listeners,
        // so the derived fields and date checks run again on load.
        formController.recreateViews(containerView);

        //Rechercheons si nous avons déjà quelques données dans la base pour les afficher.
        initForm(groupFieldPosition);
    }

    /**
     * Adds one controller per field of the page, including fields that a choice may later hide.
     */
    private void addFormElement(List<FormField> listForm) {
        for (FormField question : listForm) {
            boolean is_edittable = true;
            if(formVictim != null) {
                is_edittable = formVictim.getSync();
            }
            // Each call also registers that field's listeners on the current model.
            FormElementController elementController = createFormElementController(question);
            formSectionController.addElement(elementController);
        }
    }

    /**
     * Copies the stored rows of the current group into the model, converting each to the type its
     * controller expects. Fields with no controller on the page are skipped, and when the record
     * has no rows for the group, nothing is set.
     */
    private void initForm(int groupFieldPosition) {
        Object[] group_keys = dicoGroupedFormField.keySet().toArray();
        GroupField key = (GroupField) group_keys[groupFieldPosition];

        List<FormValues> formValues = DatabaseManager.getInstance().getFormValuesOfGroupField(key.getId().toString(), formVictim.getId());
        if(formValues == null) return;
        for (FormField question : dicoGroupedFormField.get(key)) {
            Integer field_id = question.getId();
            String editTextController_id = "edittext_field_" + field_id;
            String type = question.getFormat().toLowerCase().trim();

            switch (type) {
                case "date":
                    FormValues searched_value = Utils.searchFormValuesFromFieldId(formValues, field_id);
                    if(searched_value != null) {
                        if(formController.getElement(editTextController_id) != null) {
                            String date = searched_value.getValeur();
                            SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy", Locale.FRENCH);
                            Date parsed_date = TimeUtils.string2Date(date, formatter);
                            // Dates are stored as dd-MM-yyyy text. A saved record shows that text
                            // as is, while an editable record gets the parsed Date for its picker.
                            if(formVictim.getEtat().equals("saved")) formController.getModel().setValue(editTextController_id, date);
                            else formController.getModel().setValue(editTextController_id, parsed_date);
                        }
                    }
                    break;
                case "list":
                case "listunique":
                case "listeunique":
                    FormValues current_value = Utils.searchFormValuesFromFieldId(formValues, field_id);
                    if(current_value != null) {
                        //Effectuons la recherche
                        ValeurPredefinie current_valeur_predefinie = current_value.getIdValeurPredefinie();
                        //Initialiser la valeur de la ValeurPredefinie
                        current_valeur_predefinie.setValueState(ValueState.INIT);
                        FormElementController elementController = formController.getElement(editTextController_id);
                        if(elementController != null)  {
                            // For an editable choice, the stored text goes to the other-value
                            // input.
                            if(current_valeur_predefinie.isEditable() && elementController instanceof LabeledFieldController) {
                                ((LabeledFieldController) elementController).setOtherValue(current_value.getValeur());
                            }
                            // A saved record shows the label of the choice; an editable one
                            // selects the ValeurPredefinie itself.
                            if(formVictim.getEtat().equals("saved"))
                                formController.getModel().setValue(editTextController_id, current_valeur_predefinie.getIntitule());
                            else formController.getModel().setValue(editTextController_id, current_valeur_predefinie);
                        }
                    }
                    break;
                case "listmultiple":
                case "listemultiple":
                    // Multiple choice has one stored row per checked item. The items are gathered
                    // into a set, and their labels are joined with line breaks for read-only
                    // display; two items "A" and "B" give "A\nB\n".
                    List<FormValues> current_multiple_value_list = Utils.searchFormValuesListFromFieldId(formValues, field_id);
                    if(current_multiple_value_list != null && !current_multiple_value_list.isEmpty()) {
                        HashSet<ValeurPredefinie> multiple_valeur_predefinie_list = new HashSet<>();
                        StringBuilder formatted_data = new StringBuilder(), formatted_data_edition = new StringBuilder();
                        //Effectuons la recherche
                        for (FormValues formValue : current_multiple_value_list) {
                            multiple_valeur_predefinie_list.add(formValue.getIdValeurPredefinie());
                            formatted_data.append(formValue.getIdValeurPredefinie().getIntitule()).append("\n");
                            ValeurPredefinie valeurPredefinie =  formValue.getIdValeurPredefinie();
                            valeurPredefinie.setValueState(ValueState.INIT);
                            // Only the texts of editable items are joined into the other-value
                            // input.
                            if(valeurPredefinie.isEditable()) formatted_data_edition.append(formValue.getValeur()).append("\n");
                        }

                        FormElementController elementController = formController.getElement(editTextController_id);
                        if(elementController != null) {
                            if(elementController instanceof LabeledFieldController) {
                                String edited_data = formatted_data_edition.toString();
                                ((LabeledFieldController) elementController).setOtherValue(edited_data);
                            }
                            if(formVictim.getEtat().equals("saved")) formController.getModel().setValue(editTextController_id, formatted_data);
                            else formController.getModel().setValue(editTextController_id, multiple_valeur_predefinie_list);
                        }
                    }
                    break;
                default:
                    FormValues stored_value = Utils.searchFormValuesFromFieldId(formValues, field_id);

                    if(stored_value != null) {
                        if(formController.getElement(editTextController_id) != null) {
                            formController.getModel().setValue(editTextController_id, stored_value.getValeur());
                        }
                    } else {
                        // With no stored row, fields 163, 164, 223 and 224 are prefilled from the
                        // digits of folderId. For example, 12345678 gives "56" to 163 and 223 and
                        // "1234" to 164 and 224; folderId needs at least six characters.
                        if(editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_163)) {
                            if(formController.getElement(editTextController_id) != null) {
                                formController.getModel().setValue(editTextController_id, folderId.toString().substring(4, 6));
                            }
                        } else if(editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_164)) {
                            if(formController.getElement(editTextController_id) != null) {
                                formController.getModel().setValue(editTextController_id, folderId.toString().substring(0, 4));
                            }
                        } else if(editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_223)) {
                            if(formController.getElement(editTextController_id) != null) {
                                formController.getModel().setValue(editTextController_id, folderId.toString().substring(4, 6));
                            }
                        } else if(editTextController_id.equals(Constants.EDITTEXT_FIELD_ID_224)) {
                            if(formController.getElement(editTextController_id) != null) {
                                formController.getModel().setValue(editTextController_id, folderId.toString().substring(0, 4));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Validates the page and writes one row per answered field. A saved record returns true at
     * once with nothing written; a missing record, invalid input or a failed write returns false.
     * Next uses that result to decide whether it may move on.
     */
    private boolean saveForm(int groupFieldPosition) {
        if(formVictim == null) return false;
        if(formVictim.getEtat().equals("saved")) return true;

        try {
            // The record itself is written first, before any validation.
            DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Old validation errors are cleared first so that only the current failures are shown.
        formController.resetValidationErrors();
        //Verifions si le formulaire est bien rempli
        if (formController.isValidInput()) {

            //Recuperer les données du formulaire
            List<FormValues> clonedFormValues = new ArrayList<>();
            Object[] group_keys = dicoGroupedFormField.keySet().toArray();

            if(group_keys == null) return false;
            GroupField key = (GroupField) group_keys[groupFieldPosition];
            // Stored rows of this group are loaded so that answers update their existing rows
            // instead of adding new ones.
            List<FormValues> formValues = DatabaseManager.getInstance().getFormValuesOfGroupField(key.getId().toString(), formVictim.getId());

            String log_values = "propriétés\n";
            for (FormField question : dicoGroupedFormField.get(key)) {
                Integer field_id = question.getId();

                FormValues clonedFormValue = Utils.searchFormValuesFromFieldId(formValues, question.getId());
                // A field with no stored row gets a new one with a random code, the record, the
                // field, sync set to false and the creator; an existing row only gets the update
                // time and the updater.
                boolean creation_mode = clonedFormValue == null;
                if(creation_mode) {

                    clonedFormValue = new FormValues();

                    clonedFormValue.setCode(Utils.generateRandomString());
                    clonedFormValue.setIdFormField(question);
                    clonedFormValue.setIdFormVictim(formVictim);
                    clonedFormValue.setEtat(true);
                    clonedFormValue.setSync(false);
                    clonedFormValue.setCreatedDate(TimeUtils.getNowDate());
                    if(user != null) clonedFormValue.setCreatedBy(user.getId());
                    else {
                        if(!userId.equals("")) clonedFormValue.setCreatedBy(userId);
                    }
                } else {
                    clonedFormValue.setLastUpdate(TimeUtils.getNowDate());
                    if(user != null) clonedFormValue.setUpdatedBy(user.getId());
                    else {
                        if(!userId.equals(""))  clonedFormValue.setUpdatedBy(userId);
                    }
                }

                String editTextController_id = "edittext_field_" + field_id;
                Object model_value = formController.getModel().getValue(editTextController_id);
                // Fields with no model value are skipped and add no row.
                if(model_value != null) {
                    String type = question.getFormat().toLowerCase().trim();
                    switch (type) {
                        case "date":
                            // Dates are written as dd-MM-yyyy text, the format initForm parses
                            // back.
                            String updatedDate = TimeUtils.date2String((Date) model_value, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH));
                            clonedFormValue.setValeur(updatedDate);
                            break;
                        case "int":
                        case "entier":
                        case "integer":
                        case "string":
                        case "text":
                        case "texte":
                        case "decimal":
                            clonedFormValue.setIdValeur(null);
                            clonedFormValue.setValeur(model_value.toString());
                            break;
                        case "list":
                        case "listeunique":
                        case "listunique":
                            if (model_value instanceof ValeurPredefinie) {
                                ValeurPredefinie selected_valeurPredefinie = (ValeurPredefinie) model_value;
                                // The placeholder selection, id -100, sets no value on the row.
                                if(!selected_valeurPredefinie.getId().equals(-100)) {
                                    clonedFormValue.setIdValeur(selected_valeurPredefinie);
                                    if(selected_valeurPredefinie.isEditable()) {
                                        FormElementController elementController = formController.getElement(editTextController_id);
                                        // An editable choice stores the text of its other-value
                                        // input; any other choice stores its label.
                                        if(elementController instanceof LabeledFieldController) clonedFormValue.setValeur(((LabeledFieldController) elementController).getOtherValue());
                                    } else {
                                        clonedFormValue.setValeur(selected_valeurPredefinie.getIntitule());
                                    }
                                }
                            }
                            break;
                        case "listmultiple":
                        case "listemultiple":
                            if (model_value instanceof HashSet) {
                                HashSet<ValeurPredefinie> valeurPredefiniesHashSet = (HashSet<ValeurPredefinie>) model_value;
                                for (ValeurPredefinie valeurPredefinie : valeurPredefiniesHashSet) {
                                    // Each checked item is matched to its own stored row by field
                                    // and value.
                                    FormValues current_multiple_predefined_value = Utils.searchFormValuesWithValeurPredefinie(formValues, valeurPredefinie, question.getId());
                                    //Generation si creation mode
                                    if(current_multiple_predefined_value == null) {
                                        current_multiple_predefined_value = new FormValues();
                                        current_multiple_predefined_value.setCode(Utils.generateRandomString());
                                        current_multiple_predefined_value.setIdFormField(question);
                                        current_multiple_predefined_value.setIdFormVictim(formVictim);
                                        current_multiple_predefined_value.setEtat(true);
                                        current_multiple_predefined_value.setSync(false);
                                        current_multiple_predefined_value.setCreatedDate(TimeUtils.getNowDate());
                                        current_multiple_predefined_value.setIdValeur(valeurPredefinie);
                                        if(valeurPredefinie.isEditable()) {
                                            FormElementController elementController = formController.getElement(editTextController_id);
                                            if(elementController instanceof LabeledFieldController) current_multiple_predefined_value.setValeur(((LabeledFieldController) elementController).getOtherValue());
                                        } else {
                                            current_multiple_predefined_value.setValeur(valeurPredefinie.getIntitule());
                                        }
                                    }
                                    else {
                                        // An existing item row keeps its creation date and, like
                                        // a new one, takes the other-value input's text when the
                                        // item is editable.
                                        current_multiple_predefined_value.setLastUpdate(TimeUtils.getNowDate());
                                        current_multiple_predefined_value.setIdValeur(valeurPredefinie);
                                        if(valeurPredefinie.isEditable()) {
                                            FormElementController elementController = formController.getElement(editTextController_id);
                                            if(elementController instanceof LabeledFieldController) current_multiple_predefined_value.setValeur(((LabeledFieldController) elementController).getOtherValue());
                                        }
                                        else {
                                            current_multiple_predefined_value.setValeur(valeurPredefinie.getIntitule());
                                        }
                                    }
                                    // Les champs dynamiques nuls ne doivent pas etre ajoutés
                                    if(current_multiple_predefined_value.getValeur() != null && !current_multiple_predefined_value.getValeur().equals("")) {
                                        if(user != null) current_multiple_predefined_value.setCreatedBy(user.getId());
                                        else {
                                            if(!userId.equals(""))  current_multiple_predefined_value.setCreatedBy(userId);
                                        }
                                        clonedFormValues.add(current_multiple_predefined_value);
                                    }
                                }
                                // For multiple choice the field's own row carries no value; only
                                // the per-item rows above are stored. An empty row stands for it
                                // here, so the check below adds nothing, and a stored item row
                                // found as the field's row keeps its value.
                                clonedFormValue = new FormValues();
                            }

                            break;
                        default:
                            clonedFormValue.setIdValeur(null);
                            clonedFormValue.setValeur(model_value.toString());
                            break;
                    }
                    // Only rows with non-empty text are handed to the database.
                    if(clonedFormValue.getValeur() != null && !clonedFormValue.getValeur().equals("")) clonedFormValues.add(clonedFormValue);
                    log_values += "- propriété: "+field_id+"; Valeur: "+model_value+"\n";
                }
            }
            //Sauvegarder ensuite
            try {
                // All collected rows of this page go to the database in one call, and its result
                // becomes the page result.
                return DatabaseManager.getInstance().updateSaveFormValues(this.formVictim.getId(), clonedFormValues);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else formController.showValidationErrors();

        return false;
    }

    /**
     * Marks the record filled and writes it, switches a save label on Next to the new-form label,
     * then asks whether to fill another form.
     */
    private void formFilled() {
        if(formVictim != null) formVictim.setEtat("filled");
        try {
            DatabaseManager.getInstance().createOrUpdate(formVictim).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(buttonNext.getText().equals(context.getString(R.string.button_save_form))) {
            buttonNext.setText(context.getString(R.string.button_new_form));
        }

        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(R.string.text_question_another_form)
                .negativeText(R.string.alert_dialog_no)
                .positiveText(R.string.alert_dialog_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Yes opens the form list for the same victim and form type.
                        Bundle bundle = new Bundle();
                        bundle.putString("goto", "form_list");
                        bundle.putString("from", "form");
                        bundle.putString("victimId", victimId);
                        bundle.putString("victimName", victimName);
                        bundle.putString("formType", formType);
                        MainActivity.pushFragment(context, FormListFragment.class, bundle);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // No returns to the victim list for a FICHE or the report list for a
                        // RAPPORT; for any other type no screen is opened.
                        Bundle bundle = new Bundle();
                        if(formType.equals(FormType.FICHE.getValue())) {
                            bundle.putString("goto", "form_list");
                            bundle.putString("from", "form");
                            MainActivity.pushFragment(context, VictimListFragment.class, bundle);
                        } else if(formType.equals(FormType.RAPPORT.getValue())) {
                            bundle.putString("goto", "report_list");
                            bundle.putString("from", "form");
                            MainActivity.pushFragment(context, ReportListFragment.class, bundle);
                        }
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    //Fonctions de communication
    public interface OnTextValidatedListener {
        void onTextValidated(String text);
        void onCancelEdition();
    }

    /**
     * Returns the arguments captured in onCreate, or null when the fragment had none.
     */
    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Builds a single-choice controller for a field of the current page from a comma-separated
     * list of value ids, with the placeholder first. The field must be on the current page,
     * because its label and required flag are read from there. The key "edittext_field_" plus the
     * id matches createFormElementController, so it can stand in for the controller it replaces.
     */
    private SelectionController createSelectionController(int field_id, int order, String value_id) {
        Object[] group_keys = dicoGroupedFormField.keySet().toArray();
        GroupField key = (GroupField) group_keys[groupFieldPosition];
        List<ValeurPredefinie> predefinies = new ArrayList<>();
        try {
            String[] value_id_array = value_id.split(",");
            if(value_id_array.length == 1) {
                // A single id and the loop below both fetch each value by id; a SQLException stops
                // the fetching, keeping only the values read so far.
                ValeurPredefinie valeurPredefinie = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, value_id_array[0]);
                predefinies.add(valeurPredefinie);
            } else if(value_id_array.length > 1) {
                for (String id:value_id_array) {
                    ValeurPredefinie valeurPredefinie = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, id);
                    predefinies.add(valeurPredefinie);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        predefinies.add(0, defaultValeurPredefinie);
        FormField field2Search = Utils.searchFormField(dicoGroupedFormField.get(key), field_id);
        String label = field2Search.getIntitule();
        String type = field2Search.getFormat().toLowerCase();
        boolean required = field2Search.getObligatoire();
        List<String> data_to_show = new ArrayList<>();
        for (int i = 0; i < predefinies.size(); i++)
            data_to_show.add(predefinies.get(i).getIntitule());
        return new SelectionController(context, "edittext_field_"+field_id, order, label, required, context.getString(R.string.text_selection), true, data_to_show, predefinies);
    }


    /**
     * Same as above, but the value list comes from the caller. The placeholder is inserted into
     * that list, so callers pass a fresh list each time.
     */
    private SelectionController createSelectionController(int field_id, int order, List<ValeurPredefinie> predefinies) {
        Object[] group_keys = dicoGroupedFormField.keySet().toArray();
        GroupField key = (GroupField) group_keys[groupFieldPosition];
        predefinies.add(0, defaultValeurPredefinie);
        FormField field2Search = Utils.searchFormField(dicoGroupedFormField.get(key), field_id);
        String label = field2Search.getIntitule();
        boolean required = field2Search.getObligatoire();
        List<String> data_to_show = new ArrayList<>();
        for (int i = 0; i < predefinies.size(); i++)
            data_to_show.add(predefinies.get(i).getIntitule());
        return new SelectionController(context, "edittext_field_"+field_id, order, label, required, context.getString(R.string.text_selection), true, data_to_show, predefinies);
    }


    /**
     * Shows a modal dialog for free-text input, prefilled with text2display; touches outside do
     * not close it.
     */
    public void showEditableResponse(Context context, String text2display, OnTextValidatedListener onTextValidatedListener) {
        Dialog dialogEditableQuestion = new Dialog(context);
        dialogEditableQuestion.setContentView(R.layout.dialog_input_question);
        dialogEditableQuestion.setCanceledOnTouchOutside(false);
        EditText edittext_response = (EditText) dialogEditableQuestion.findViewById(R.id.edittext_response);

        // A null text starts the input empty.
        edittext_response.setText(text2display == null ? "" : text2display);

        Button cancelButton = (Button) dialogEditableQuestion.findViewById(R.id.button_cancel_response);
        Button saveButton = (Button) dialogEditableQuestion.findViewById(R.id.button_save_response);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextValidatedListener.onCancelEdition();
                dialogEditableQuestion.cancel();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = edittext_response.getText().toString();
                // Only a fully empty input is refused; whitespace such as " " is accepted and
                // passed on.
                if(text.isEmpty()) {
                    new MaterialDialog.Builder(context)
                            .content(R.string.text_response_required)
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
                    onTextValidatedListener.onTextValidated(text);
                    // The dialog closes only after the callback has received the text.
                    dialogEditableQuestion.cancel();
                }
            }
        });

        dialogEditableQuestion.show();
    }
}
