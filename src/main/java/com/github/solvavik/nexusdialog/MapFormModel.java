package com.github.solvavik.nexusdialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Form model keeping its values in memory, in a map keyed by field name.
 */
public class MapFormModel extends FormModel {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    protected Object getBackingValue(String name) {
        return values.get(name);
    }

    @Override
    protected void setBackingValue(String name, Object value) {
        values.put(name, value);
    }
}
