/*
 * Lists every locally stored victim and, after a yes/no confirmation, opens the form list for the
 * tapped one with the FICHE form type. The options menu leads to the victim creation screen.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.adapters.VictimAdapter;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.helper.FormType;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VictimListFragment extends Fragment {

    static final String TAG = VictimListFragment.class.getSimpleName();
    Context context;
    Activity mMainActivity;
    List<Victim> victimList = new ArrayList<>();
    ListView listView;
    VictimAdapter adapter;

    public VictimListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        MainActivity.CURRENT_STEP = "victims_list";
        context = getActivity();
        mMainActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_victim_list, container, false);
        listView = view.findViewById(R.id.listview);

        // On SQLException, victimList keeps its initial empty list, so the screen shows no rows
        // instead of failing.
        try {
            victimList = DatabaseManager.getInstance().getAllVictims();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The adapter and the click handler use the same list, so a click position indexes the row
        // the user tapped.
        adapter = new VictimAdapter(victimList, context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_new_formulaire)
                        .negativeText(R.string.text_no)
                        .positiveText(R.string.text_yes)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The victim is read by position only when "yes" is pressed. Its
                                // code is passed on as victimId.
                                Victim victim = victimList.get(position);
                                Bundle bundle = new Bundle();
                                bundle.putString("goto", "form_list");
                                bundle.putString("from", "victims_list");
                                bundle.putString("victimId", victim.getCode());
                                bundle.putString("victimName", victim.getFullName());
                                bundle.putString("formType", FormType.FICHE.getValue());
                                MainActivity.pushFragment(context, FormListFragment.class, bundle);

                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)
                        .show();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other menus had added, so only this fragment's entries
        // appear.
        menu.clear();
        inflater.inflate(R.menu.victim_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true. Only the add-person entry does
        // anything.
        switch (item.getItemId()) {
            case R.id.vl_add_person:
                MainActivity.pushFragment(context, CreateVictimFragment.class, "new_victim", MainActivity.CURRENT_STEP);
                break;
        }
        return true;
    }
}
