package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.helper.NDSpinner;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Single choice shown in a spinner. Label i is shown for value i, and the model holds the chosen
 * value. Unless the values already start with their own placeholder, the prompt is shown first
 * and stands for no value (null).
 */
public class SelectionController extends LabeledFieldController {

    private final int spinnerId = FormController.generateViewId();
    private final String prompt;
    /**
     * True when the first label and value are the list's own "select a value" placeholder; no
     * prompt row is added then, and a required field left on the placeholder has no value.
     */
    private final boolean placeholderFirst;
    private final List<String> items;
    private final List<?> values;

    public SelectionController(Context context, String name, String label, boolean required, String prompt,
                               List<String> items, List<?> values) {
        super(context, name, label, required);
        this.prompt = prompt;
        this.placeholderFirst = false;
        this.items = items;
        this.values = values;
    }

    public SelectionController(Context context, String name, int order, String label, boolean required, String prompt,
                               boolean placeholderFirst, List<String> items, List<?> values) {
        super(context, name, order, label, new HashSet<InputValidator>(), required);
        this.prompt = prompt;
        this.placeholderFirst = placeholderFirst;
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        List<String> shownItems = new ArrayList<>();
        if (!placeholderFirst) {
            shownItems.add(prompt);
        }
        shownItems.addAll(items);

        final Spinner spinner = new NDSpinner(getContext());
        spinner.setId(spinnerId);
        spinner.setPrompt(prompt);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, shownItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        refresh(spinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first row never overwrites an empty value: the spinner reports its first
                // layout as a selection, which is not the user's answer.
                if (position == 0 && getModel().getValue(getName()) == null) {
                    return;
                }
                getModel().setValue(getName(), valueAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        return spinner;
    }

    private Object valueAt(int position) {
        if (placeholderFirst) {
            return values.get(position);
        }
        return position == 0 ? null : values.get(position - 1);
    }

    /**
     * Row of the value; the first row for null or a value not in the list.
     */
    private int positionOf(Object value) {
        int index = value == null ? -1 : values.indexOf(value);
        if (index < 0) {
            return 0;
        }
        return placeholderFirst ? index : index + 1;
    }

    private void refresh(Spinner spinner) {
        int position = positionOf(getModel().getValue(getName()));
        if (spinner.getSelectedItemPosition() != position) {
            spinner.setSelection(position);
        }
    }

    @Override
    public void refresh() {
        refresh((Spinner) getView().findViewById(spinnerId));
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return super.isEmptyValue(value) || (placeholderFirst && values.get(0).equals(value));
    }
}
