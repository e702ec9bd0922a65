package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.R;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A form field shown under its label, followed by the other-value input, the error text and the
 * message text, all three hidden until set. A required field has " *" after its label.
 */
public abstract class LabeledFieldController extends FormElementController {

    private final String label;
    private final Set<InputValidator> validators;
    private final boolean required;

    private EditText otherValueEditText;
    private TextView errorView;
    private TextView messageView;

    /**
     * Built without a display order, so the element sorts with order 0.
     */
    public LabeledFieldController(Context context, String name, String label, boolean required) {
        this(context, name, 0, label, new HashSet<InputValidator>(), required);
    }

    public LabeledFieldController(Context context, String name, int order, String label, Set<InputValidator> validators) {
        this(context, name, order, label, validators, false);
    }

    /**
     * @param order the display order of the field in its section
     */
    public LabeledFieldController(Context context, String name, int order, String label, Set<InputValidator> validators, boolean required) {
        super(context, name, order);
        this.label = label;
        this.validators = validators;
        this.required = required;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Builds the input of the field, shown between its label and its texts.
     */
    protected abstract View createFieldView();

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(8, 8, 8, 8);

        TextView labelView = new TextView(getContext());
        labelView.setText(required ? label + " *" : label);
        labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
        layout.addView(labelView);

        layout.addView(createFieldView());

        otherValueEditText = new EditText(getContext());
        otherValueEditText.setHint("Précisez");
        otherValueEditText.setVisibility(View.GONE);
        layout.addView(otherValueEditText);

        errorView = new TextView(getContext());
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        layout.addView(errorView);

        messageView = new TextView(getContext());
        messageView.setVisibility(View.GONE);
        layout.addView(messageView);

        return layout;
    }

    /**
     * The text of the other-value input, which holds the answer of a choice marked editable.
     */
    public String getOtherValue() {
        getView();
        return otherValueEditText.getText().toString();
    }

    public void setOtherValue(String value) {
        getView();
        otherValueEditText.setText(value);
    }

    public void setOtherValueVisible(boolean visible) {
        getView();
        otherValueEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setError(String message) {
        getView();
        showText(errorView, message);
    }

    @Override
    public void setMessage(String message) {
        getView();
        showText(messageView, message);
    }

    private void showText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * False when the field is required and its model value is empty.
     */
    public boolean isValidInput() {
        return !required || !isEmptyValue(getModel().getValue(getName()));
    }

    /**
     * Null, an empty text and an empty collection count as no value.
     */
    protected boolean isEmptyValue(Object value) {
        return value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }
}
