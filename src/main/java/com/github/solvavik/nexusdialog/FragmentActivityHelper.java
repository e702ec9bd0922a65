package com.github.solvavik.nexusdialog;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentActivityHelper {

    private static final String MODEL_FRAGMENT_TAG = "nd_model_fragment";

    /**
     * Returns the activity's model fragment, adding a new one under its tag when none is there.
     * The add is committed without waiting, since callers run while the fragment manager may be
     * executing its own transactions; the new instance is returned at once.
     */
    public static FormModelFragment getFormModelFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FormModelFragment formModelFragment = (FormModelFragment) fragmentManager.findFragmentByTag(MODEL_FRAGMENT_TAG);
        if (formModelFragment == null) {
            formModelFragment = new FormModelFragment();
            fragmentManager.beginTransaction().add(formModelFragment, MODEL_FRAGMENT_TAG).commit();
        }
        return formModelFragment;
    }
}
