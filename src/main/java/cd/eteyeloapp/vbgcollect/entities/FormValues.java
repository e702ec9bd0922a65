/*
 * Stores one value for a form field, keyed by a string code, and moves it between the FORM_VALUES
 * table and JSON. ORMLite fills rows through the empty constructor, and the Gson names on most
 * fields let the same class be read from JSON; createdDate, idVictim and sync are transient, so
 * Gson with default settings skips them even though they carry column annotations. toJSON builds a
 * JSONObject by hand instead. It renders lastUpdate through getLastUpdateString in the pattern the
 * LAST_UPDATE column uses and sends only ids for linked rows.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "FORM_VALUES")
public class FormValues implements Cloneable {

	/**
	 * The caller supplies the code, because the column is declared id rather than generatedId.
	 */
	@SerializedName("code")
	@DatabaseField(columnName = "CODE", id = true, canBeNull = false)
	private String code;

	@SerializedName("valeur")
	@DatabaseField(columnName = "VALEUR", canBeNull = true)
	private String valeur;

	@SerializedName("etat")
	@DatabaseField(columnName = "ETAT", canBeNull = true)
	private Boolean etat;

	/**
	 * DATE_STRING stores the date as text in this pattern; the quoted 'T' and 'Z' are literal
	 * letters, so the text holds no real zone offset.
	 */
	@SerializedName("lastUpdate")
	@DatabaseField(columnName="LAST_UPDATE", format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", canBeNull=true, dataType = DataType.DATE_STRING)
	private Date lastUpdate;

	@SerializedName("createdBy")
	@DatabaseField(columnName = "CREATED_BY", canBeNull = true)
	private String createdBy;

	@SerializedName("updatedBy")
	@DatabaseField(columnName = "UPDATED_BY", canBeNull = true)
	private String updatedBy;

	/**
	 * Day-only pattern, so any time of day set here is lost once the row is saved and read back.
	 */
	@DatabaseField(columnName="CREATED_DATE", format = "dd-MM-yyyy", canBeNull=true, dataType = DataType.DATE_STRING)
	private transient Date createdDate;

	/**
	 * A foreign Victim reference that ORMLite loads on each query through foreignAutoRefresh;
	 * being transient, it stays out of default Gson output.
	 */
	@DatabaseField(columnName = "CODE_VICTIM", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private transient Victim idVictim;

	@SerializedName("idFormField")
	@DatabaseField(columnName = "ID_FORM_FIELD", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private FormField idFormField;

	/**
	 * The Java field is idValeur, the column is ID_VALEUR and the JSON key is idValeurPredefinie;
	 * the accessors use both names, getIdValeurPredefinie and setIdValeur.
	 */
	@SerializedName("idValeurPredefinie")
	@DatabaseField(columnName = "ID_VALEUR", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private ValeurPredefinie idValeur;

	@SerializedName("idFormVictim")
	@DatabaseField(columnName = "ID_FORM_VICTIM", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private FormVictim idFormVictim;

	@DatabaseField(columnName = "SYNC", canBeNull = true)
	private transient Boolean sync;

	public FormValues() {
	}

	public FormValues(String code) {
		super();
		this.code = code;
	}

	public FormValues(String code, FormField idFormField, ValeurPredefinie idValeurPredefinie, String valeur) {
		super();
		this.code = code;
		this.idFormField = idFormField;
		this.idValeur = idValeurPredefinie;
		this.valeur = valeur;
	}

	public FormValues(String code, String valeur) {
		super();
		this.code = code;
		this.valeur = valeur;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public FormField getIdFormField() {
		return idFormField;
	}

	public void setIdFormField(FormField idFormField) {
		this.idFormField = idFormField;
	}

	public String getValeur() {
		return valeur;
	}

	public void setValeur(String valeur) {
		this.valeur = valeur;
	}

	public ValeurPredefinie getIdValeurPredefinie() {
		return idValeur;
	}

	public void setIdValeur(ValeurPredefinie idValeur) {
		this.idValeur = idValeur;
	}

	public FormVictim getIdFormVictim() {
		return idFormVictim;
	}

	public void setIdFormVictim(FormVictim idFormVictim) {
		this.idFormVictim = idFormVictim;
	}

	public Boolean getEtat() {
		return etat;
	}

	public void setEtat(Boolean etat) {
		this.etat = etat;
	}

	public Boolean getSync() {
		return sync;
	}

	public void setSync(Boolean sync) {
		this.sync = sync;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getLastUpdateString() {
		// Uses the LAST_UPDATE column pattern with a French locale and the formatter's default
		// time zone, and returns null when lastUpdate is unset. Example: five past two in the
		// afternoon, local time, ends in T14:05:00.000Z.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRENCH);
		return lastUpdate!=null ? TimeUtils.date2String(lastUpdate, simpleDateFormat) : null;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (code != null ? code.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof FormValues)) {
			return false;
		}
		FormValues other = (FormValues) object;
		return (this.code != null || other.code == null) && (this.code == null || this.code.equals(other.code));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "FormValues[code=" + code + "]";
	}

	public JSONObject toJSON(){

		try {

			JSONObject jsonObject = new JSONObject();
			// The code goes out under the key id. JSONObject.NULL keeps a key present with a JSON
			// null, unlike a plain Java null.
			jsonObject.put("id", this.getCode());
			jsonObject.put("idFormField", JSONObject.NULL);
			// valeur and etat are put as they are; if either is null, put removes the key, so it
			// is absent from the output rather than null.
			jsonObject.put("valeur", this.getValeur() );
			jsonObject.put("etat", this.getEtat() );
			jsonObject.put("idUser", JSONObject.NULL );
			jsonObject.put("idValeurPredefinie", this.getIdValeurPredefinie()!=null ? this.getIdValeurPredefinie().getId() : JSONObject.NULL );
			// Sends the linked FormVictim's getServerId value, not the object.
			jsonObject.put("idFormVictim", this.getIdFormVictim()!=null ? this.getIdFormVictim().getServerId() : JSONObject.NULL );
			jsonObject.put("createdBy", this.getCreatedBy()!=null ? this.getCreatedBy() : JSONObject.NULL);
			jsonObject.put("updatedBy", this.getUpdatedBy()!=null ? this.getUpdatedBy() : JSONObject.NULL);
			// getLastUpdate is checked first because getLastUpdateString returns null for an unset
			// date, and putting null would drop the key.
			jsonObject.put("lastupdate", this.getLastUpdate()!=null ? this.getLastUpdateString() : JSONObject.NULL);
			jsonObject.put("idForm", JSONObject.NULL);
			jsonObject.put("idField", JSONObject.NULL);
			// Replaces the NULL put earlier under the same key, because put overwrites an existing
			// mapping; the output holds the form field's id when one is linked.
			jsonObject.put("idFormField", this.getIdFormField()!=null ? this.getIdFormField().getId() : JSONObject.NULL);

			return jsonObject;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only when a put throws JSONException; the caller then gets null instead of a
		// partly built object.
		return null;
	}
}
