/*
 * Maps one row of the FIELD table through ORMLite annotations: the empty constructor is what
 * ORMLite uses before setting columns, and the id constructor builds a key-only instance. It
 * overrides neither equals nor hashCode, so two Field objects with the same id stay distinct in
 * sets and maps, and toString shows only the id.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FIELD")
public class Field {

	/**
	 * The caller assigns the id, because the column is declared id rather than generatedId.
	 */
	@DatabaseField(columnName = "ID", id = true, canBeNull = false)
	private Integer id;
	
	@DatabaseField(columnName = "INTITULE", canBeNull = true)
	private String intitule;
	
	@DatabaseField(columnName = "FORMAT", canBeNull = true)
	private String format;
	
	/**
	 * The flags are boxed Booleans, so a NULL column reads back as null rather than false.
	 */
	@DatabaseField(columnName = "OBLIGATOIRE", canBeNull = true)
	private Boolean obligatoire;
	
	@DatabaseField(columnName = "VALEUR_PREDEFINIE", canBeNull = true)
	private Boolean valeurPredefinie;
	
	@DatabaseField(columnName = "ETAT", canBeNull = true)
	private Boolean etat;
	
	/**
	 * Nullable Integer, so an unset display order reads back as null, not 0.
	 */
	@DatabaseField(columnName = "ORDRE_AFFICHAGE", canBeNull = true)
	private Integer ordreAffichage;
	
	public Field() {
	}

	public Field(Integer id) {
		super();
		this.id = id;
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

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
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

	@Override
	public String toString() {
		return "Field[id=" + id + "]";
	}
}
