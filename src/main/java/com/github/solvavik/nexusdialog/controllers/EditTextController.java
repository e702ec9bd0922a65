package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.helper.TypeOfAge;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.HashSet;

/**
 * Text input whose text is written into the model, as a String, at each change.
 */
public class EditTextController extends LabeledFieldController {

    private final int editTextId = FormController.generateViewId();
    private final String placeholder;
    private final int inputType;
    /**
     * 0 means no length limit.
     */
    private final int maxLength;
    /**
     * Units an age may be typed in: digits only for YEAR, digits and "M" (months) for YEAR_MONTH,
     * digits, "M" and "J" (days) for YEAR_MONTH_DAY; UNDEFINED restricts nothing.
     */
    private final TypeOfAge typeOfAge;
    /**
     * False for a field the form fills itself (a total, a default taken from the period): it is
     * shown but cannot be typed in.
     */
    private final boolean editable;

    public EditTextController(Context context, String name, String label, String placeholder, boolean required) {
        this(context, name, label, placeholder, required, InputType.TYPE_CLASS_TEXT);
    }

    public EditTextController(Context context, String name, String label, String placeholder, boolean required, int inputType) {
        super(context, name, label, required);
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.maxLength = 0;
        this.typeOfAge = TypeOfAge.UNDEFINED;
        this.editable = true;
    }

    public EditTextController(Context context, String name, int order, String label, String placeholder, boolean required, int inputType) {
        this(context, name, order, label, placeholder, required, inputType, 0, TypeOfAge.UNDEFINED, true);
    }

    public EditTextController(Context context, String name, int order, String label, String placeholder, boolean required,
                              int inputType, int maxLength, boolean editable) {
        this(context, name, order, label, placeholder, required, inputType, maxLength, TypeOfAge.UNDEFINED, editable);
    }

    public EditTextController(Context context, String name, int order, String label, String placeholder, boolean required,
                              int inputType, int maxLength, TypeOfAge typeOfAge, boolean editable) {
        super(context, name, order, label, new HashSet<InputValidator>(), required);
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.maxLength = maxLength;
        this.typeOfAge = typeOfAge;
        this.editable = editable;
    }

    private EditText getEditText() {
        return (EditText) getView().findViewById(editTextId);
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(editTextId);
        editText.setInputType(inputType);
        editText.setHint(placeholder);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // A key listener limits only what is typed; values the form writes are shown as they are.
        switch (typeOfAge) {
            case YEAR:
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                break;
            case YEAR_MONTH:
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789M"));
                break;
            case YEAR_MONTH_DAY:
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789MJ"));
                break;
            default:
                break;
        }
        editText.setEnabled(editable);

        refresh(editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // A text equal to the model value (as after refresh) is not written back, so a
                // number the form stored keeps its type.
                String text = s.toString();
                Object value = getModel().getValue(getName());
                String current = value == null ? "" : value.toString();
                if (!text.equals(current)) {
                    getModel().setValue(getName(), text);
                }
            }
        });

        return editText;
    }

    private void refresh(EditText editText) {
        Object value = getModel().getValue(getName());
        String text = value == null ? "" : value.toString();
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
        }
    }

    @Override
    public void refresh() {
        refresh(getEditText());
    }
}
