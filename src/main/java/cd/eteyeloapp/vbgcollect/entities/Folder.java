package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite row for a month folder. The id is the month written as yyyyMM, e.g. 202303.
 */
@DatabaseTable(tableName = "FOLDER")
public class Folder {

    @DatabaseField(canBeNull = false, id = true, columnName = "ID")
    private int folderId;

    @DatabaseField(canBeNull = true, columnName = "LABEL")
    private String label;

    /**
     * First and last day of the month, stored as year-month-day text so that the between query
     * of DatabaseManager.getFolderFromDate compares them in order.
     */
    @DatabaseField(canBeNull = true, columnName = "startDate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;

    @DatabaseField(canBeNull = true, columnName = "EndDate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    public Folder() {
    }

    public Folder(int folderId, String label, Date startDate, Date endDate) {
        this.folderId = folderId;
        this.label = label;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getLabel() {
        return label;
    }
}
