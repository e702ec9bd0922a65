package com.github.solvavik.nexusdialog;

import android.content.Context;
import android.view.View;

/**
 * One element of a form section, named after the model field it shows. Its view is built on the
 * first getView() call and kept, so rebuilding the form reuses it with what it shows.
 */
public abstract class FormElementController {

    private final Context context;
    private final String name;
    /**
     * Display order inside the section; FormSectionController.sortElements() sorts by it.
     */
    private final int order;
    private FormModel model;
    private View view;

    protected FormElementController(Context context, String name, int order) {
        this.context = context;
        this.name = name;
        this.order = order;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public FormModel getModel() {
        return model;
    }

    /**
     * Set by FormController before the view is built.
     */
    public void setModel(FormModel model) {
        this.model = model;
    }

    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    protected abstract View createView();

    /**
     * Shows the model value of this element's field in its view.
     */
    public abstract void refresh();

    /**
     * Shows the error text, or hides it for null or an empty text.
     */
    public abstract void setError(String message);

    /**
     * Shows the message text, or hides it for null or an empty text.
     */
    public abstract void setMessage(String message);
}
