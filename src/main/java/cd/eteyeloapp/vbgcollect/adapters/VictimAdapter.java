/*
 * Shows a numbered list of Victim entries, each with its full name and delete and edit icons.
 * getView reuses rows through a tagged ViewHolder and sets fresh click listeners on every bind, so
 * a recycled row's icons act on the victim now at that position. Editing pushes
 * CreateVictimFragment through MainActivity with the victim's code in a Bundle. Delete shows a
 * notice when the victim is already synchronised.
 */
package cd.eteyeloapp.vbgcollect.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.fragments.CreateVictimFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

/**
 * Adapter for the victims list
 */
public class VictimAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater;
    List<Victim> victimList;
    public ViewHolder holder;

    public VictimAdapter(List<Victim> victimList, Context context) {
        this.victimList = victimList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return victimList == null ? 0 : victimList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of failing when no list was supplied.
        return victimList == null ? null : victimList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a recycled row, a new one is inflated and its four views are cached in the
        // holder tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_victim, null);
            holder.tvFullName = (TextView) convertView.findViewById(R.id.textViewCodeSurvivant);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.textViewNum);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.imageViewDeleteVictim);
            holder.ivEdit = (ImageView) convertView.findViewById(R.id.imageViewEditVictim);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // item is final, so the click listeners below capture this exact victim rather than
        // reading the position later.
        final Victim item = victimList.get(position);
        holder.tvFullName.setText(item.getFullName());
        // Numbers start at one, so position 0 is shown as "1. ".
        holder.tvNumber.setText(String.format("%d. ", position + 1));

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's French text tells the user that a victim already synchronised to
                // the server cannot be deleted, only corrected, and that the administrator must be
                // told if deletion is really needed.
                if (item.getSync()) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.app_name)
                            .content("La suppression est impossible. la synchronisation a déjà été faite dans le serveur.\n" +
                                    "Vous ne pouvez que corriger ses informations." +
                                    "S'il doit vraiment être supprimer, veuillez informer l'administrateur")
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // With autoDismiss turned off, the dialog closes only through
                                    // this dismiss call.
                                    dialog.dismiss();
                                }
                            })
                            .autoDismiss(false)
                            .show();
                }
            }
        });

        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreateVictimFragment charge la victime par sa clé (CODE) et affiche son code
                editVictim(item.getCode());
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView tvFullName;
        TextView tvNumber;
        ImageView ivDelete;
        ImageView ivEdit;
    }

    /**
     * Builds the arguments handed to MainActivity.pushFragment along with CreateVictimFragment.
     * The victimId key carries whatever string the caller passes, here the victim's code.
     */
    private void editVictim(String victimId) {
        Bundle bundle = new Bundle();
        bundle.putString("goto", "new_victim");
        bundle.putString("from", "victims_list");
        bundle.putString("victimId", victimId);

        MainActivity.pushFragment(context, CreateVictimFragment.class, bundle);
    }
}
