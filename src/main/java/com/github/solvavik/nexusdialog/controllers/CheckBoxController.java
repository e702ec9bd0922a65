package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Multiple choice: one check box per label, label i standing for value i. The model holds a
 * HashSet of the checked values, a new set at each change (empty when nothing is checked).
 */
public class CheckBoxController extends LabeledFieldController {

    private final List<String> items;
    private final List<?> values;
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Set while refresh() checks the boxes, so that showing the model does not write it back.
     */
    private boolean refreshing = false;

    public CheckBoxController(Context context, String name, int order, String label, boolean required,
                              List<String> items, List<?> values) {
        super(context, name, order, label, new HashSet<InputValidator>(), required);
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (refreshing) {
                    return;
                }
                HashSet<Object> checkedValues = new HashSet<>();
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i).isChecked()) {
                        checkedValues.add(values.get(i));
                    }
                }
                getModel().setValue(getName(), checkedValues);
            }
        };

        for (String item : items) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(item);
            checkBox.setOnCheckedChangeListener(listener);
            checkBoxes.add(checkBox);
            layout.addView(checkBox);
        }
        refreshCheckBoxes();

        return layout;
    }

    @Override
    public void refresh() {
        // Builds the check boxes first if the view does not exist yet.
        getView();
        refreshCheckBoxes();
    }

    private void refreshCheckBoxes() {
        Object value = getModel().getValue(getName());
        refreshing = true;
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(value instanceof Collection && ((Collection<?>) value).contains(values.get(i)));
        }
        refreshing = false;
    }
}
