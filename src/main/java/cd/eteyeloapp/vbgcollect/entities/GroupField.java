/*
 * Maps one GROUP_FIELD row for ORMLite: a titled group of a Form with a display order and a
 * Boolean etat. It is identified by its Integer id in equals and hashCode and sorted by compareTo
 * on display order, then id.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GROUP_FIELD")
public class GroupField implements Cloneable, Comparable<GroupField> {

    /**
     * Integer key set by the caller; compareTo unboxes it when display orders tie, so it must be
     * non-null there.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = "ID")
    private Integer id;

    @DatabaseField(canBeNull = true, columnName = "INTITULE")
    private String intitule;

    @DatabaseField(canBeNull = true, columnName = "ORDRE_AFFICHAGE")
    private Integer ordreAffichage;

    /**
     * foreignAutoRefresh makes ORMLite fill the linked Form when the group is queried.
     */
    @DatabaseField(columnName = "ID_FORM", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Form idForm;

    @DatabaseField(canBeNull = true, columnName = "ETAT")
    private Boolean etat;

    public GroupField() {
    }

    /**
     * Sets only id; since equals and hashCode read nothing else, this bare instance equals any
     * loaded group with the same id.
     */
    public GroupField(Integer id) {
        this.id = id;
    }

    public GroupField(Integer id, String intitule, Integer ordreAffichage, Form idForm, Boolean etat) {
        this.id = id;
        this.intitule = intitule;
        this.ordreAffichage = ordreAffichage;
        this.idForm = idForm;
        this.etat = etat;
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

    public Boolean getEtat() {
        return etat;
    }

    public void setEtat(Boolean etat) {
        this.etat = etat;
    }

    public Integer getOrdreAffichage() {
        return ordreAffichage;
    }

    public void setOrdreAffichage(Integer ordreAffichage) {
        this.ordreAffichage = ordreAffichage;
    }

    public Form getIdForm() {
        return idForm;
    }

    public void setIdForm(Form idForm) {
        this.idForm = idForm;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GroupField)) {
            return false;
        }
        GroupField other = (GroupField) object;
        // Two groups whose ids are both null count as equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy through Object.clone, so the linked Form object is shared.
        return super.clone();
    }

    @Override
    public String toString() {
        return "GroupField[id=" + id + "]";
    }

    /**
     * Lower ordreAffichage sorts first, a missing one counting as 0; groups of the same order are
     * told apart by id, so that each keeps its own entry in a TreeMap.
     */
    @Override
    public int compareTo(GroupField groupField) {
        // Integer.compare works on the unboxed orders: orders null and 2 become 0 and 2 and give
        // -1. Orders 1 and 1 give 0, so ids 4 and 9 decide and the result is negative.
        int order = Integer.compare(this.ordreAffichage == null ? 0 : this.ordreAffichage,
                groupField.getOrdreAffichage() == null ? 0 : groupField.getOrdreAffichage());
        return order != 0 ? order : this.id.compareTo(groupField.getId());
    }
}
