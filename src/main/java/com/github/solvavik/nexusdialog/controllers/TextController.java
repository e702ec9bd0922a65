package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.R;

import java.util.HashSet;

/**
 * This controller displays the value of a field in the model as a text label.
 * The text value is fetched from the model (named by the field name passed),
 * so it is not duplicated by this controller.
 */
public class TextController extends LabeledFieldController {

    /**
     * Per-instance id so getTextView() finds this controller's own view among other fields.
     */
    private final int textViewId = FormController.generateViewId();

    public TextController(Context context, String fieldName, int order, String label) {
        // No validators and not required, since the field only displays the model value.
        super(context, fieldName, order, label, new HashSet<>(), false);
    }

    public TextController(Context context, String fieldName, String label) {
        super(context, fieldName, label, false);
    }

    public TextView getTextView() {
        return (TextView) getView().findViewById(textViewId);
    }

    @Override
    protected View createFieldView() {
        TextView textView = new TextView(getContext());
        textView.setId(textViewId);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
        this.refresh(textView);

        return textView;
    }

    /**
     * Only sets the text when it differs from the current one, so that setText
     * (and the requestLayout() it triggers) isn't called needlessly.
     */
    private void refresh(TextView textView) {
        // A null model value shows as empty text.
        String text = "";
        Object value = this.getModel().getValue(this.getName());
        if (value != null) {
            // toString() lets a model value of any type be shown.
            text = value.toString();
        }

        if (!text.equals(textView.getText().toString())) {
            textView.setText(text);
        }
    }

    @Override
    public void refresh() {
        this.refresh(this.getTextView());
    }
}
