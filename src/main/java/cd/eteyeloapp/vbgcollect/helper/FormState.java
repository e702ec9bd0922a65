/*
 * Enum with the single constant XX; getValue returns the text given at construction.
 */
package cd.eteyeloapp.vbgcollect.helper;

public enum FormState {
    XX("");

    private String name;

    FormState(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.name;
    }
}
