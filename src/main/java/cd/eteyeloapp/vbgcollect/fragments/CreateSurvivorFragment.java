/*
 * Screen for entering a survivor code piece by piece, with one box per character across six
 * groups. In onCreate, the fragment records the current step in MainActivity's shared static field
 * and fixes today's date. In onCreateView, it inflates the layout, binds 32 single-character
 * boxes, lets the user pinch-zoom a reference image and wires the save button to a confirmation
 * dialog. The private helpers read the boxes or write to them. They depend on onCreateView having
 * bound every box first; otherwise the fields are still null and the first access throws.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.helper.Constants;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;

import java.text.ParseException;
import java.util.Date;

public class CreateSurvivorFragment extends Fragment {

    /**
     * Logging tag built from the class name.
     */
    static final String TAG = CreateSurvivorFragment.class.getSimpleName();
    /**
     * Set from getActivity() in onCreate, which runs before onCreateView, so the touch handler and
     * dialog builder receive a non-null host.
     */
    Context context;
    /**
     * Date used as "today" by this screen; holds the system date when Constants.getNowDate() fails
     * to parse.
     */
    Date today;
    /**
     * Empty until composeIDSurvivor overwrites it with the joined contents of all the boxes.
     */
    String ID_SURVIVOR = "";
    private Button btnSave;
    /**
     * The 32 boxes, in the order composeIDSurvivor reads them: four letters, two for birth order,
     * one for the incident count, two for the birth year, ten for the health zone and thirteen for
     * the structure code. Each is null until onCreateView binds it.
     */
    EditText 	edt_3e_lettre1,
                edt_3e_lettre2,
                edt_3e_lettre3,
                edt_3e_lettre4,
                edt_order_naiss1,
                edt_order_naiss2,
                edt_nbr_incident,
                edt_annee_naiss1,
                edt_annee_naiss2,
                edt_zone_sante1,
                edt_zone_sante2,
                edt_zone_sante3,
                edt_zone_sante4,
                edt_zone_sante5,
                edt_zone_sante6,
                edt_zone_sante7,
                edt_zone_sante8,
                edt_zone_sante9,
                edt_zone_sante10,
                edt_code_structure1,
                edt_code_structure2,
                edt_code_structure3,
                edt_code_structure4,
                edt_code_structure5,
                edt_code_structure6,
                edt_code_structure7,
                edt_code_structure8,
                edt_code_structure9,
                edt_code_structure10,
                edt_code_structure11,
                edt_code_structure12,
                edt_code_structure13;



    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment, for
     * example after a configuration change. Any setup therefore happens in the lifecycle methods,
     * not here.
     */
    public CreateSurvivorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment adds its own options menu entries, so the
        // fragment's menu callbacks get called.
        setHasOptionsMenu(true);
        // Writes a static field shared across the app, so any code that reads
        // MainActivity.CURRENT_STEP sees "new_victim" once this screen is created.
        MainActivity.CURRENT_STEP = "new_victim";
        context = getActivity();
        try {
            today = Constants.getNowDate();
        } catch (ParseException e) {
            e.printStackTrace();
            today = new Date();//On prend comme date du jour, la date systeme
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_create_survivor, container, false);
        edt_3e_lettre1 = (EditText) view.findViewById(R.id.edt_3e_lettre1);
        edt_3e_lettre2 = (EditText) view.findViewById(R.id.edt_3e_lettre2);
        edt_3e_lettre3 = (EditText) view.findViewById(R.id.edt_3e_lettre3);
        edt_3e_lettre4 = (EditText) view.findViewById(R.id.edt_3e_lettre4);
        edt_order_naiss1 = (EditText) view.findViewById(R.id.edt_order_naiss1);
        edt_order_naiss2 = (EditText) view.findViewById(R.id.edt_order_naiss2);
        edt_nbr_incident = (EditText) view.findViewById(R.id.edt_nbr_incident);
        edt_annee_naiss1 = (EditText) view.findViewById(R.id.edt_annee_naiss1);
        edt_annee_naiss2 = (EditText) view.findViewById(R.id.edt_annee_naiss2);
        edt_zone_sante1= (EditText) view.findViewById(R.id.edt_zone_sante1);
        edt_zone_sante2= (EditText) view.findViewById(R.id.edt_zone_sante2);
        edt_zone_sante3= (EditText) view.findViewById(R.id.edt_zone_sante3);
        edt_zone_sante4= (EditText) view.findViewById(R.id.edt_zone_sante4);
        edt_zone_sante5= (EditText) view.findViewById(R.id.edt_zone_sante5);
        edt_zone_sante6= (EditText) view.findViewById(R.id.edt_zone_sante6);
        edt_zone_sante7= (EditText) view.findViewById(R.id.edt_zone_sante7);
        edt_zone_sante8= (EditText) view.findViewById(R.id.edt_zone_sante8);
        edt_zone_sante9= (EditText) view.findViewById(R.id.edt_zone_sante9);
        edt_zone_sante10= (EditText) view.findViewById(R.id.edt_zone_sante10);
        edt_code_structure1= (EditText) view.findViewById(R.id.edt_code_structure1);
        edt_code_structure2= (EditText) view.findViewById(R.id.edt_code_structure2);
        edt_code_structure3= (EditText) view.findViewById(R.id.edt_code_structure3);
        edt_code_structure4= (EditText) view.findViewById(R.id.edt_code_structure4);
        edt_code_structure5= (EditText) view.findViewById(R.id.edt_code_structure5);
        edt_code_structure6= (EditText) view.findViewById(R.id.edt_code_structure6);
        edt_code_structure7= (EditText) view.findViewById(R.id.edt_code_structure7);
        edt_code_structure8= (EditText) view.findViewById(R.id.edt_code_structure8);
        edt_code_structure9= (EditText) view.findViewById(R.id.edt_code_structure9);
        edt_code_structure10= (EditText) view.findViewById(R.id.edt_code_structure10);
        edt_code_structure11= (EditText) view.findViewById(R.id.edt_code_structure11);
        edt_code_structure12= (EditText) view.findViewById(R.id.edt_code_structure12);
        edt_code_structure13= (EditText) view.findViewById(R.id.edt_code_structure13);


        // Reference image shown next to the boxes; the handler lets the user pinch-zoom and pan it
        // through its image matrix.
        ImageView iv = (ImageView) view.findViewById(R.id.imageview_codage_survivante);
        iv.setOnTouchListener(new ImageMatrixTouchHandler(context));

        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving goes through a confirmation dialog rather than happening on the first
                // tap.
                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_confirm_to_save_victim)
                        .negativeText(R.string.text_cancel)
                        .positiveText(R.string.text_save)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // This dismiss is needed because autoDismiss(false) below stops
                                // the dialog from closing on its own when a button is pressed.
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .autoDismiss(false)
                        .show();
            }
        });

        return view;
    }

    /**
     * Builds ID_SURVIVOR by joining each box's text in order, with "/" between the six groups. For
     * example, letters A B C D, birth order 0 1, incident count 2 and birth year 8 5 give
     * "ABCD/01/2/85/" followed by the zone and structure characters. An empty box adds nothing but
     * the separators stay, so if every box is empty the result is "/////". The groups then get
     * shorter, so the group lengths in the result depend on how many boxes were filled.
     */
    private void composeIDSurvivor() {
        ID_SURVIVOR =
                edt_3e_lettre1.getText().toString()+
                edt_3e_lettre2.getText().toString()+
                edt_3e_lettre3.getText().toString()+
                edt_3e_lettre4.getText().toString()+"/"+
                edt_order_naiss1.getText().toString()+
                edt_order_naiss2.getText().toString()+"/"+
                edt_nbr_incident.getText().toString()+"/"+
                edt_annee_naiss1.getText().toString()+
                edt_annee_naiss2.getText().toString()+"/"+
                edt_zone_sante1.getText().toString()+
                edt_zone_sante2.getText().toString()+
                edt_zone_sante3.getText().toString()+
                edt_zone_sante4.getText().toString()+
                edt_zone_sante5.getText().toString()+
                edt_zone_sante6.getText().toString()+
                edt_zone_sante7.getText().toString()+
                edt_zone_sante8.getText().toString()+
                edt_zone_sante9.getText().toString()+
                edt_zone_sante10.getText().toString()+"/"+
                edt_code_structure1.getText().toString()+
                edt_code_structure2.getText().toString()+
                edt_code_structure3.getText().toString()+
                edt_code_structure4.getText().toString()+
                edt_code_structure5.getText().toString()+
                edt_code_structure6.getText().toString()+
                edt_code_structure7.getText().toString()+
                edt_code_structure8.getText().toString()+
                edt_code_structure9.getText().toString()+
                edt_code_structure10.getText().toString()+
                edt_code_structure11.getText().toString()+
                edt_code_structure12.getText().toString()+
                edt_code_structure13.getText().toString();



    }
    /**
     * Sets all 32 boxes back to empty text; after this, composeIDSurvivor would give only the five
     * separators, "/////".
     */
    private void clearField() {
        edt_3e_lettre1.setText("");
        edt_3e_lettre2.setText("");
        edt_3e_lettre3.setText("");
        edt_3e_lettre4.setText("");
        edt_order_naiss1.setText("");
        edt_order_naiss2.setText("");
        edt_nbr_incident.setText("");
        edt_annee_naiss1.setText("");
        edt_annee_naiss2.setText("");
        edt_zone_sante1.setText("");
        edt_zone_sante2.setText("");
        edt_zone_sante3.setText("");
        edt_zone_sante4.setText("");
        edt_zone_sante5.setText("");
        edt_zone_sante6.setText("");
        edt_zone_sante7.setText("");
        edt_zone_sante8.setText("");
        edt_zone_sante9.setText("");
        edt_zone_sante10.setText("");
        edt_code_structure1.setText("");
        edt_code_structure2.setText("");
        edt_code_structure3.setText("");
        edt_code_structure4.setText("");
        edt_code_structure5.setText("");
        edt_code_structure6.setText("");
        edt_code_structure7.setText("");
        edt_code_structure8.setText("");
        edt_code_structure9.setText("");
        edt_code_structure10.setText("");
        edt_code_structure11.setText("");
        edt_code_structure12.setText("");
        edt_code_structure13.setText("");



    }
    private void checkField() {
        if("".equals(edt_3e_lettre1.getText().toString())) edt_3e_lettre1.setText("");
        if("".equals(edt_3e_lettre2.getText().toString())) edt_3e_lettre2.setText("");
        if("".equals(edt_3e_lettre3.getText().toString())) edt_3e_lettre3.setText("");
        if("".equals(edt_3e_lettre4.getText().toString())) edt_3e_lettre4.setText("");
        if("".equals(edt_order_naiss1.getText().toString())) edt_order_naiss1.setText("");
        if("".equals(edt_order_naiss2.getText().toString())) edt_order_naiss2.setText("");
        if("".equals(edt_nbr_incident.getText().toString())) edt_nbr_incident.setText("");
        if("".equals(edt_annee_naiss1.getText().toString())) edt_annee_naiss1.setText("");
        if("".equals(edt_annee_naiss2.getText().toString())) edt_annee_naiss2.setText("");
        if("".equals(edt_zone_sante1.getText().toString())) edt_zone_sante1.setText("");
        if("".equals(edt_zone_sante2.getText().toString())) edt_zone_sante2.setText("");
        if("".equals(edt_zone_sante3.getText().toString())) edt_zone_sante3.setText("");
        if("".equals(edt_zone_sante4.getText().toString())) edt_zone_sante4.setText("");
        if("".equals(edt_zone_sante5.getText().toString())) edt_zone_sante5.setText("");
        if("".equals(edt_zone_sante6.getText().toString())) edt_zone_sante6.setText("");
        if("".equals(edt_zone_sante7.getText().toString())) edt_zone_sante7.setText("");
        if("".equals(edt_zone_sante8.getText().toString())) edt_zone_sante8.setText("");
        if("".equals(edt_zone_sante9.getText().toString())) edt_zone_sante9.setText("");
        if("".equals(edt_zone_sante10.getText().toString())) edt_zone_sante10.setText("");
        if("".equals(edt_code_structure1.getText().toString())) edt_code_structure1.setText("");
        if("".equals(edt_code_structure2.getText().toString())) edt_code_structure2.setText("");
        if("".equals(edt_code_structure3.getText().toString())) edt_code_structure3.setText("");
        if("".equals(edt_code_structure4.getText().toString())) edt_code_structure4.setText("");
        if("".equals(edt_code_structure5.getText().toString())) edt_code_structure5.setText("");
        if("".equals(edt_code_structure6.getText().toString())) edt_code_structure6.setText("");
        if("".equals(edt_code_structure7.getText().toString())) edt_code_structure7.setText("");
        if("".equals(edt_code_structure8.getText().toString())) edt_code_structure8.setText("");
        if("".equals(edt_code_structure9.getText().toString())) edt_code_structure9.setText("");
        if("".equals(edt_code_structure10.getText().toString())) edt_code_structure10.setText("");
        if("".equals(edt_code_structure11.getText().toString())) edt_code_structure11.setText("");
        if("".equals(edt_code_structure12.getText().toString())) edt_code_structure12.setText("");
        if("".equals(edt_code_structure13.getText().toString())) edt_code_structure13.setText("");

    }
}
