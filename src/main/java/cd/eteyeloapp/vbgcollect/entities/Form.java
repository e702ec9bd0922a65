/*
 * Maps one row of the FORM table and also carries per-screen state that never reaches the
 * database: formPeriod, filledState and selected have no @DatabaseField, so ORMLite ignores them.
 * Persisted fields are filled either by ORMLite through the empty constructor or by the
 * six-argument constructor. Identity rests on id alone, and clone gives a field-by-field copy, so
 * a caller can change selected or filledState on the copy without touching the original.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FORM")
public class Form implements Cloneable {

	@DatabaseField(columnName = "ID", id = true, canBeNull = false)
	private Integer id;

	@DatabaseField(columnName = "INTITULE", canBeNull = true)
	private String intitule;

	@DatabaseField(columnName = "ORDRE_AFFICHAGE", canBeNull = true)
	private Integer ordreAffichage;

	@DatabaseField(columnName = "OBLIGATOIRE", canBeNull = true)
	private Boolean obligatoire;

	/**
	 * Saved as a column, but the transient modifier makes Gson with its default settings skip it
	 * when reading or writing JSON.
	 */
	@DatabaseField(columnName = "OBSERVATION", canBeNull = true)
	private transient String observation;

	@DatabaseField(columnName = "ETAT", canBeNull = true)
	private Boolean etat;
	/**
	 * These are plain in-memory values with no column, so they return to null or false whenever
	 * the row is loaded again from the database.
	 */
	private transient String formPeriod;
	private transient String filledState;
	private transient boolean selected;

	public Form() {
	}

	public Form(Integer id) {
		super();
		this.id = id;
	}

	public Form(Integer id, String intitule, Integer ordreAffichage, Boolean obligatoire, Boolean etat) {
	}

	public Form(Integer id, String intitule, Integer ordreAffichage, Boolean obligatoire, String observation, Boolean etat) {
		this.id = id;
		this.intitule = intitule;
		this.ordreAffichage = ordreAffichage;
		this.obligatoire = obligatoire;
		this.observation = observation;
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

	public Boolean getObligatoire() {
		return obligatoire;
	}

	public void setObligatoire(Boolean obligatoire) {
		this.obligatoire = obligatoire;
	}

	public String getObservation() {
		return observation;
	}

	public void setObservation(String observation) {
		this.observation = observation;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getFilledState() {
		return filledState;
	}

	public void setFilledState(String filledStatus) {
		this.filledState = filledStatus;
	}

	public String getFormPeriod() {
		return formPeriod;
	}

	public void setFormPeriod(String formPeriod) {
		this.formPeriod = formPeriod;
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
		if (!(object instanceof Form)) {
			return false;
		}
		Form other = (Form) object;
		// Two unsaved forms, both with null ids, hash to 0 and compare equal, so adding several
		// new forms to a HashSet keeps only one of them.
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so the copy has the same id and is equal to the
		// original; every field here is a String or a boxed value, so no mutable object is shared.
		return super.clone();
	}

	@Override
	public String toString() {
		return "Form[id=" + id + "]";
	}
}
