/*
 * Shows the import screen by inflating its layout and records "import" as the current step in
 * MainActivity. It has no logic of its own beyond that.
 */
package cd.eteyeloapp.vbgcollect.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;

public class ImportDataFragment extends Fragment {

    static final String TAG = ImportDataFragment.class.getSimpleName();

    Context context;
    Activity mMainActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The static MainActivity.CURRENT_STEP is set here when the fragment is created, not when
        // its view is shown.
        MainActivity.CURRENT_STEP = "import";
        context = getActivity();
        mMainActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_data, container, false);
    }


}
