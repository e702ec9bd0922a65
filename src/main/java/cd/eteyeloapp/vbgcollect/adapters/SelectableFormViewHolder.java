/*
 * Holds the views of one form card and turns taps on its title into selection changes. The adapter
 * sets mItem when binding and then calls setChecked. A title click sets or clears the card's
 * checked state, writes it into mItem and reports mItem through OnItemSelectedListener, which for
 * FormAdapter is the adapter itself.
 */
package cd.eteyeloapp.vbgcollect.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.entities.Form;

/**
 * View holder for the single and
 * multi-selection items
 */
public class SelectableFormViewHolder extends RecyclerView.ViewHolder {
    //Types var
    public static final int SINGLE_SELECTION = 1;
    /**
     * These values are what FormAdapter.getItemViewType returns, and the click handler compares
     * getItemViewType() against MULTI_SELECTION.
     */
    public static final int MULTI_SELECTION = 2;

    //View var
    TextView tvFormulaire;
    TextView tvFolderPeriod;
    ImageView ivFormFilled;
    /**
     * The Form currently bound to this holder. Every click and every setChecked call reads or
     * writes its selected flag, so it must be set before either happens.
     */
    Form mItem;
    LinearLayout ll_content;
    CardView cardView;

    OnItemSelectedListener itemSelectedListener;

    /**
     * Interface for the item selections
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Form formulaire);
    }

    /**
     * Default Form Viewholder constructor
     */
    public SelectableFormViewHolder(final View itemView, OnItemSelectedListener onItemSelectedListener) {
        super(itemView);
        itemSelectedListener = onItemSelectedListener;
        cardView = (CardView) itemView.findViewById(R.id.cardview_container);
        ivFormFilled = (ImageView) itemView.findViewById(R.id.element_default_imageview);
        tvFormulaire = (TextView) itemView.findViewById(R.id.element_default_textview);
        tvFolderPeriod = (TextView) itemView.findViewById(R.id.element_textview_folder_period);

        tvFormulaire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a selected card in multi-selection mode is unchecked. In single mode a
                // click always checks, so tapping an already selected form leaves it selected.
                if (mItem.isSelected() && getItemViewType() == SelectableFormViewHolder.MULTI_SELECTION) {
                    setChecked(itemView.getContext(), false);
                } else {
                    setChecked(itemView.getContext(), true);
                }
                // The listener runs after the flag is updated, so it sees the new selection state.
                itemSelectedListener.onItemSelected(mItem);
            }
        });
    }

    /**
     * Sets the form title
     *
     * @param name
     */
    public void setFormText(String name) {
        // A null name leaves whatever text the view already shows.
        if (name == null) return;

        tvFormulaire.setText(name);
    }

    /**
     * textview used for displaying the forms' period
     *
     * @param period
     */
    public void setFolderPeriod(String period) {
        if (period == null || "".equals(period)) {
            tvFolderPeriod.setVisibility(View.GONE);
            // The text is cleared along with hiding the view, so a recycled card shows no leftover
            // period.
            tvFolderPeriod.setText("");
        } else {
            tvFolderPeriod.setVisibility(View.VISIBLE);
            tvFolderPeriod.setText(period);
        }
    }


    /**
     * Sets the icon matching the form's filled state
     */
    public void setFormIsFilled(String isFilled) {
        // A null state and any unknown state show the same plain documents icon as creation, and
        // research shares the saved icon.
        if (isFilled == null) {
            ivFormFilled.setImageResource(R.drawable.documents);
            return;
        } else {
            switch (isFilled) {
                case "creation":
                    ivFormFilled.setImageResource(R.drawable.documents);
                    break;
                case "filled":
                    ivFormFilled.setImageResource(R.drawable.documents_checked);
                    break;
                case "edition":
                    ivFormFilled.setImageResource(R.drawable.documents_edition);
                    break;
                case "saved":
                    ivFormFilled.setImageResource(R.drawable.documents_saved);
                    break;
                case "research":
                    ivFormFilled.setImageResource(R.drawable.documents_saved);
                    break;
                default:
                    ivFormFilled.setImageResource(R.drawable.documents);
                    break;
            }
        }
    }


    /**
     * Check or uncheck the view
     *
     * @param context
     * @param checked
     */
    public void setChecked(Context context, boolean checked) {
        if (checked) {
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_mauve_leger));
        } else {
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_white));
        }
        // The colour and the flag change together, keeping the card's look and mItem.isSelected()
        // in step for the next bind.
        mItem.setSelected(checked);
    }
}
