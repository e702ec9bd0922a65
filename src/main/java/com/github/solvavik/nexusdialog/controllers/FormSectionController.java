package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;

import com.github.solvavik.nexusdialog.FormElementController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A titled group of form elements, shown in the order they were added until sortElements() is
 * called.
 */
public class FormSectionController {

    private final Context context;
    private final String title;
    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    public void addElement(FormElementController element) {
        elements.add(element);
    }

    /**
     * Elements are compared by name, since callers pass a newly built controller for the field.
     */
    public boolean checkElementExist(FormElementController element) {
        for (FormElementController existing : elements) {
            if (existing.getName().equals(element.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every element with that name; an unknown name changes nothing.
     */
    public void removeElement(String name) {
        Iterator<FormElementController> iterator = elements.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }
    }

    /**
     * Sorts by display order; the sort is stable, so elements with the same order keep their
     * relative place.
     */
    public void sortElements() {
        Collections.sort(elements, new Comparator<FormElementController>() {
            @Override
            public int compare(FormElementController e1, FormElementController e2) {
                return Integer.compare(e1.getOrder(), e2.getOrder());
            }
        });
    }
}
