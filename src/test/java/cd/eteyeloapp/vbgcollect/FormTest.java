/*
 * Drives the app's form list, form page and report list through their real views under
 * Robolectric, starting from a logged-in MainActivity. Helpers find menu items, list rows, dialogs
 * and form fields by their shown labels, then idle the main looper so the work each click posts
 * runs before the next assertion. Each step usually opens the dialog that the next helper reads
 * through latestDialog, so the order of the calls matters. Dates are picked with 1-based months,
 * and folders appear as year × 100 + month, for example 202403.
 */
package cd.eteyeloapp.vbgcollect;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.fragments.CreateVictimFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormListFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormPageFragment;
import cd.eteyeloapp.vbgcollect.fragments.ReportListFragment;
import cd.eteyeloapp.vbgcollect.fragments.SearchSurvivorFragment;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The form list, the form page and the report list. */
public class FormTest extends AppTestBase {

    /**
     * Labels exactly as shown on screen. field() also accepts them with " *" after, the mark of a
     * required field.
     */
    private static final String FICHE = "Fiche d'informations générales";
    private static final String RAPPORT = "Rapport mensuel des cas";
    private static final String PREGNANT = "Enceinte au moment de l'incident";
    private static final String INFORMED = "Le parent ou tuteur est-il informé ?";
    private static final String LINK = "Lien avec le/la survivant(e)";

    @Test
    public void formListAsksDateMakesMonthFolderRefusesOldOrFutureDatesAndOpensFormPage() throws Exception {
        MainActivity main = logIn();
        String victimId = newSurvivor(main, "KINS24103AB1234CD56789012");
        DatabaseManager db = DatabaseManager.getInstance();

        pickForm(main, FICHE);
        // This dialog answers the consent question that comes before the date for this form.
        positive(); // consent form filled
        pickDate(2009, 12, 31);
        // A date in 2009 is refused with the message built from 2010.
        assertEquals(main.getString(R.string.text_period_not_exist, 2010), content());
        positive();
        pickForm(main, FICHE);
        positive();
        // Any date in a later year than the current one is refused as being after today.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1);
        assertEquals("La date doit être inférieur ou égale à aujourd'hui", content());
        positive();
        // After both refusals, no folder has been attached to the record.
        assertNull(db.getFormVictim(2, victimId).getFolder());
        assertTrue(shown(main) instanceof FormListFragment);

        pickForm(main, FICHE);
        positive();
        pickDate(2024, 3, 15);
        assertTrue(shown(main) instanceof FormPageFragment);
        FormVictim record = db.getFormVictim(2, victimId);
        // 15 March 2024 files the record in folder 202403, labelled "Mars 2024", and the record
        // waits in the "edition" state.
        assertEquals(202403, record.getFolder().getFolderId());
        assertEquals("Mars 2024", ((Folder) db.getById(Folder.class, 202403)).getLabel());
        assertEquals("edition", record.getEtat());

        // a survivor's form filled by another structure is not opened
        drawer(main, R.id.nav_search_victim);
        ((EditText) shown(main).getView().findViewById(R.id.edittextFullname)).setText("SURV-0001");
        shown(main).getView().findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !(shown(main) instanceof SearchSurvivorFragment));
        formsOf(main, "SURV-0001");
        pickForm(main, FICHE);
        // Opening that survivor's form ends in this message and stays on the form list.
        assertTrue(content().startsWith("Cette fiche a été remplie par une autre structure"));
        positive();
        assertTrue(shown(main) instanceof FormListFragment);

        // "Nouveau rapport": the RAPPORT forms, filed under the current report code
        drawer(main, R.id.nav_new_report);
        // The report form is picked without a consent step, unlike FICHE above.
        pickForm(main, RAPPORT);
        pickDate(2024, 4, 20);
        assertTrue(shown(main) instanceof FormPageFragment);
        String reportCode = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
        // Report records use form id 10 and are stored under the report code, in the chosen
        // month's folder.
        assertEquals("edition", db.getFormVictim(10, reportCode, 202404).getEtat());

        // with no report code stored yet, the report is filed under the new code the server took
        SharedPreferenceHelper.removeKeys("CURRENT_REPORT_CODE");
        drawer(main, R.id.nav_new_report);
        pickForm(main, RAPPORT);
        pickDate(2024, 5, 20);
        // The new code must come back first, so the test polls instead of idling the looper once.
        waitFor(() -> shown(main) instanceof FormPageFragment);
        assertEquals("edition", db.getFormVictim(10, SharedPreferenceHelper.get("CURRENT_REPORT_CODE"), 202405).getEtat());

