/*
 * Holds one FORM_VICTIM row for ORMLite, tying a Form, a Folder, a Victim and a Utilisateur to a
 * state string, a sync flag and two dates, and turns it into the JSON object built by toJSON. The
 * creating constructor stamps lastUpdate and starts sync at false. toJSON reads keys from the
 * linked entities, formats lastUpdate through getLastUpdateString and appends each FormValues
 * through that entry's own toJSON. equals and hashCode rest on id alone, while compareTo orders
 * first by serverId. formValues is not a column, so it must be filled with setFormValues before
 * toJSON can send any values.
 */
package cd.eteyeloapp.vbgcollect.entities;

import cd.eteyeloapp.vbgcollect.helper.Constants;

import com.blankj.utilcode.util.TimeUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "FORM_VICTIM")
public class FormVictim implements Cloneable, Comparable<FormVictim> {

    /**
     * String primary key supplied by the caller; with id = true rather than a generated id,
     * ORMLite does not create it. equals, hashCode and compareTo all depend on it.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = "ID")
    private String id;

    /**
     * A primitive int, so it reads 0 until set, even though the column allows null; compareTo
     * sorts on it first.
     */
    @DatabaseField(canBeNull = true, columnName = "SERVER_ID")
    private int serverId;

    @DatabaseField(columnName = "ID_FOLDER", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Folder folder;

    @DatabaseField(columnName = "ID_FORM", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Form form;

    @DatabaseField(columnName = "ID_VICTIM", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Victim victim;

    /**
     * Stored as text in dd-MM-yyyy form, so only the day survives a database round trip: a time of
     * 14:30 reads back as midnight, and getLastUpdateString then shows 00:00:00.000.
     */
    @DatabaseField(columnName = "LAST_UPDATE", canBeNull = true, dataType = DataType.DATE_STRING, format = "dd-MM-yyyy")
    private Date lastUpdate;

    /**
     * Same day-only text format as lastUpdate, so any time of day is dropped when stored.
     */
    @DatabaseField(columnName = "CREATION_DATE", canBeNull = true, dataType = DataType.DATE_STRING, format = "dd-MM-yyyy")
    private Date creationDate;

    @DatabaseField(columnName = "ETAT", canBeNull = true)
    private String etat;

    @DatabaseField(columnName = "SYNC", canBeNull = true)
    private Boolean sync;

    @DatabaseField(columnName = "ID_USER", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Utilisateur user;

    List<FormValues> formValues;

    public FormVictim() {
    }

    /**
     * Builds a new, unsent record: sync starts false, serverId stays 0, and lastUpdate comes from
     * Constants.getNowDate, with the current Date as fallback if that throws ParseException.
     */
    public FormVictim(String id, Folder folder, Form form, Victim victim, Utilisateur user, String etat, Date creationDate) {
        this.id = id;
        this.form = form;
        this.folder = folder;
        this.victim = victim;
        this.etat = etat;
        this.sync = false;
        this.user = user;
        this.creationDate = creationDate;
        try {
            this.lastUpdate = Constants.getNowDate();
        } catch (ParseException e) {
            e.printStackTrace();
            this.lastUpdate = new Date();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Victim getVictim() {
        return victim;
    }

    public void setVictim(Victim victim) {
        this.victim = victim;
    }

    public Utilisateur getUser() {
        return user;
    }

    public void setUser(Utilisateur user) {
        this.user = user;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public Boolean getSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public List<FormValues> getFormValues() {
        return formValues;
    }

    public void setFormValues(List<FormValues> formValues) {
        this.formValues = formValues;
    }

    @Override
    public int hashCode() {
        // Hashes only id, matching equals; a null id hashes to 0.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof FormVictim)) {
            return false;
        }
        FormVictim other = (FormVictim) object;
        // Fails when exactly one id is null, or when both are set and differ, so two instances
        // whose ids are both null are equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy, so folder, form, victim, user and the formValues list
        // are shared with the original.
        return super.clone();
    }

    @Override
    public String toString() {
        return "FormVictim[id=" + id + "]";
    }

    /**
     * Formats lastUpdate as a timestamp with milliseconds, for example a day-only stored value
     * ends in T00:00:00.000Z, and returns null when lastUpdate is unset.
     */
    public String getLastUpdateString() {
        String lastupdate;
        // The quoted 'T' and 'Z' are written as literal characters, not as a computed zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRENCH);
        if (lastUpdate != null)
            lastupdate = TimeUtils.date2String(this.lastUpdate, sdf);
        else
            lastupdate = null;
        return lastupdate;
    }


    /**
     * Builds the outbound payload and returns null, not a partial object, if any put throws
     * JSONException, so callers must check for null.
     */
    public JSONObject toJSON() {
        JSONObject formvictimJson = new JSONObject();

        try {

            // Linked entities are sent by key (victim code, folder id, form id); JSONObject.NULL
            // keeps the key present with a JSON null when a link is missing.
            formvictimJson.put("idVictim", this.getVictim() != null ? this.getVictim().getCode() : JSONObject.NULL);
            formvictimJson.put("idFolder", this.getFolder() != null ? this.getFolder().getFolderId() : JSONObject.NULL);
            formvictimJson.put("idForm", this.getForm() != null ? this.getForm().getId() : JSONObject.NULL);
            // These six date keys and idUser are sent as JSON null whatever the record holds.
            formvictimJson.put("dateIncident", JSONObject.NULL);
            formvictimJson.put("dateCasReporte", JSONObject.NULL);
            formvictimJson.put("dateSaisie", JSONObject.NULL);
            formvictimJson.put("dateValidationNational", JSONObject.NULL);
            formvictimJson.put("dateValidationTerritoire", JSONObject.NULL);
            formvictimJson.put("dateValidationProvince", JSONObject.NULL);
            formvictimJson.put("idUser", JSONObject.NULL);
            formvictimJson.put("lastupdate", this.getLastUpdate() != null ? this.getLastUpdateString() : JSONObject.NULL);

            // A null list and an empty list both yield formValues: null, never an empty array.
            if (formValues != null && !formValues.isEmpty()) {
                JSONArray formValuesJson = new JSONArray();

                for (FormValues v : formValues) {
                    formValuesJson.put(v.toJSON());
                }

                formvictimJson.put("formValues", formValuesJson);
            } else {
                formvictimJson.put("formValues", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return formvictimJson;
    }

    /**
     * Sorts ascending by serverId, then by id, so records not yet sent (serverId 0) stay apart.
     */
    @Override
    public int compareTo(FormVictim formVictime) {
        // The subtraction gives the sign: serverIds 3 and 7 return -4, so 3 sorts first. On equal
        // serverIds the ids are compared as strings, which requires this id to be non-null.
        return this.serverId != formVictime.getServerId() ? this.serverId - formVictime.getServerId() : this.id.compareTo(formVictime.getId());
    }
}
