/*
 * Holds one row of the Area table and also acts as a Gson model: each field uses the same name for
 * its column and its JSON key, so one object serves both mappings. ORMLite builds instances
 * through the empty constructor and then fills the fields, while the full constructor is for code
 * that assembles an area by hand. Identity rests only on areaId, which drives both hashCode and
 * equals.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Area")
public class Area {

    @Expose
    @SerializedName("areaId")
    @DatabaseField(columnName = "areaId", id = true, canBeNull = false)
    private Integer areaId;
    @Expose
    @SerializedName("details")
    @DatabaseField(columnName = "details", canBeNull = true)
    private String details;
    /**
     * Only the AreaType's id is stored in the idAreaType column; foreignAutoRefresh makes ORMLite
     * load the whole AreaType row each time an Area is queried.
     */
    @Expose
    @SerializedName("idAreaType")
    @DatabaseField(columnName = "idAreaType", canBeNull = true, foreign = true,foreignAutoRefresh = true)
    private AreaType idAreaType;
    /**
     * Unlike idAreaType, this is a bare Integer, so loading an area fetches nothing for it.
     */
    @Expose
    @SerializedName("idParent")
    @DatabaseField(columnName = "idParent", canBeNull = true)
    private Integer idParent;
    @Expose
    @SerializedName("name")
    @DatabaseField(columnName = "name", canBeNull = true)
    private String name;
    @Expose
    @SerializedName("code")
    @DatabaseField(columnName = "code", canBeNull = true)
    private String code;

    public Area() {
    }

    public Area(Integer areaId, String details, AreaType idAreaType, Integer idParent, String name, String code) {
        this.areaId = areaId;
        this.details = details;
        this.idAreaType = idAreaType;
        this.idParent = idParent;
        this.name = name;
        this.code = code;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public AreaType getIdAreaType() {
        return idAreaType;
    }

    public void setIdAreaType(AreaType idAreaType) {
        this.idAreaType = idAreaType;
    }

    public Integer getIdParent() {
        return idParent;
    }

    public void setIdParent(Integer idParent) {
        this.idParent = idParent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Starts from 0, so an area with no id hashes to 0, which agrees with equals treating two
        // null ids as equal.
        hash += (areaId != null ? areaId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Area)) {
            return false;
        }
        Area other = (Area) object;
        // Equal when both ids are null, or when both are set and equal; a null id never matches a
        // set one. Example: ids 5 and 5 give true, null and 5 give false, null and null give true.
        return (this.areaId != null || other.areaId == null) && (this.areaId == null || this.areaId.equals(other.areaId));
    }
}
