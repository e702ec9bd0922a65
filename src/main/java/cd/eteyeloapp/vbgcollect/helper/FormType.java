/*
 * Two form kinds, FICHE and RAPPORT; getValue returns text identical to each constant's name.
 */
package cd.eteyeloapp.vbgcollect.helper;

/**
 * Chosen Form Type
 */
public enum FormType {
    FICHE("FICHE"),
    RAPPORT("RAPPORT");

    private String name;

    FormType(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.name;
    }
}
