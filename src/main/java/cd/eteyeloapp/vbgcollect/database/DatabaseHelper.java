/*
 * Keeps the app's local SQLite database "vbg.db" through OrmLite: it creates the entity tables on
 * a fresh install, migrates older databases step by step, hands out cached DAOs and can seed the
 * database from a copy bundled in the app's assets. The platform calls onCreate when no database
 * exists yet and onUpgrade when the stored version is below DATABASE_VERSION; onUpgrade runs every
 * step whose threshold is above the old version, in ascending order. The static helpers
 * copyDatabase, checkDataBase and isTableExists work on the fixed file at DB_PATH + DATABASE_NAME,
 * not through an open helper. When the asset copy is installed first, the helper opens that file
 * and migrates it from the version it carries.
 */
package cd.eteyeloapp.vbgcollect.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.AreaType;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.entities.Victim;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * The DAO fields below are filled lazily by their getters and shared by every caller of one helper
 * instance.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this number makes the platform call onUpgrade with the stored version as oldVersion.
     * Each new migration needs an "oldVersion < N" block, where N is the version that introduces
     * it.
     */
    private static final int DATABASE_VERSION = 18;
    public static final String DATABASE_NAME = "vbg.db";
    /**
     * Absolute paths to the app's private data area, built by concatenation. DB_PATH must end with
     * a slash so that DB_PATH + DATABASE_NAME forms a valid file path.
     */
    public static final String DB_PATH = "/data/data/cd.eteyeloapp.vbgcollect/databases/";
    public static final String FILE_PATH = "/data/data/cd.eteyeloapp.vbgcollect/files/";

    public static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Each DAO is null until its getter first succeeds. It stays null after a failed getDao, so
     * the next call tries again.
     */
    private Dao<Form, String> formDao                           =   null;
    private Dao<FormField, String> formFieldDao                 =   null;
    private Dao<FormValues, String> formValuesDao               =   null;
    private Dao<GroupField, String> groupFieldDao               =   null;
    private Dao<Utilisateur, String> userDao                       =   null;
    private Dao<ValeurPredefinie, String> valeurPredefinieDao   =   null;
    /**
     * Passes a null cursor factory, so the platform's default cursors are used.
     */
    public DatabaseHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * Creates the eleven entity tables, which start out empty. Any SQLException is logged and
     * rethrown as a RuntimeException, so a failed table creation aborts database creation instead
     * of leaving a partly built schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Folder.class);
            TableUtils.createTable(connectionSource, Form.class);
            TableUtils.createTable(connectionSource, FormField.class);
            TableUtils.createTable(connectionSource, FormValues.class);
            TableUtils.createTable(connectionSource, FormVictim.class);
            TableUtils.createTable(connectionSource, GroupField.class);
            TableUtils.createTable(connectionSource, Utilisateur.class);
            TableUtils.createTable(connectionSource, ValeurPredefinie.class);
            TableUtils.createTable(connectionSource, Victim.class);
            TableUtils.createTable(connectionSource, AreaType.class);
            TableUtils.createTable(connectionSource, Area.class);
        }catch(SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "onCreate-Impossible de creer la base de donnees",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies cumulative migrations keyed on oldVersion. For example, oldVersion 9 runs the blocks
     * for 10, 11, 14, 15, 16 and 17 in that order, and each later block can overwrite values an
     * earlier one set. No block is keyed to 12, 13 or 18, so an upgrade from 17 changes nothing.
     * Every block has its own try, so an SQLException stops only the remaining statements of that
     * block, and the later blocks still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The DAOs are fetched once, before any migration. A failed fetch is only printed, and the
        // variable stays null.
        Dao daoVP = null;
        try {
            daoVP = getDao(ValeurPredefinie.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Dao daoFF = null;
        try {
            daoFF = getDao(FormField.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Dao formVictimDao = null;
        try {
            formVictimDao = getDao(FormVictim.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Dao gFieldDao = null;
        try {
            gFieldDao = getDao(GroupField.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Adds the IGNORE_FORM_FIELD and GOTO_FORM_FIELD columns that later blocks write to. If
        // the first ALTER fails, for example because the column already exists, the FORM_FIELD
        // DETAIL column is not added either.
        if (oldVersion < 3) {
            try {
                String sql = "ALTER TABLE `VALEUR_PREDEFINIE` ADD COLUMN IGNORE_FORM_FIELD TEXT;";
                daoVP.executeRaw(sql);
                sql = "ALTER TABLE `VALEUR_PREDEFINIE` ADD COLUMN GOTO_FORM_FIELD INT;";
                daoVP.executeRaw(sql);
                sql = "ALTER TABLE `FORM_FIELD` ADD COLUMN DETAIL TEXT;";
                daoFF.executeRaw(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Adds REQUIRED_FORM_FIELD, then fills it for specific VALEUR_PREDEFINIE rows. The column
        // holds text, either a single number such as '12' or a comma-separated list such as
        // '9,10,11'. The ALTER has to come first, because the UPDATEs would fail on a missing
        // column.
        if (oldVersion < 4) {
            try {
                String sql = "ALTER TABLE `VALEUR_PREDEFINIE` ADD COLUMN REQUIRED_FORM_FIELD TEXT;";
                daoVP.executeRaw(sql);

                // Row 3 gets both columns at once: the text '12' in REQUIRED_FORM_FIELD and the
                // integer 12 in GOTO_FORM_FIELD, which was added as INT in the block above.
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '12', GOTO_FORM_FIELD = 12 WHERE ID = 3;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '9,10,11'  WHERE ID = 4;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '13' WHERE ID = 16;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '14' WHERE ID = 17;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '25' WHERE ID = 63;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '41' WHERE ID = 83;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '55' WHERE ID = 133;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '64' WHERE ID = 151;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '66' WHERE ID = 163;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '74' WHERE ID = 201;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '75' WHERE ID = 200;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '77' WHERE ID = 222;";
                daoVP.executeRaw(sql);

                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '107' WHERE ID =294;";
                daoVP.executeRaw(sql);

                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '106' WHERE ID =250;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '109' WHERE ID =302;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '111' WHERE ID =312;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '118' WHERE ID =345;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '120' WHERE ID =352;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '124' WHERE ID =361;";
                daoVP.executeRaw(sql);

                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '93' WHERE ID = 271;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '97' WHERE ID = 284;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '138' WHERE ID = 373;";
                daoVP.executeRaw(sql);
                sql = "UPDATE `VALEUR_PREDEFINIE` SET REQUIRED_FORM_FIELD = '142' WHERE ID = 385;";
                daoVP.executeRaw(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Adds CREATION_DATE, then backfills it on every existing FormVictim from its last-update
        // value. The ALTER must run before the loop so that the column exists when each row is
        // written back through DatabaseManager.
        if (oldVersion < 5) {
            try {
                String sql = "ALTER TABLE `FORM_VICTIM` ADD COLUMN CREATION_DATE TEXT;";
                formVictimDao.executeRaw(sql);
                List<FormVictim> all = DatabaseManager.getInstance().getAll(FormVictim.class);
                for (FormVictim fv : all) {
                    fv.setCreationDate(fv.getLastUpdate());
                    // Only the write matters here; the changed-line count is read and discarded.
                    DatabaseManager.getInstance().createOrUpdate(fv).getNumLinesChanged();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Disables some fields and predefined values by setting ETAT = 0, marks others as
        // mandatory with OBLIGATOIRE = 1, renames one value and inserts new predefined values for
        // field 47.
        if (oldVersion < 6) {
            try {
                String sql = "update `form_field` set ETAT = 0 where id in (82,83,84,85,86,87) ";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set OBLIGATOIRE = 1 where id in (105,106,107,108,109, 110, 112,113,114,115,116,117,118,119,121,122,123,125) ";
                daoFF.executeRaw(sql);
                sql = "update `valeur_predefinie` set ETAT = 0 where id in (288,289,290,291,292,293);";
                daoVP.executeRaw(sql);
                sql = "update `valeur_predefinie` set INTITULE = 'Prise en charge médicale' where id = 227;";
                daoVP.executeRaw(sql);
                // The eight rows go in as one multi-row INSERT with explicit IDs 508 to 515. If
                // any one of these IDs already exists, the statement fails, and because it is the
                // last statement, nothing after it in this block is lost. The two rows with
                // EDITABLE = 1 are 513 and 515.
                sql = "insert into `valeur_predefinie` (ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD) VALUES " +
                        "(508,'Métier dans l’agriculture',47,1,0,'','')," +
                        "(509,'Artisanat',47,1,0,'','')," +
                        "(510,'Sans emploi',47,1,0,'','')," +
                        "(511,'Métier dans le commerce',47,1,0,'','')," +
                        "(512,'Fonction publique',47,1,0,'','')," +
                        "(513,'Autre emploi salarié',47,1,1,'',''),"+
                        "(514,'Etudiant(e)/Elève',47,1,0,'','')," +
                        "(515,'Autre métier',47,1,1,'','');";
                daoVP.executeRaw(sql);

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Adds ORDRE_AFFICHAGE to VALEUR_PREDEFINIE, which blocks 10 and later fill in their
        // inserts. It also disables one field and switches two fields to the 'text' format.
        if (oldVersion < 7) {
            try {
                String sql = "ALTER TABLE `VALEUR_PREDEFINIE` ADD COLUMN ORDRE_AFFICHAGE TEXT;";
                daoVP.executeRaw(sql);
                sql = "update `form_field` set ETAT = 0 where id =178";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set format= 'text' where id =163";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set format= 'text' where id =164";
                daoFF.executeRaw(sql);
                // Inserts two fields into group 42 without an explicit ID, with display orders 1
                // and 2.
                sql = "INSERT INTO FORM_FIELD (Code,ID_GROUP_FIELD,ETAT,INTITULE,FORMAT,OBLIGATOIRE,VALEUR_PREDEFINIE,ORDRE_AFFICHAGE) " +
                        "   VALUES ('7__._1',42,1,'Mois','text',1,0,1),('7__._2',42,1,'Année','text',1,0,2)";
                daoFF.executeRaw(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        if (oldVersion < 8) {
            try {
                String sql = "update `form_field` set format= 'text' where id =120";
                daoFF.executeRaw(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Sets the mutually exclusive REQUIRED and IGNORE lists for row pairs 250/294 and 311/312,
        // and renumbers codes and display orders in the 3_C section. Blocks 15 and 16 later
        // rewrite the 250/294 lists: from oldVersion 8, row 250's IGNORE_FORM_FIELD goes from
        // '106,108,109' here to '106,109' in block 15.
        if (oldVersion < 9) {
            try {
                String sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '107' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '106,108,109' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '106,108,109' where ID = 294";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '107' where ID = 294";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '111,220,221,222,112,113' where ID = 311";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '111,220,221,222,112,113' where ID = 312";
                daoVP.executeRaw(sql);
                sql = "update `form_field` set format= 'listmultiple' where id =125";
                daoFF.executeRaw(sql);

                sql = "update `form_field` set code = '3_C._3' where id =220";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._4' where id =221";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._5' where id =222";
                daoFF.executeRaw(sql);

                // Ids 112 to 124 get codes 3_C._6 to 3_C._18 and display orders 6 to 18, in step
                // with each other. Ids 220 to 222 took codes 3_C._3 to 3_C._5 just above.
                sql = "update `form_field` set code = '3_C._6' , ordre_affichage = 6 where id =112";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._7' , ordre_affichage = 7 where id =113";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._8' , ordre_affichage = 8 where id =114";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._9' , ordre_affichage = 9 where id =115";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._10', ordre_affichage = 10 where id =116";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._11', ordre_affichage = 11 where id =117";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._12', ordre_affichage = 12 where id =118";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._13', ordre_affichage = 13 where id =119";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._14', ordre_affichage = 14 where id =120";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._15', ordre_affichage = 15 where id =121";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._16', ordre_affichage = 16 where id =122";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._17', ordre_affichage = 17 where id =123";
                daoFF.executeRaw(sql);
                sql = "update `form_field` set code = '3_C._18', ordre_affichage = 18 where id =124";
                daoFF.executeRaw(sql);

                sql = "update `form_field` set format= 'entier' where id =138";
                daoFF.executeRaw(sql);

                sql = "update `form_field` set format= 'list' where id =140";
                daoFF.executeRaw(sql);

                sql = "update `form_field` set format= 'listmultiple' where id =152";
                daoFF.executeRaw(sql);

                // Adds two fields to group 30, and the UPDATEs below switch group 30 on and group
                // 31 off.
                sql = "INSERT INTO `FORM_FIELD` (Code,ID_GROUP_FIELD,ETAT,INTITULE,FORMAT,OBLIGATOIRE,VALEUR_PREDEFINIE,ORDRE_AFFICHAGE) VALUES" +
                        " ('5_A._8',30,1,'Code structure référant','text',1,0,1),('5_A._9',30,1,'Par quel type de structure la survivante a-t-elle été référée ?','listmultiple',1,1,2)";
                daoFF.executeRaw(sql);

                sql = "update `group_field` set etat = 1 where id = 30";
                gFieldDao.executeRaw(sql);
                sql = "update `group_field` set etat = 0 where id = 31";
                gFieldDao.executeRaw(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Each predefined value for field 226 is inserted only when getById returns null for its
        // ID. A row that already exists is left untouched, and the insert does not fail on a
        // duplicate key, so a failure cannot skip the rows after it. Display orders run from 1 to
        // 5.
        if (oldVersion < 10) {
            try {
                ValeurPredefinie vp = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, 522);
                if (vp == null) {
                    String sql = "INSERT INTO VALEUR_PREDEFINIE(ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD,ORDRE_AFFICHAGE) " +
                            "VALUES (522,'Réseau communautaire',226,1,0,'','',1)";
                    daoVP.executeRaw(sql);
                }
                vp = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, 523);
                if (vp == null) {
                    String sql = "INSERT INTO VALEUR_PREDEFINIE(ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD,ORDRE_AFFICHAGE) " +
                            "VALUES (523,'Organisation/programme',226,1,0,'','',2)";
                    daoVP.executeRaw(sql);
                }
                vp = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, 524);
                if (vp == null) {
                    String sql = "INSERT INTO VALEUR_PREDEFINIE(ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD,ORDRE_AFFICHAGE) " +
                            "VALUES (524,'Agent psychosocial',226,1,0,'','',3)";
                    daoVP.executeRaw(sql);
                }
                vp = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, 525);
                if (vp == null) {
                    String sql = "INSERT INTO VALEUR_PREDEFINIE(ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD,ORDRE_AFFICHAGE) " +
                            "VALUES (525,'Autre',226,1,1,'','',4)";
                    daoVP.executeRaw(sql);
                }
                vp = (ValeurPredefinie) DatabaseManager.getInstance().getById(ValeurPredefinie.class, 526);
                if (vp == null) {
                    String sql = "INSERT INTO VALEUR_PREDEFINIE(ID,INTITULE,ID_FORM_FIELD,ETAT,EDITABLE,IGNORE_FORM_FIELD,REQUIRED_FORM_FIELD,ORDRE_AFFICHAGE) " +
                            "VALUES (526,'Pas de référence',226,1,0,'','',5)";
                    daoVP.executeRaw(sql);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // Creates the AreaType and Area tables, which databases older than version 11 lack.
        // onCreate builds them for new installs.
        if (oldVersion < 11) {
            try {
                String sql = "update `form_field` set format= 'selection' where id =60";
                daoFF.executeRaw(sql);
                TableUtils.createTable(connectionSource, AreaType.class);
                // This table is created after AreaType, the same order onCreate uses.
                TableUtils.createTable(connectionSource, Area.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Rewrites the IGNORE and REQUIRED lists for rows 410 to 414 and 384/385. Block 15 later
        // narrows the 384/385 lists from '142,143,144,145' to '142,143'.
        if (oldVersion < 14) {
            try {
                String sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '149' where ID = 410";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '149' where ID in (411,412,413,414)";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '142,143,144,145' where ID = 384";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '142,143,144,145' where ID = 385";
                daoVP.executeRaw(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Sets the final 250/294 and 384/385 lists, then creates groups 49 and 50 with explicit
        // IDs and moves fields 174 and 219 into them. The plain INSERTs fail if group 49 already
        // exists, which skips the rest of this block. The FORM_FIELD moves are repeated in block
        // 16.
        if (oldVersion < 15)
        {
            try {
                String sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '107' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '106,109' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '106,109' where ID = 294";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '107' where ID = 294";
                daoVP.executeRaw(sql);
                sql = "update VALEUR_PREDEFINIE set IGNORE_FORM_FIELD = '142,143' where ID= 384;";
                daoVP.executeRaw(sql);
                sql = "update VALEUR_PREDEFINIE set REQUIRED_FORM_FIELD = '142,143' where ID = 385;";
                daoVP.executeRaw(sql);

                sql = "INSERT INTO GROUP_FIELD (ID,INTITULE,ETAT,ORDRE_AFFICHAGE,ID_FORM) VALUES(49 , 'RESEAUX RENFORCES',1,2,6);";
                gFieldDao.executeRaw(sql);
                sql = "INSERT INTO GROUP_FIELD (ID,INTITULE,ETAT,ORDRE_AFFICHAGE,ID_FORM) VALUES(50 , 'SEANCES DE SENSIBILISATION REALISEES',1,2,7);";
                gFieldDao.executeRaw(sql);

                sql = "UPDATE FORM_FIELD  SET Code = '6__._1' ,ID_GROUP_FIELD = 49, ORDRE_AFFICHAGE = 1 WHERE ID = 174;";
                daoFF.executeRaw(sql);
                sql = "UPDATE FORM_FIELD  SET Code = '7__._1' ,ID_GROUP_FIELD = 50, ORDRE_AFFICHAGE = 1 WHERE ID = 219;";
                daoFF.executeRaw(sql);

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Repeats block 15's list values so that databases starting at version 15 get them too,
        // and widens rows 311/312 to cover fields 111 to 124.
        if (oldVersion < 16)
        {
            try {
                String sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '107' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '106,109' where ID = 250";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set REQUIRED_FORM_FIELD = '106,109' where ID = 294";
                daoVP.executeRaw(sql);
                sql = "update `VALEUR_PREDEFINIE` set IGNORE_FORM_FIELD = '107' where ID = 294";
                daoVP.executeRaw(sql);

                sql = "update VALEUR_PREDEFINIE set IGNORE_FORM_FIELD = '142,143' where ID= 384;";
                daoVP.executeRaw(sql);
                sql = "update VALEUR_PREDEFINIE set REQUIRED_FORM_FIELD = '142,143' where ID = 385;";
                daoVP.executeRaw(sql);
                sql = "update VALEUR_PREDEFINIE set REQUIRED_FORM_FIELD = '114' , IGNORE_FORM_FIELD = '111,220,221,222,112,113,115,116,117,118,119,120,121,122,123,124' where ID = 311;";
                daoVP.executeRaw(sql);
                sql = "update VALEUR_PREDEFINIE set REQUIRED_FORM_FIELD = '111,220,221,222,112,113,114,115,116,117,118,119,120,121,122,123,124' where ID = 312;";
                daoVP.executeRaw(sql);

                // When both step 15 and step 16 run, these inserts repeat IDs 49 and 50. OR IGNORE
                // keeps the groups step 15 inserted, so the FORM_FIELD updates that follow still
                // run.
                sql = "INSERT OR IGNORE INTO GROUP_FIELD (ID,INTITULE,ETAT,ORDRE_AFFICHAGE,ID_FORM) VALUES(49 , 'RESEAUX RENFORCES',1,2,6);";
                gFieldDao.executeRaw(sql);
                sql = "INSERT OR IGNORE INTO GROUP_FIELD (ID,INTITULE,ETAT,ORDRE_AFFICHAGE,ID_FORM) VALUES(50 , 'SEANCES DE SENSIBILISATION REALISEES',1,2,7);";
                gFieldDao.executeRaw(sql);

                // This undoes block 15's move of field 174, returning it to group 41 with code
                // 6_D._4, and puts field 218 into group 49. When blocks 15 and 16 both run, 174
                // ends in group 41, 218 in group 49 and 219 in group 50.
                sql = "UPDATE FORM_FIELD  SET Code = '6_D._4' ,ID_GROUP_FIELD = 41, ORDRE_AFFICHAGE = 1 WHERE ID = 174;";
                daoFF.executeRaw(sql);
                sql = "UPDATE FORM_FIELD  SET Code = '6__._1' ,ID_GROUP_FIELD = 49, ORDRE_AFFICHAGE = 1 WHERE ID = 218;";
                daoFF.executeRaw(sql);
                sql = "UPDATE FORM_FIELD  SET Code = '7__._1' ,ID_GROUP_FIELD = 50, ORDRE_AFFICHAGE = 1 WHERE ID = 219;";
                daoFF.executeRaw(sql);

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Reorders a section of fields through display orders 1 to 9 and rewords the label of
        // field 205. The orders are assigned in the sequence 203, 206, 204, 207, 205, 208, 21, 22,
        // 23.
        if (oldVersion < 17)
        {
            try {
                String sql = "update form_field set ordre_affichage = 1 where id = 203;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 2 where id = 206;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 3 where id = 204;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 4 where id = 207;";
                daoFF.executeRaw(sql);
                sql = "update form_field set intitule = 'La survivante a-t-elle subi les examens de laboratoire : Test des IST ?'," +
                        " ordre_affichage = 5 where id = 205;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 6 where id = 208;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 7 where id = 21;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 8 where id = 22;";
                daoFF.executeRaw(sql);
                sql = "update form_field set ordre_affichage = 9 where id = 23;";
                daoFF.executeRaw(sql);

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

    }
    
    /**
     * Each DAO getter uses the same pattern. On the first call it asks OrmLite for the DAO and
     * caches it in the field. If getDao throws, the error is printed and null is returned, so
     * callers must be ready for a null DAO.
     */
    public Dao<Form, String> getFormDao() {
        if (null == formDao) {
            try {
                formDao = getDao(Form.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return formDao;
    }

    public Dao<FormField, String> getFormFieldDao() {
        if (null == formFieldDao) {
            try {
                formFieldDao = getDao(FormField.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return formFieldDao;
    }

    public Dao<FormValues, String> getFormValuesDao() {
        if (null == formValuesDao) {
            try {
                formValuesDao = getDao(FormValues.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return formValuesDao;
    }

    public Dao<GroupField, String> getGroupFieldDao() {
        if (null == groupFieldDao) {
            try {
                groupFieldDao = getDao(GroupField.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return groupFieldDao;
    }

    public Dao<Utilisateur, String> getUtilisateursDao() {
        if (null == userDao) {
            try {
                userDao = getDao(Utilisateur.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userDao;
    }

    public Dao<ValeurPredefinie, String> getValeurPredefinieDao() {
        if (null == valeurPredefinieDao) {
            try {
                valeurPredefinieDao = getDao(ValeurPredefinie.class);
            } catch ( SQLException e) {
                e.printStackTrace();
            }
        }
        return valeurPredefinieDao;
    }

    /**
     * methode de copie de la base de donnees
     */
    public static void copyDatabase(Context context) {
        // Copies only when checkDataBase cannot open the file. An existing database is therefore
        // never overwritten, and its migrations are left to onUpgrade.
        if (!checkDataBase()) {
            //create the database file directory
            try {
                File dbDir = new File(DB_PATH);
                // mkdirs also returns false when the directory already exists, so "NOT CREATED"
                // does not by itself mean that the copy will fail.
                if (dbDir.mkdirs()) {
                    Log.d(TAG, "MKDIRS " + DB_PATH + " - OK CREATED");
                } else {
                    Log.d(TAG, "MKDIRS " + DB_PATH + " - NOT CREATED");
                }
            } catch (Exception ex) {
                Log.w(TAG, "error : " + ex.getMessage());
                Log.d(TAG, "MKDIRS " + DB_PATH + " - FAILED");
            }
            // Path to the copy file
            String copyFile = DB_PATH + DATABASE_NAME;
            //creating the output file
            // FileOutputStream truncates any file already at this path before writing. Both
            // streams are closed however the copy ends.
            try (InputStream dbFileInput = context.getAssets().open(DATABASE_NAME);
                 OutputStream dbFileOutput = new FileOutputStream(copyFile)) {
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream. The loop stops on any value of 0 or below and
                // writes only the bytes that were actually read. For example, a 2500-byte asset is
                // written as 1024 + 1024 + 452 bytes.
                while ((length = dbFileInput.read(buffer)) > 0) {
                    dbFileOutput.write(buffer, 0, length);
                }
                // Any failure, whether opening the asset, creating the output or writing, is only
                // logged, so callers get no signal. A partly written file may remain at the target
                // path.
                dbFileOutput.flush();
                Log.d("COPY database : success", TAG);
            } catch (Exception ex) {
                Log.w("COPY - ERROR", "Message : " + ex.getMessage() + "\nCause : " + ex.getCause() + "\n");
                Log.d("COPY database : failed", TAG);
            }
        }
    }

    /**
     * verifie si la base de donnees existe
     *
     * @return boolean
     */
    public static boolean checkDataBase() {
        // A successful read-only open counts as existence. Any exception, such as a missing or
        // unreadable file, makes the result false. The handle is closed right away so that it does
        // not keep the file open.
        boolean isOpen = false;
        try {
            String dbName = DB_PATH + DATABASE_NAME;
            SQLiteDatabase checkdb = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY);
            if (checkdb != null) {
                checkdb.close();
                Log.d("open database : Success", TAG);
                isOpen = true;
            }
        } catch (Exception ex) {
            Log.d("open database: failed", TAG);
        }
        return isOpen;
    }

    /**
     * Opens the database file read-only and checks sqlite_master for a table with the given name.
     * The try-with-resources statement closes the cursor and then the database. Unlike
     * checkDataBase, it does not catch a failure to open the file, so that exception reaches the
     * caller.
     */
    public static boolean isTableExists(String table) {
        String dbName = DB_PATH + DATABASE_NAME;
        // The name is passed as a bound parameter rather than spliced into the SQL. String.valueOf
        // turns a null name into the text "null".
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        try(SQLiteDatabase checkdb = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY);
            Cursor curCsr = checkdb.rawQuery(query, new String[]{String.valueOf(table)});)
        {
            // Any matching row means the table exists. DISTINCT keeps at most one row per name.
            if(curCsr!=null && curCsr.getCount()>0)
            {
                return true;
            }
            return false;
        }
    }
}
