/*
 * Builds a form field from a button and a text view, where the button opens a dialog listing the
 * items with a search box that filters them. Tapping a row only marks it in the dialog, and
 * pressing Select hands that item string to a listener. The listener shows the item in the text
 * view and stores it in the model under the field name. Cancel leaves both unchanged. refresh()
 * reads the model value back into the text view, found through its generated id.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.R;
import com.github.solvavik.nexusdialog.adapters.SearchableAdapter;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectButtonController extends LabeledFieldController {

    /**
     * Ids are generated per instance so several of these controllers in one form don't clash;
     * refresh() finds the text view through textViewId.
     */
    private final int buttonId = FormController.generateViewId();
    private final int textViewId = FormController.generateViewId();
    /**
     * Copied in each constructor, so later changes to the caller's list do not reach the dialog; a
     * null list throws from the ArrayList copy constructor.
     */
    private final List<String> items;
    private final List<?> values;
    private final String dialogTitle;

    /**
     * With no validator set given, an empty HashSet is passed. Every constructor copies both lists
     * the same way.
     */
    public SelectButtonController(Context context, String fieldName, int order, String label, List<String> items, List<?> values, String dialogTitle) {
        super(context, fieldName, order, label, new HashSet<InputValidator>());
        this.items = new ArrayList<>(items);
        this.values = new ArrayList<>(values);
        this.dialogTitle = dialogTitle;
    }

    public SelectButtonController(Context context, String fieldName, int order, String label,
                                  Set<InputValidator> validators, List<String> items, List<?> values, String dialogTitle) {
        super(context, fieldName, order, label, validators);
        this.items = new ArrayList<>(items);
        this.values = new ArrayList<>(values);
        this.dialogTitle = dialogTitle;
    }

    public SelectButtonController(Context context, String fieldName, int order, String label, boolean required,
                                  List<String> items, List<?> values, String dialogTitle) {
        super(context, fieldName, order, label, new HashSet<InputValidator>(), required);
        this.items = new ArrayList<>(items);
        this.values = new ArrayList<>(values);
        this.dialogTitle = dialogTitle;
    }

    public SelectButtonController(Context context, String fieldName, int order, String label, boolean required,
                                  Set<InputValidator> validators, List<String> items, List<?> values, String dialogTitle) {
        super(context, fieldName, order, label, validators, required);
        this.items = new ArrayList<>(items);
        this.values = new ArrayList<>(values);
        this.dialogTitle = dialogTitle;
    }

    @Override
    protected View createFieldView() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.form_select_button_container, null);

        final Button button = new Button(this.getContext());
        button.setText("Rechercher");
        // The generated ids let later lookups find the views inside this field's container.
        button.setId(buttonId);

        final TextView textView = new TextView(this.getContext());
        textView.setId(textViewId);
        textView.setPadding(2, 2, 2, 2);
        textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorBlack));
        textView.setTextSize(18);

        container.addView(button);
        container.addView(textView);

        // Shows the current model value before any user interaction, or an empty text if none is
        // set.
        this.refresh(textView);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectionItemDialog(
                        getContext(),
                        new OnItemSelectionListener() {
                            @Override
                            public void onItemSelection(String item) {
                                // The model receives the item string itself, not a position. If
                                // Select was pressed with no row tapped, this stores an empty
                                // string. refresh() later shows the bare model value without this
                                // prefix.
                                textView.setText("Territoire/Commune sélectionné :\n" + item);
                                getModel().setValue(getName(), item);
                            }

                            // Cancelling keeps the previous text and model value.
                            @Override
                            public void onCancelSelection() {

                            }
                        }
                );
            }
        });

        return container;
    }

    /**
     * Shows a searchable list dialog and reports the chosen item (or the cancellation)
     * to the given listener.
     * */
    private void showSelectionItemDialog(Context context, final OnItemSelectionListener listener) {
        // A fresh dialog is built on every click, so no filter or pending choice carries over from
        // an earlier opening.
        final Dialog dialogSelectionItem = new Dialog(context);
        dialogSelectionItem.setContentView(R.layout.dialog_selection_list);
        // Outside touches no longer close the dialog. The back key still cancels it by default,
        // and then neither listener method runs.
        dialogSelectionItem.setCanceledOnTouchOutside(false);

        TextView textViewTitle = dialogSelectionItem.findViewById(R.id.textview_title);
        final TextView textViewSelected = dialogSelectionItem.findViewById(R.id.textview_selected);
        EditText editTextResearch = dialogSelectionItem.findViewById(R.id.edittext_research);
        final ListView listViewItems = dialogSelectionItem.findViewById(R.id.listview_items);
        Button buttonCancel = dialogSelectionItem.findViewById(R.id.button_cancel);
        Button buttonSelect = dialogSelectionItem.findViewById(R.id.button_select);

        textViewSelected.setText("Territoire/Commune : \n- - -");
        textViewTitle.setText(dialogTitle);
        // The adapter is what gets filtered, so positions in the click handler refer to the
        // filtered rows. That is why the item is read from the adapter and not from items.
        final SearchableAdapter itemsAdapter = new SearchableAdapter(getContext(), items);
        listViewItems.setAdapter(itemsAdapter);
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = "";
                if(itemsAdapter.getItem(position) != null) {
                    item = (String) itemsAdapter.getItem(position);
                }
                textViewSelected.setText("Territoire/Commune : \n" + item);
                // The tag keeps the raw item, so Select can report it without the display prefix
                // added to the text.
                textViewSelected.setTag(item);
            }
        });
        editTextResearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the list against the full search text; the Filter
                // applies its result asynchronously.
                itemsAdapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog is closed.
                listener.onCancelSelection();
                dialogSelectionItem.cancel();
            }
        });

        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means no row was tapped, and an empty string is reported.
                String selectedItem = "";
                if(textViewSelected.getTag() != null) {
                    selectedItem = textViewSelected.getTag().toString();
                }
                listener.onItemSelection(selectedItem);
                dialogSelectionItem.cancel();
            }
        });

        dialogSelectionItem.show();
    }

    public void refresh(TextView textView) {
        // The cast assumes the model holds a String here; any other non-null type throws
        // ClassCastException.
        String text = (String) this.getModel().getValue(this.getName());
        if (text == null) {
            text = "";
        }
        textView.setText(text);
    }

    @Override
    public void refresh() {
        // Depends on getView() returning the view built by createFieldView, which holds the
        // generated text view id.
        this.refresh((TextView) this.getContainer().findViewById(textViewId));
    }

    private ViewGroup getContainer() {
        return (ViewGroup) this.getView().findViewById(R.id.form_select_button_container);
    }

    /**
     * Exactly one of the two methods runs per Select or Cancel press.
     */
    public interface OnItemSelectionListener {
        void onItemSelection(String value);
        void onCancelSelection();
    }

}
