/*
 * Holds one row of the AreaType table, keyed by a string id that Area rows reference through their
 * foreign idAreaType column. Equality and hashing rest only on areaTypeId.
 */
package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AreaType")
public class AreaType {

    @DatabaseField(columnName = "areaTypeId", id = true, canBeNull = false)
    private String areaTypeId;
    @DatabaseField(columnName = "details", canBeNull = true)
    private String details;

    public AreaType() {
    }

    public AreaType(String areaTypeId, String details) {
        this.areaTypeId = areaTypeId;
        this.details = details;
    }

    public void setAreaTypeId(String areaTypeId) {
        this.areaTypeId = areaTypeId;
    }

    public String getAreaTypeId() {
        return areaTypeId;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (areaTypeId != null ? areaTypeId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AreaType)) {
            return false;
        }
        AreaType other = (AreaType) object;
        // Follows the same null rule as Area, but set ids are compared with String.equals, so
        // "Urban" and "urban" are different types.
        return (this.areaTypeId != null || other.areaTypeId == null) && (this.areaTypeId == null || this.areaTypeId.equals(other.areaTypeId));
    }

}
