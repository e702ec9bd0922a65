/*
 * Shows a date as read-only text that opens the platform DatePickerDialog when tapped. The chosen
 * day is written to the model under the field's name, and refresh() formats the model's value back
 * into the text. createFieldView builds the EditText and fills it, and showDatePickerDialog reads
 * the model to open the dialog on that date. Both refresh paths reach the EditText through the
 * same generated id.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Shows the model's java.util.Date in the given format; a click opens a date picker whose choice,
 * at midnight, is stored in the model.
 */
public class DatePickerController extends LabeledFieldController {

    /**
     * Generated for each instance so that refresh() can find this field's EditText inside the view
     * that createFieldView built.
     */
    private final int editTextId = FormController.generateViewId();
    private final SimpleDateFormat displayFormat;
    /**
     * True for dates that cannot lie in the future (birth, incidents, collection): the picker
     * stops at today.
     */
    private final boolean noFutureDate;

    /**
     * Gets display order 0 from the base constructor and never limits the picker to past days.
     */
    public DatePickerController(Context context, String name, String label, boolean required, SimpleDateFormat displayFormat) {
        super(context, name, label, required);
        this.displayFormat = displayFormat;
        this.noFutureDate = false;
    }

    public DatePickerController(Context context, String name, int order, String label, boolean required, SimpleDateFormat displayFormat) {
        this(context, name, order, label, required, false, displayFormat);
    }

    public DatePickerController(Context context, String name, int order, String label, boolean required, boolean noFutureDate,
                                SimpleDateFormat displayFormat) {
        super(context, name, order, label, new HashSet<InputValidator>(), required);
        this.displayFormat = displayFormat;
        this.noFutureDate = noFutureDate;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(editTextId);
        // Not typed in: the date comes only from the picker.
        editText.setKeyListener(null);
        // With focus turned off, the first tap reaches the click listener instead of only focusing
        // the field.
        editText.setFocusable(false);
        refresh(editText);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        return editText;
    }

    /**
     * Opens on the stored date, or on today when there is none.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        Object value = getModel().getValue(getName());
        if (value != null) {
            // The model value must be a Date here; any other non-null type fails this cast.
            calendar.setTime((Date) value);
        }
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like GregorianCalendar's, so they pass
                // unchanged. The unset time fields make the stored Date midnight in the default
                // time zone. The shown text changes only when refresh() runs.
                getModel().setValue(getName(), new GregorianCalendar(year, month, dayOfMonth).getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (noFutureDate) {
            // The limit is the current instant, so today can still be picked and later days
            // cannot.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.show();
    }

    private void refresh(EditText editText) {
        Object value = getModel().getValue(getName());
        // SimpleDateFormat.format(Object) accepts a Date or a Number; null shows as empty text.
        editText.setText(value == null ? "" : displayFormat.format(value));
    }

    @Override
    public void refresh() {
        refresh((EditText) getView().findViewById(editTextId));
    }
}
