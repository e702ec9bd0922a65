package com.github.solvavik.nexusdialog;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment without a view that keeps the form model. It is retained, so the values entered
 * survive a configuration change of its activity; it starts with an empty MapFormModel.
 */
public class FormModelFragment extends Fragment {

    private FormModel model = new MapFormModel();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public FormModel getModel() {
        return model;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }
}