        // a survivor without a general information record: the date opens the form all the same
        NavigationTest.victim("v-9", "KINS01/2/03/AAAAAA/0000000009", new Date());
        formsOf(main, "KINS01/2/03/AAAAAA/0000000009");
        pickForm(main, FICHE);
        pickDate(2024, 3, 15);
        assertTrue(shown(main) instanceof FormPageFragment);
        assertEquals(202403, db.getFormVictim(2, "v-9").getFolder().getFolderId());
    }

    /**
     * One full fill of the general form: refusal on missing required fields, the derived age,
     * fields hidden and shown by choices, the round trip between pages, and the answers as finally
     * stored.
     */
    @Test
    public void formPageBuildsPagesRefusesMissingRequiredDerivesAgeAndSavesAnswersAndState() throws Exception {
        MainActivity main = logIn();
        DatabaseManager db = DatabaseManager.getInstance();
        // a format stored with capitals and spaces is the same date
        FormField incident = (FormField) db.getById(FormField.class, 57);
        incident.setFormat(" Date");
        db.createOrUpdate(incident);
        String victimId = newSurvivor(main, "KINS24103AB1234CD56789012");
        pickForm(main, FICHE);
        positive();
        pickDate(2024, 3, 15);
        Fragment page = shown(main);
        // The general form is laid out over four pages.
        assertEquals("Page 1/4", text(page, R.id.textview_page_number));

        // Next with the required fields empty: refused, the error shown
        nextPage(page);
        assertEquals("Page 1/4", text(page, R.id.textview_page_number));
        assertEquals("Le champ « Date de naissance » est obligatoire.", error(field(page, "Date de naissance")));

        date(page, "Date du même incident", 2024, 3, 10);
        date(page, "Date de naissance", 2010, 1, 1);
        // Born 1 January 2010 and dated March 2024 gives 14 full years.
        assertEquals("14", ((EditText) input(page, "Age")).getText().toString());
        choose(page, "Niveau d'instruction", "Primaire");
        choose(page, "Situation familiale", "Enfant à charge");
        choose(page, "Occupation", "Elève ou étudiant(e)");
        choose(page, "Sexe", "Féminin");
        // a choice hides (Masculin: 48) or brings back (Féminin: 48) another field
        choose(page, "Sexe", "Masculin");
        assertNull(field(page, PREGNANT));
        choose(page, "Sexe", "Féminin");
        assertNotNull(field(page, PREGNANT));
        select(page, "Commune de résidence", "Gombe");
        nextPage(page);

        // page 2, the minor's group (age under 18): 61 "Non" hides 62, "Oui" brings it back
        assertEquals("Page 2/4", text(page, R.id.textview_page_number));
        // This group appears because the age is under 18.
        type(page, "Nom du parent ou tuteur", "Mama Kasongo");
        choose(page, INFORMED, "Non");
        assertNull(field(page, LINK));
        choose(page, INFORMED, "Oui");
        assertNotNull(field(page, LINK));
        nextPage(page);

        assertEquals("Page 3/4", text(page, R.id.textview_page_number));
        // The database row code of field 60's answer, kept to check that saving page 2 again
        // reuses it.
        String parentRow = db.getFormValue(db.getFormVictim(2, victimId).getId(), 60).getCode();
        page.getView().findViewById(R.id.button_previous).performClick();
        assertEquals("Page 2/4", text(page, R.id.textview_page_number));
        assertEquals("Mama Kasongo", ((EditText) input(page, "Nom du parent ou tuteur")).getText().toString());
        nextPage(page);
        // saved again, the page's stored answers are updated, not made anew
        assertEquals(parentRow, db.getFormValue(db.getFormVictim(2, victimId).getId(), 60).getCode());
        date(page, "Date de l'incident le plus récent", 2024, 3, 12);
        check(page, "Type(s) de violence", "Viol");
        check(page, "Type(s) de violence", "Autre");
        ((EditText) field(page, "Type(s) de violence").getChildAt(2)).setText("Menaces");
        type(page, "Age présumé de l'auteur", "30");
        // The distance field must accept decimal numbers such as 2.5.
        EditText distance = (EditText) input(page, "Distance du lieu de l'incident (km)");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, distance.getInputType());
        distance.setText("2.5");
        // Next, back, then next again must keep page 3's answers, which are checked at the end.
        nextPage(page);
        page.getView().findViewById(R.id.button_previous).performClick();
        nextPage(page);
        assertEquals("Page 4/4", text(page, R.id.textview_page_number));
        date(page, "Date de collecte", 2024, 3, 15);
        nextPage(page);
        // Next on the last page asks to save the form instead of moving on.
        assertEquals(main.getString(R.string.text_save_form_question), content());
        positive();

        FormVictim record = db.getFormVictim(2, victimId);
        assertEquals("filled", record.getEtat());
        // Field ids with their stored texts. Dates are kept as day-month-year, and the age as the
        // derived "14".
        String[][] expected = {{"42", "01-01-2010"}, {"43", "14"}, {"44", "Féminin"}, {"49", "Gombe"},
                {"60", "Mama Kasongo"}, {"57", "12-03-2024"}, {"55", "30"}, {"56", "2.5"}, {"79", "15-03-2024"}};
        for (String[] value : expected)
            assertEquals(value[0], value[1], db.getFormValue(record.getId(), Integer.parseInt(value[0])).getValeur());
        // A choice also records which predefined value was picked. Féminin is value 80.
        assertEquals(Integer.valueOf(80), db.getFormValue(record.getId(), 44).getIdValeurPredefinie().getId());
        Set<String> violence = new TreeSet<>();
        // Each checked box of field 50 is its own row. "Autre" is stored as its typed text
        // "Menaces", trimmed here, and sorted by the TreeSet.
        for (Object value : db.getFormValuesOfGroupField(50, record.getId()))
            violence.add(((FormValues) value).getValeur().trim());
        assertEquals("[Menaces, Viol]", violence.toString());
    }

    @Test
    public void reportListShowsRecordedReportsAndOpensThemAskingDateWithoutFolder() throws Exception {
        MainActivity main = logIn();
        drawer(main, R.id.nav_new_report);
        pickForm(main, RAPPORT);
        pickDate(2024, 4, 20);
        assertTrue(shown(main) instanceof FormPageFragment);
        drawer(main, R.id.nav_new_report);
        pickForm(main, RAPPORT);
        pickDate(2024, 7, 20);

        drawer(main, R.id.nav_all_reports);
        assertTrue(shown(main) instanceof ReportListFragment);
        // The first row belongs to the April report.
        assertEquals("Avril 2024", ((TextView) row(main, RAPPORT).findViewById(R.id.element_textview_folder_period)).getText().toString());
        // the second row opens its own record, in its own month
        View second = ((ViewGroup) row(main, RAPPORT).getParent()).getChildAt(1);
        assertEquals("Juillet 2024", ((TextView) second.findViewById(R.id.element_textview_folder_period)).getText().toString());
        // Tapping the row's title opens the July record directly.
        second.findViewById(R.id.element_default_textview).performClick();
        Fragment page = shown(main);
        assertTrue(page instanceof FormPageFragment);
        // the period fields default to the folder's month and year
        assertEquals("07", ((EditText) input(page, "Mois")).getText().toString());
        assertEquals("2024", ((EditText) input(page, "Année")).getText().toString());

        // a recorded report without a folder asks for a date and files it in that month
        String reportCode = SharedPreferenceHelper.get("CURRENT_REPORT_CODE");
        DatabaseManager db = DatabaseManager.getInstance();
        // The record's folder is removed, so opening it must ask for a date again.
        FormVictim record = db.getFormVictim(10, reportCode);
        record.setFolder(null);
        db.createOrUpdate(record);
        drawer(main, R.id.nav_all_reports);
        // On the report list, this tap now brings up the date picker instead of the page.
        pickForm(main, RAPPORT);
        pickDate(2024, 5, 3);
        page = shown(main);
        assertTrue(page instanceof FormPageFragment);
        assertEquals("05", ((EditText) input(page, "Mois")).getText().toString());
        // The chosen date files the record in folder 202405, and the Mois field follows it as
        // "05".
        assertEquals(202405, db.getFormVictim(10, reportCode).getFolder().getFolderId());
    }

    @Test
    public void formPageRulesAgeNarrowsChoicesDatesAreOrderedMinorsGroupAndReportSums() throws Exception {
        MainActivity main = logIn();
        newSurvivor(main, "KINS24103AB1234CD56789012");
        pickForm(main, FICHE);
        positive();
        pickDate(2024, 3, 15);
        Fragment page = shown(main);

        // under one year: age in months, 45, 46 and 47 keep one choice each
        date(page, "Date de naissance", 2023, 12, 1);
        // 1 December 2023 to the form date of 15 March 2024 is 3 whole months, shown as "3M".
        assertEquals("3M", ((EditText) input(page, "Age")).getText().toString());
        assertEquals(2, ((Spinner) input(page, "Niveau d'instruction")).getCount());
        assertEquals(2, ((Spinner) input(page, "Situation familiale")).getCount());
        assertEquals(2, ((Spinner) input(page, "Occupation")).getCount());
        // above ten: the full lists again; from two to ten: 45 alone is narrowed
        date(page, "Date de naissance", 2010, 1, 1);
        assertEquals(5, ((Spinner) input(page, "Occupation")).getCount());
        date(page, "Date de naissance", 2019, 1, 1);
        // 1 January 2019 to 15 March 2024 gives 5 years, which falls in the two-to-ten range.
        assertEquals("5", ((EditText) input(page, "Age")).getText().toString());
        assertEquals(2, ((Spinner) input(page, "Niveau d'instruction")).getCount());
        assertEquals(5, ((Spinner) input(page, "Situation familiale")).getCount());

        // dates after the form's date are cleared with their error
        date(page, "Date de naissance", 2024, 3, 20);
        assertEquals("", ((EditText) input(page, "Date de naissance")).getText().toString());
        // The error names the form's date, 15-03-2024, as the upper bound.
        assertEquals("La date de naissance doit être antérieur à la date d'enregistrement 15-03-2024",
                error(field(page, "Date de naissance")));
        date(page, "Date du même incident", 2024, 3, 16);
        assertEquals("", ((EditText) input(page, "Date du même incident")).getText().toString());
        assertTrue(error(field(page, "Date du même incident")).contains("15-03-2024"));

        // the placeholder choice flags the field; an editable choice opens its other-value input
        choose(page, "Sexe", "Masculin");
        choose(page, "Sexe", "Sélectionner une valeur");
        assertEquals("Le champ « Sexe » est obligatoire.", error(field(page, "Sexe")));
        choose(page, "Occupation", "Autre");
        // Child 2 of the field is the free-text input for the editable choice.
        assertEquals(View.VISIBLE, field(page, "Occupation").getChildAt(2).getVisibility());

        // an adult's page 2 (the minor's group) holds no field
        date(page, "Date du même incident", 2024, 3, 10);
        date(page, "Date de naissance", 1998, 5, 12);
        // 12 May 1998 to 15 March 2024 gives 25, because the May birthday has not yet come in
        // 2024.
        assertEquals("25", ((EditText) input(page, "Age")).getText().toString());
        choose(page, "Niveau d'instruction", "Secondaire");
        choose(page, "Situation familiale", "Célibataire");
        choose(page, "Occupation", "Agriculteur(trice)");
        choose(page, "Sexe", "Masculin");
        select(page, "Commune de résidence", "Kalamu");
        nextPage(page);
        assertEquals("Page 2/4", text(page, R.id.textview_page_number));
        // The minor's group is not built for a 25-year-old, so page 2 has no parent field.
        assertNull(field(page, "Nom du parent ou tuteur"));

        // report: 174 + 175 into 176, a blank counting as 0
        drawer(main, R.id.nav_new_report);
        pickForm(main, RAPPORT);
        pickDate(2024, 4, 20);
        page = shown(main);
        nextPage(page);
        // The report form spans three pages, and the fields to sum are on page 2.
        assertEquals("Page 2/3", text(page, R.id.textview_page_number));
        type(page, "Survivant(e)s suivi(e)s : femmes", "3");
        // With only the women's count typed, the total is 3, the blank men's count being taken as
        // 0. Typing 4 then gives 3 + 4 = 7.
        assertEquals("3", ((EditText) input(page, "Total des suivis")).getText().toString());
        type(page, "Survivant(e)s suivi(e)s : hommes", "4");
        assertEquals("7", ((EditText) input(page, "Total des suivis")).getText().toString());
    }

    // ---- helpers: the app's own screens, driven through their views ----

    private static void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Runs the fragment change the menu action posted, so shown(main) returns the new screen.
        ShadowLooper.idleMainLooper();
    }

    /** Creates a survivor through "Nouveau survivant", then opens its forms from the victim list. */
    private static String newSurvivor(MainActivity main, String code) throws Exception {
        // Saves a survivor with this code, confirms, and waits for the "select a form list"
        // question. It answers no there, then reaches the forms through the victim list and
        // returns the stored victim's code.
        drawer(main, R.id.nav_new_victim);
        Fragment create = shown(main);
        assertTrue(create instanceof CreateVictimFragment);
        EditText codeField = create.getView().findViewById(R.id.edittextFullname);
        codeField.setText(code);
        // The text is read back from the field after setText, and the lookups below use it instead
        // of the argument.
        String typed = codeField.getText().toString();
        create.getView().findViewById(R.id.btnSave).performClick();
        positive();
        waitFor(() -> content().equals(main.getString(R.string.text_select_form_list_question)));
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        formsOf(main, typed);
        // The victim is found by its FULLNAME column, and its code is what the tests pass as the
        // victim id to getFormVictim.
        return ((Victim) DatabaseManager.getInstance().getByColumn(Victim.class, typed, "FULLNAME")).getCode();
    }

    /** The victim list's row for this code, "Oui" to a new form: the survivor's form list. */
    private static void formsOf(MainActivity main, String code) {
        // Clicks every row whose full name equals the code, then answers yes to the new-form
        // question, which must lead to the form list.
        drawer(main, R.id.nav_list_victims);
        ListView victims = shown(main).getView().findViewById(R.id.listview);
        for (int i = 0; i < victims.getCount(); i++)
            if (code.equals(((Victim) victims.getItemAtPosition(i)).getFullName()))
                victims.performItemClick(null, i, i);
        positive();
        assertTrue(shown(main) instanceof FormListFragment);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static void nextPage(Fragment page) {
        page.getView().findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The form element shown under this label (" *" after a required one), or null. */
    private static ViewGroup field(Fragment page, String label) {
        // Only the direct children of form_survey are searched, each with its label at child 0.
        // Hidden or unbuilt fields are not found, so null is how the tests check that a field is
        // absent.
        ViewGroup form = page.getView().findViewById(R.id.form_survey);
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TextView) {
                String shownLabel = ((TextView) ((ViewGroup) child).getChildAt(0)).getText().toString();
                if (shownLabel.equals(label) || shownLabel.equals(label + " *"))
                    return (ViewGroup) child;
            }
        }
        return null;
    }

    private static View input(Fragment page, String label) {
        ViewGroup field = field(page, label);
        // Fails with the label as the message if the field is not shown.
        assertNotNull(label, field);
        return field.getChildAt(1);
    }

    private static String error(ViewGroup field) {
        // Child 3 is the error text, read as "" while it is not visible.
        TextView error = (TextView) field.getChildAt(3);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    private static void date(Fragment page, String label, int year, int month, int day) {
        // Clicking a date field opens its picker, which pickDate then fills and confirms.
        input(page, label).performClick();
        pickDate(year, month, day);
    }

    private static void type(Fragment page, String label, String text) {
        ((EditText) input(page, label)).setText(text);
    }

    private static void check(Fragment page, String label, String item) {
        ViewGroup boxes = (ViewGroup) input(page, label);
        // Clicks each box whose text equals the item, so a duplicate label would be clicked more
        // than once.
        for (int i = 0; i < boxes.getChildCount(); i++)
            if (((TextView) boxes.getChildAt(i)).getText().toString().equals(item)) boxes.getChildAt(i).performClick();
    }

    private static void choose(Fragment page, String label, String item) {
        // Selects the first entry equal to the item, then idles the looper so the selection's
        // listeners, such as hiding fields or narrowing lists, have run. Fails if no entry
        // matches.
        Spinner spinner = (Spinner) input(page, label);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no choice " + item + " for " + label);
    }

    /** A "selection" field: its search dialog, the entry, then "Sélectionner". */
    private static void select(Fragment page, String label, String item) {
        // Every Button in the field's container is clicked to open the search dialog. The matching
        // entry is then clicked, and "Sélectionner" is pressed.
        ViewGroup container = (ViewGroup) input(page, label);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof Button) container.getChildAt(i).performClick();
        Dialog dialog = latestDialog();
        ListView items = dialog.findViewById(R.id.listview_items);
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        dialog.findViewById(R.id.button_select).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the list shown in MainActivity that names this form. */
    private static View row(MainActivity main, String title) {
        RecyclerView list = shown(main).getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates its child rows only after measure and layout. A 1080 × 1920
        // layout makes the visible rows, and a row beyond that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.element_default_textview);
            if (name.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        fail("no form " + title);
        return null;
    }

    private static void pickForm(MainActivity main, String title) {
        // Clicks the title of the named row and idles the looper, which leaves the next dialog as
        // the latest one.
        row(main, title).findViewById(R.id.element_default_textview).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) latestDialog();
        // Months are passed 1-based to the helpers, and DatePickerDialog wants them 0-based. March
        // is month 3 here and 2 there.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String content() {
        Dialog dialog = latestDialog();
        // Returns "" unless the latest dialog is a MaterialDialog still showing, so a closed or
        // different dialog fails the equality checks instead of throwing.
        return dialog instanceof MaterialDialog && dialog.isShowing()
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    private static void positive() {
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
