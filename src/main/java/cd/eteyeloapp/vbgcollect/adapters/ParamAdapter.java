/*
 * Binds a list of Parametre entries to rows of an AdapterView, showing each entry's title, an
 * optional subtitle and a hidden icon. getView reuses recycled rows through a ViewHolder stored in
 * the view tag, so the view lookups run only when a row is first inflated.
 */
package cd.eteyeloapp.vbgcollect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.mock.Parametre;

import java.util.List;

/**
 * Adapter for the settings list
 */
public class ParamAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater;
    List<Parametre> parametreList;
    /**
     * Points to the holder of whichever row getView handled last, and it is overwritten on every
     * call.
     */
    public ViewHolder holder;

    public ParamAdapter(List<Parametre> parametres, Context context) {
        this.parametreList = parametres;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return parametreList == null ? 0 : parametreList.size();
    }

    @Override
    public Object getItem(int position) {
        return parametreList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is attached as the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.element_parametre, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.textview_title);
            holder.tvSubtitle = (TextView) convertView.findViewById(R.id.textview_subtitle);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.imageview_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Init the database manager
        DatabaseManager.init(context);

        //Get the item on the list
        Parametre parametre = parametreList.get(position);

        //Fill the views
        holder.tvTitle.setText(parametre.getTitle());

        // Visibility is set on both branches because a recycled row may still carry the other
        // state from its previous entry. A null or empty subtitle hides the view entirely.
        if (parametre.getSubtitle() == null || parametre.getSubtitle().equals("")) {
            holder.tvSubtitle.setVisibility(View.GONE);
        } else {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(parametre.getSubtitle());
        }
        // INVISIBLE keeps the icon's space in the layout, so titles stay aligned across rows.
        holder.ivIcon.setVisibility(View.INVISIBLE);

        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
        ImageView ivIcon;
    }
}
