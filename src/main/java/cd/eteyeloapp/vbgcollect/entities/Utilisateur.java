package cd.eteyeloapp.vbgcollect.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite row for an account of the device. The id is the one the server gives at login.
 */
@DatabaseTable(tableName = "UTILISATEUR")
public class Utilisateur {

    @DatabaseField(canBeNull = false, id = true, columnName = "ID")
    private String id;

    @DatabaseField(canBeNull = true, columnName = "LOGIN")
    private String login;

    @DatabaseField(canBeNull = true, columnName = "PASSWORD")
    private String password;

    @DatabaseField(canBeNull = true, columnName = "NOM_COMPLET")
    private String nomComplet;

    /**
     * "0" or null asks for a new password at login, "1" once it has been changed.
     */
    @DatabaseField(canBeNull = true, columnName = "CHANGE_PWD")
    private String changePwd;

    public Utilisateur() {
    }

    public Utilisateur(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNomComplet() {
        return nomComplet;
    }

    public void setNomComplet(String nomComplet) {
        this.nomComplet = nomComplet;
    }

    public String getChangePwd() {
        return changePwd;
    }

    public void setChangePwd(String changePwd) {
        this.changePwd = changePwd;
    }
}
