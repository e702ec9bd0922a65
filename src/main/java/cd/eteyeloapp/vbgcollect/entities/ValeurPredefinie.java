/*
 * Maps one VALEUR_PREDEFINIE row for ORMLite: a predefined choice belonging to a FormField, with
 * its label, a display order kept as text, Boolean etat and editable flags, and the columns
 * ignoreFormField, requiredFormField and gotoFormField. Three more fields, editedValue, valueState
 * and init, have no @DatabaseField and are transient, so they live only in memory and Java
 * serialization skips them. equals and hashCode compare id only, so this in-memory state never
 * affects equality.
 */
package cd.eteyeloapp.vbgcollect.entities;

import cd.eteyeloapp.vbgcollect.helper.ValueState;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "VALEUR_PREDEFINIE")
public class ValeurPredefinie implements Cloneable {
    @DatabaseField(canBeNull = false, id = true, columnName = "ID")
    private Integer id;
    @DatabaseField(canBeNull = true, columnName = "INTITULE")
    private String intitule;
    /**
     * Kept as a String, so comparing two orders as text puts "10" before "9".
     */
    @DatabaseField(canBeNull = true, columnName = "ORDRE_AFFICHAGE")
    private String ordreAffichage;
    /**
     * Read and written through two accessor pairs, getFormField/setFormField and
     * getIdFormField/setIdFormField, which both use this one field.
     */
    @DatabaseField(columnName = "ID_FORM_FIELD", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private FormField idFormField;
    @DatabaseField(canBeNull = true, columnName = "ETAT")
    private Boolean etat;
    @DatabaseField(canBeNull = true, columnName = "EDITABLE")
    private Boolean editable;
    @DatabaseField(canBeNull = true, columnName = "IGNORE_FORM_FIELD")
    private String ignoreFormField;
    @DatabaseField(canBeNull = true, columnName = "REQUIRED_FORM_FIELD")
    private String requiredFormField;
    /**
     * A primitive int, so it holds 0 when never set.
     */
    @DatabaseField(canBeNull = true, columnName = "GOTO_FORM_FIELD")
    private int gotoFormField;

    /**
     * Not columns: editedValue and valueState start null on every instance.
     */
    private transient String editedValue;
    private transient ValueState valueState;
    private transient Boolean init;

    /**
     * ORMLite builds loaded rows through this no-argument constructor, so each loaded value starts
     * with init false and no edited value or state.
     */
    public ValeurPredefinie() {
        this.init = false;
    }

    public ValeurPredefinie(Integer id) {
        this.id = id;
        this.init = false;
    }

    public ValeurPredefinie(Integer id, String intitule) {
        this.id = id;
        this.intitule = intitule;
        init = false;
    }

    /**
     * Unlike the other constructors this one does not set init, so init stays null here;
     * editedValue and valueState also start null.
     */
    public ValeurPredefinie(Integer id, String ordreAffichage, String intitule, FormField idFormField, Boolean editable,
                            String ignoreFormField, String requiredFormField, int gotoFormField, Boolean etat) {
        this.id = id;
        this.intitule = intitule;
        this.ordreAffichage = ordreAffichage;
        this.idFormField = idFormField;
        this.etat = etat;
        this.editable = editable;
        this.ignoreFormField = ignoreFormField;
        this.requiredFormField = requiredFormField;
        this.gotoFormField = gotoFormField;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIntitule() {
        return intitule;
    }

    public void setIntitule(String intitule) {
        this.intitule = intitule;
    }

    public FormField getFormField() {
        return idFormField;
    }

    public void setFormField(FormField formField) {
        this.idFormField = formField;
    }

    public Boolean getEtat() {
        return etat;
    }

    public void setEtat(Boolean etat) {
        this.etat = etat;
    }

    public FormField getIdFormField() {
        return idFormField;
    }

    public void setIdFormField(FormField idFormField) {
        this.idFormField = idFormField;
    }

    /**
     * Returns the boxed flag, which is null when the column is empty; using it directly in a
     * condition would then throw NullPointerException on unboxing.
     */
    public Boolean isEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public String getOrdreAffichage() {
        return ordreAffichage;
    }

    public void setOrdreAffichage(String ordreAffichage) {
        this.ordreAffichage = ordreAffichage;
    }

    public ValueState getValueState() {
        return valueState;
    }

    public void setValueState(ValueState valueState) {
        this.valueState = valueState;
    }

    public String getIgnoreFormField() {
        return ignoreFormField;
    }

    public void setIgnoreFormField(String ignoreFormField) {
        this.ignoreFormField = ignoreFormField;
    }

    public String getRequiredFormField() {
        return requiredFormField;
    }

    public void setRequiredFormField(String requiredFormField) {
        this.requiredFormField = requiredFormField;
    }

    public int getGotoFormField() {
        return gotoFormField;
    }

    public void setGotoFormField(int gotoFormField) {
        this.gotoFormField = gotoFormField;
    }

    public String getEditedValue() {
        return editedValue;
    }

    public void setEditedValue(String editedValue) {
        this.editedValue = editedValue;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ValeurPredefinie)) {
            return false;
        }
        ValeurPredefinie other = (ValeurPredefinie) object;
        // Two values whose ids are both null are equal; editedValue and valueState play no part in
        // the comparison.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy through Object.clone: the transient fields are copied too, and the same
        // FormField and ValueState objects are shared.
        return super.clone();
    }

    @Override
    public String toString() {
        return "ValeurPredefinie[id=" + id + "]";
    }

}
