/*
 * Feeds Form objects into a RecyclerView as selectable cards and keeps their selection flags in
 * step. Each constructor clears every form's selection and adds the same forms, in list order, to
 * mSelectedForms; the second constructor also takes filled states from matching FormVictim
 * entries. Card clicks come back from SelectableFormViewHolder through onItemSelected, which
 * settles the selection, rebinds the rows in single mode and passes the form on to the outer
 * listener.
 */
package cd.eteyeloapp.vbgcollect.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;

import java.util.ArrayList;
import java.util.List;

public class FormAdapter extends RecyclerView.Adapter<SelectableFormViewHolder> implements SelectableFormViewHolder.OnItemSelectedListener {
    Context context = null;
    List<Form> formList;
    List<FormVictim> formVictimList;
    /**
     * Holds the same Form objects as formList in the same order, so index i in both lists refers
     * to one form. onBindViewHolder and onItemSelected rely on that alignment.
     */
    private List<Form> mSelectedForms;
    SelectableFormViewHolder.OnItemSelectedListener listener;

    //Multi-selection flag
    private boolean isMultiSelectionEnabled = false;

    public FormAdapter(Context context, List<Form> formList, SelectableFormViewHolder.OnItemSelectedListener listener) {
        this.formList = formList;
        this.context = context;
        this.listener = listener;
        isMultiSelectionEnabled = false;
        mSelectedForms = new ArrayList<>();
        for (Form form : this.formList) {
            form.setSelected(false);
            form.setFilledState("");
            mSelectedForms.add(form);
        }
    }

    public FormAdapter(Context context, List<Form> formList, List<FormVictim> formVictimList, SelectableFormViewHolder.OnItemSelectedListener listener) {
        this.formList = formList;
        this.formVictimList = formVictimList;
        this.context = context;
        this.listener = listener;
        isMultiSelectionEnabled = false;
        mSelectedForms = new ArrayList<>();
        for (Form form : this.formList) {
            form.setSelected(false);
            mSelectedForms.add(form);
            // Every FormVictim is scanned for each form, so if several share the form's id, the
            // last one's state wins. A form with no match keeps whatever filled state it already
            // had.
            for (FormVictim formVictim : this.formVictimList) {
                if (formVictim.getForm().getId().equals(form.getId())) {
                    form.setFilledState(formVictim.getEtat());
                }
            }
        }
    }

    @Override
    public SelectableFormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_form, parent, false);
        return new SelectableFormViewHolder(view, this);
    }


    @Override
    public void onBindViewHolder(SelectableFormViewHolder viewFormHolder, int position) {
        Form form = formList.get(position);
        Form filteredForm = mSelectedForms.get(position);
        if (form != null) {
            String formLabel = form.getIntitule();
            String formIsFilled = form.getFilledState();
            String formPeriod = form.getFormPeriod();
            viewFormHolder.setFormText(formLabel);
            viewFormHolder.setFormIsFilled(formIsFilled);
            viewFormHolder.setFolderPeriod(formPeriod);

            int resource;
            if (isMultiSelectionEnabled) {
                TypedValue typedValue = new TypedValue();
                viewFormHolder.tvFormulaire
                        .getContext()
                        .getTheme()
                        .resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true);
                resource = typedValue.resourceId;
            } else {
                TypedValue typedValue = new TypedValue();
                viewFormHolder.tvFormulaire
                        .getContext()
                        .getTheme()
                        .resolveAttribute(android.R.attr.listChoiceIndicatorSingle, typedValue, true);
                resource = typedValue.resourceId;
            }

            // filteredForm, the entry at the same position in mSelectedForms, must be set as mItem
            // before setChecked, which writes the flag back into it. This also resets a recycled
            // card's colour to the form's own flag.
            viewFormHolder.mItem = filteredForm;
            viewFormHolder.setChecked(context, viewFormHolder.mItem.isSelected());

        }
    }

    @Override
    public int getItemCount() {
        return formList != null ? formList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The holder's click handler reads this type to decide whether a click on an already
        // selected card unchecks it.
        if (isMultiSelectionEnabled) {
            return SelectableFormViewHolder.MULTI_SELECTION;
        } else
            return SelectableFormViewHolder.SINGLE_SELECTION;
    }

    @Override
    public void onItemSelected(Form item) {
        // By the time this runs, the holder has already marked item selected, so in single mode
        // the loop only needs to clear every other selected form and keep item's flag true.
        if (!isMultiSelectionEnabled) {

            for (int i = 0; i < mSelectedForms.size(); i++) {
                Form filteredForm = mSelectedForms.get(i);
                if (!filteredForm.equals(item)) {
                    if (filteredForm.isSelected()) {
                        filteredForm.setSelected(false);
                    }
                } else {
                    if (item.isSelected()) {
                        filteredForm.setSelected(true);
                    }
                }
            }
            // A full rebind is needed because deselected forms may sit in other visible rows whose
            // card colours must turn back to white.
            notifyDataSetChanged();
        }
        listener.onItemSelected(item);
    }
}
