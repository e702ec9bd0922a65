package com.github.solvavik.nexusdialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.LabeledFieldController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of its sections and checks their required fields. Every change in the model
 * refreshes the element shown for that field.
 */
public class FormController {

    private final Context context;
    private final FormModel model;
    private final List<FormSectionController> sections = new ArrayList<>();

    public FormController(Context context, FormModel model) {
        this.context = context;
        this.model = model;
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                FormElementController element = getElement(event.getPropertyName());
                if (element != null) {
                    element.refresh();
                }
            }
        });
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public FormModel getModel() {
        return model;
    }

    public void addSection(FormSectionController section) {
        sections.add(section);
        for (FormElementController element : section.getElements()) {
            element.setModel(model);
        }
    }

    /**
     * Looks the name up in every section; null when no element has it.
     */
    public FormElementController getElement(String name) {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element.getName().equals(name)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Empties the container and adds, for each section, its title then the view of each element.
     * Element views are reused, so they keep what they show.
     */
    public void recreateViews(ViewGroup containerView) {
        containerView.removeAllViews();
        for (FormSectionController section : sections) {
            TextView titleView = new TextView(context);
            titleView.setText(section.getTitle());
            titleView.setTextSize(20);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            titleView.setPadding(8, 24, 8, 8);
            containerView.addView(titleView);

            for (FormElementController element : section.getElements()) {
                element.setModel(model);
                View view = element.getView();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                containerView.addView(view);
            }
        }
    }

    /**
     * False when a required field of any section has no value.
     */
    public boolean isValidInput() {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element instanceof LabeledFieldController && !((LabeledFieldController) element).isValidInput()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flags each required field without a value with the required-field message.
     */
    public void showValidationErrors() {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element instanceof LabeledFieldController && !((LabeledFieldController) element).isValidInput()) {
                    element.setError(String.format(context.getString(R.string.required_field_error_msg),
                            ((LabeledFieldController) element).getLabel()));
                }
            }
        }
    }

    public void resetValidationErrors() {
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                element.setError(null);
            }
        }
    }
}
