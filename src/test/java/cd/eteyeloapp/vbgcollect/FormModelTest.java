/*
 * Exercises the NexusDialog form model and form controller on their own, under Robolectric, with
 * no app screen. The first test checks which property-change events MapFormModel fires. The second
 * builds a controller with one section of four fields, draws its views into a bare layout, and
 * checks required-field validation both ways between model and views. The helpers read an
 * element's view by child position: the input at index 1 and the error text at index 3.
 */
package cd.eteyeloapp.vbgcollect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormModel;
import com.github.solvavik.nexusdialog.MapFormModel;
import com.github.solvavik.nexusdialog.controllers.CheckBoxController;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.SelectionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The form model's events and the controller's check of required fields, as FormPageFragment uses them. */
@RunWith(RobolectricTestRunner.class)
public class FormModelTest {

    /**
     * Covers three things: listeners filtered by name, no event when the value is unchanged, and
     * removal of a listener.
     */
    @Test
    public void setValueFiresOnlyTheListenersOfThatNameAndOnlyOnAChange() {
        FormModel model = new MapFormModel();
        List<String> heard = new ArrayList<>();
        // Records each event as "name=newValue", so the order and the values heard can be compared
        // in one list.
        PropertyChangeListener listener = event -> heard.add(event.getPropertyName() + "=" + event.getNewValue());
        model.addPropertyChangeListener("edittext_field_174", listener);

        // A different property name must not reach the listener, though its value is still stored.
        model.setValue("edittext_field_175", "4");
        model.setValue("edittext_field_174", "3");
        // Setting "3" a second time fires nothing, while the change to null does fire, which gives
        // exactly two entries.
        model.setValue("edittext_field_174", "3");
        model.setValue("edittext_field_174", null);
        assertEquals(Arrays.asList("edittext_field_174=3", "edittext_field_174=null"), heard);
        assertEquals("4", model.getValue("edittext_field_175"));

        assertTrue(model.hasListeners("edittext_field_174"));
        model.removePropertyChangeListener("edittext_field_174", listener);
        assertFalse(model.hasListeners("edittext_field_174"));
        // After removal, further changes leave the list at its two entries.
        model.setValue("edittext_field_174", "5");
        assertEquals(2, heard.size());
    }

    @Test
    public void requiredFieldsWithoutValueFailValidationAndShowTheirErrorUntilFilled() {
        // Robolectric's application context is enough to build the controllers' views.
        Context context = RuntimeEnvironment.getApplication();
        FormModel model = new MapFormModel();
        FormController controller = new FormController(context, model);
        FormSectionController section = new FormSectionController(context, "Identification");
        // The Nom field is required and the Lien field below is not, which is why only Nom, Sexe
        // and Violence show an error.
        section.addElement(new EditTextController(context, "edittext_field_60", 1, "Nom", null, true, 0));
        section.addElement(new EditTextController(context, "edittext_field_62", 2, "Lien", null, false, 0));
        // a list whose first value is its own placeholder, as FormPageFragment builds them
        section.addElement(new SelectionController(context, "edittext_field_44", 3, "Sexe", true, "Choisir", true,
                Arrays.asList("Sélectionner une valeur", "Féminin"), Arrays.asList("-", "F")));
        section.addElement(new CheckBoxController(context, "edittext_field_50", 4, "Violence", true,
                Collections.singletonList("Viol"), Collections.singletonList("V")));
        controller.addSection(section);
        LinearLayout container = new LinearLayout(context);
        // The views must be created before validation errors can be shown or read, and before
        // typing into a field.
        controller.recreateViews(container);

        // No field has a value yet, so the three required fields make the input invalid.
        assertFalse(controller.isValidInput());
        controller.showValidationErrors();
        assertEquals("Le champ « Nom » est obligatoire.", error(controller, "edittext_field_60"));
        assertEquals("", error(controller, "edittext_field_62"));
        assertEquals("Le champ « Sexe » est obligatoire.", error(controller, "edittext_field_44"));
        assertEquals("Le champ « Violence » est obligatoire.", error(controller, "edittext_field_50"));

        // typing writes the model; an empty text, the placeholder and an empty set are no value
        ((EditText) field(controller, "edittext_field_60")).setText("Mama");
        assertEquals("Mama", model.getValue("edittext_field_60"));
        // The placeholder code "-" and an empty set both count as missing, so the input stays
        // invalid until real values are set.
        model.setValue("edittext_field_44", "-");
        model.setValue("edittext_field_50", new HashSet<>());
        assertFalse(controller.isValidInput());
        model.setValue("edittext_field_44", "F");
        model.setValue("edittext_field_50", new HashSet<>(Collections.singleton("V")));
        assertTrue(controller.isValidInput());
        // Clearing the text makes the form invalid again, because an empty string is no value.
        model.setValue("edittext_field_60", "");
        assertFalse(controller.isValidInput());

        // a model change is shown in the field; the errors are cleared on reset
        model.setValue("edittext_field_60", "Papa");
        assertEquals("Papa", ((EditText) field(controller, "edittext_field_60")).getText().toString());
        controller.resetValidationErrors();
        assertEquals("", error(controller, "edittext_field_60"));
    }

    /**
     * Child 1 of an element's view is its input widget.
     */
    private static View field(FormController controller, String name) {
        return ((ViewGroup) controller.getElement(name).getView()).getChildAt(1);
    }

    /**
     * Child 3 is the error text. A hidden error reads as "", so a field with no error compares
     * equal to "".
     */
    private static String error(FormController controller, String name) {
        TextView error = (TextView) ((ViewGroup) controller.getElement(name).getView()).getChildAt(3);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }
}
