/*
 * Three value states; getValue returns text identical to each constant's name, so it equals
 * name().
 */
package cd.eteyeloapp.vbgcollect.helper;

public enum ValueState {
    INIT("INIT"),
    EDIT("EDIT"),
    UNEDITED("UNEDITED");

    private String name;

    ValueState(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.name;
    }
}
