/*
 * Shows four counters on the dashboard: filled forms and survivors, each in total and for today,
 * read once from the local database when the view is built, and marks the dashboard as
 * MainActivity's current step.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.helper.Constants;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

public class DashboardFragment extends Fragment {

    static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Counters default to 0; if a query throws, it and the queries after it leave 0 while earlier
     * counters keep their values.
     */
    long allSupported, todaySupported;
    long allFilledForms, todayFilledForms;

    TextView tvCountTodaySurvivors, tvCountAllSurvivors;
    TextView tvCountTodayFilledForms, tvCountAllFilledForms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        MainActivity.CURRENT_STEP = "dashboard";

        tvCountAllFilledForms = view.findViewById(R.id.textview_total_forms);
        tvCountTodayFilledForms = view.findViewById(R.id.textview_today_forms);
        tvCountAllSurvivors = view.findViewById(R.id.textview_total_supported);
        tvCountTodaySurvivors = view.findViewById(R.id.textview_today_supported);

        try {
            // A ParseException from Constants.getNowDate skips all four queries, so every counter
            // shows 0.
            Date today = Constants.getNowDate();

            allFilledForms = DatabaseManager.getInstance().countAllFormsFilled();
            Log.d(TAG, "allFilledForms :" + allFilledForms);

            // Counts form entries whose ETAT is "filled", compared with today on the LAST_UPDATE
            // column.
            todayFilledForms = DatabaseManager.getInstance().countAllFormVictimsOfDate("filled", "ETAT", today, "LAST_UPDATE");
            Log.d(TAG, "todayFilledForms :" + todayFilledForms);

            allSupported = DatabaseManager.getInstance().countAllVictims();
            Log.d(TAG, "allSupported :" + allSupported);

            // Compared on CREATED_DATE, the column that saveCodeOnServer fills from today for new
            // victims.
            todaySupported = DatabaseManager.getInstance().countAllVictimsOfDate(today, "CREATED_DATE");
            Log.d(TAG, "todaySupported :" + todaySupported);

        } catch (SQLException | ParseException sqlException) {
            sqlException.printStackTrace();
        }

        // Set after the try block so each view shows a number even when a query failed.
        tvCountAllFilledForms.setText(String.valueOf(allFilledForms));
        tvCountTodayFilledForms.setText(String.valueOf(todayFilledForms));
        tvCountAllSurvivors.setText(String.valueOf(allSupported));
        tvCountTodaySurvivors.setText(String.valueOf(todaySupported));


        return view;
    }
}
