/*
 * Maps a VICTIM row for ORMLite and, through @SerializedName, the JSON shape Gson uses, with keys
 * such as victimId and gender that differ from the field names. createdDate and sync are
 * transient, so Gson skips them by default while ORMLite still stores them. idArea has no
 * @DatabaseField, so it exists only in JSON and in memory. Victim keeps Object's equals and
 * hashCode, so two instances with the same code are not equal.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "VICTIM")
public class Victim {

    @DatabaseField(canBeNull = false, id = true, columnName = "CODE")
    @SerializedName("victimId")
    private String code = null;
    @DatabaseField(canBeNull = true, columnName = "SEX")
    @SerializedName("gender")
    private String sex = null;
    @DatabaseField(canBeNull = true, columnName = "FULLNAME")
    @SerializedName("fullName")
    private String fullName = null;
    /**
     * Stored as text with full time and milliseconds, while createdDate keeps only the day in
     * dd-MM-yyyy form.
     */
    @DatabaseField(canBeNull = true, columnName = "BIRTHDATE", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @SerializedName("birthdate")
    private Date birthdate = null;
    @DatabaseField(canBeNull = true, columnName = "CREATED_DATE", dataType = DataType.DATE_STRING, format = "dd-MM-yyyy")
    private transient Date createdDate = null;
    @DatabaseField(canBeNull = true, columnName = "SYNC")
    private transient Boolean sync = null;
    @DatabaseField(columnName = "ID_USER", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private Utilisateur user;
    @SerializedName("idArea")
    private String idArea = null;

    public Victim() {
    }

    public Victim(String code) {
        this.code = code;
    }

    /**
     * Sex becomes the literal string undefined when only code and name are known; birthdate stays
     * null.
     */
    public Victim(String code, String fullName) {
        this.code = code;
        this.sex = "undefined";
        this.fullName = fullName;
    }

    public Victim(String code, String sex, String fullName, Date birthdate) {
        this.code = code;
        this.sex = sex;
        this.fullName = fullName;
        this.birthdate = birthdate;
    }

    /**
     * Get code
     *
     * @return code
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Get sex
     *
     * @return sex
     */
    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Get fullName
     *
     * @return fullName
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Get birthdate
     *
     * @return birthdate
     */
    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Boolean getSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public String getIdArea() {
        return idArea;
    }

    public void setIdArea(String idArea) {
        this.idArea = idArea;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Utilisateur getUser() {
        return user;
    }

    public void setUser(Utilisateur user) {
        this.user = user;
    }

}
