/*
 * Maps one row of the FORM_FIELD table; each row belongs to a GroupField through a foreign key
 * that ORMLite resolves on load. Instances are built empty for ORMLite, with only an id, or with
 * the nine-argument constructor, which sets every persisted column except detail. Identity rests
 * on id alone, so clones and reloaded copies compare equal to the original, and toString prints
 * only that id.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FORM_FIELD")
public class FormField implements Cloneable {

	@DatabaseField(columnName = "ID", id = true, canBeNull = false)
	private Integer id;

	@DatabaseField(columnName = "INTITULE", canBeNull = true)
	private String intitule;

	@DatabaseField(columnName = "CODE", canBeNull = true)
	private String code;

	@DatabaseField(columnName = "FORMAT", canBeNull = true)
	private String format;

	@DatabaseField(columnName = "DETAIL", canBeNull = true)
	private String detail;

	@DatabaseField(columnName = "OBLIGATOIRE", canBeNull = true)
	private Boolean obligatoire;

	@DatabaseField(columnName = "VALEUR_PREDEFINIE", canBeNull = true)
	private Boolean valeurPredefinie;

	/**
	 * Nullable, so an unset display order reads back as null rather than 0.
	 */
	@DatabaseField(columnName = "ORDRE_AFFICHAGE", canBeNull = true)
	private Integer ordreAffichage;

	/**
	 * Only the GroupField's id is stored in ID_GROUP_FIELD; foreignAutoRefresh makes ORMLite fetch
	 * that GroupField whenever a FormField is loaded, so reading many fields can mean one extra
	 * lookup per row.
	 */
	@DatabaseField(columnName = "ID_GROUP_FIELD", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private GroupField idGroupField;
	private transient Boolean sync;

	@DatabaseField(columnName = "ETAT", canBeNull = true)
	private Boolean etat;

	public FormField() {
	}

	public FormField(Integer id) {
		super();
		this.id = id;
	}

	public FormField(Integer id, String code, String intitule, String format, Boolean obligatoire, Boolean valeurPredefinie, Integer ordreAffichage, GroupField idGroupField, Boolean etat) {
		super();
		this.id = id;
		this.code = code;
		this.intitule = intitule;
		this.format = format;
		this.obligatoire = obligatoire;
		this.valeurPredefinie = valeurPredefinie;
		this.ordreAffichage = ordreAffichage;
		this.idGroupField = idGroupField;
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Boolean getObligatoire() {
		return obligatoire;
	}

	public void setObligatoire(Boolean obligatoire) {
		this.obligatoire = obligatoire;
	}

	public Boolean getValeurPredefinie() {
		return valeurPredefinie;
	}

	public void setValeurPredefinie(Boolean valeurPredefinie) {
		this.valeurPredefinie = valeurPredefinie;
	}

	public Integer getOrdreAffichage() {
		return ordreAffichage;
	}

	public void setOrdreAffichage(Integer ordreAffichage) {
		this.ordreAffichage = ordreAffichage;
	}

	public GroupField getIdGroupField() {
		return idGroupField;
	}

	public void setIdGroupField(GroupField idGroupField) {
		this.idGroupField = idGroupField;
	}

	public Boolean getEtat() {
		return etat;
	}

	public void setEtat(Boolean etat) {
		this.etat = etat;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof FormField)) {
			return false;
		}
		FormField other = (FormField) object;
		// Example: FormField(3) equals another FormField(3) even if their intitule differs, and
		// two new FormField() objects are equal because both ids are null.
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same GroupField instance, so a change made to that
		// GroupField through the copy is seen by the original as well.
		return super.clone();
	}

	@Override
	public String toString() {
		return "FormField[id=" + id + "]";
	}
}
