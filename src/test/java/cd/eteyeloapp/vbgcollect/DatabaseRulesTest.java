/*
 * Checks the DatabaseManager and DatabaseHelper rules that the screens depend on: the upgrade from
 * version 5, lookups by survivor code and state, generated keys, how fields are grouped into
 * pages, and transactions after failed writes. Each test gets a fresh database. JUnit runs
 * AppTestBase's @Before, which clears DatabaseManager's instance, before openDatabase(), which
 * then calls init.
 */
package cd.eteyeloapp.vbgcollect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cd.eteyeloapp.vbgcollect.database.DatabaseHelper;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.database.KeyGenerator;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** DatabaseHelper's upgrade and the DatabaseManager rules that the screens rest on. */
public class DatabaseRulesTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseManager db;

    @Before
    public void openDatabase() {
        DatabaseManager.init(app);
        db = DatabaseManager.getInstance();
    }

    // Steps 6, 15 and 16 from version 5: the eight choices of field 47, then fields 174, 218 and 219 in their groups.
    @Test
    public void upgradeFromVersion5AddsTheChoicesAndMovesTheReportFields() throws Exception {
        // A second helper writes rows straight into the file, so the upgrade finds groups 21 and
        // 41 and three fields in group 21.
        DatabaseHelper old = new DatabaseHelper(app);
        SQLiteDatabase file = old.getWritableDatabase();
        for (int id : new int[]{21, 41})
            file.execSQL("INSERT INTO GROUP_FIELD (ID) VALUES (?)", new Object[]{id});
        for (int id : new int[]{174, 218, 219})
            file.execSQL("INSERT INTO FORM_FIELD (ID, ID_GROUP_FIELD) VALUES (?, 21)", new Object[]{id});
        // With version 5 set and the helper closed, the next open sees the file as version 5, so
        // the reads below check what the upgrade steps produced.
        file.setVersion(5);
        old.close();

        for (int id = 508; id <= 515; id++)
            assertNotNull("choice " + id, db.getById(ValeurPredefinie.class, id));
        // Each line holds the field id, its group id and its code, and is compared whole. The
        // fields are expected to leave group 21 for groups 41, 49 and 50.
        String[] expected = {"174 41 6_D._4", "218 49 6__._1", "219 50 7__._1"};
        for (String line : expected) {
            FormField field = (FormField) db.getById(FormField.class, Integer.valueOf(line.split(" ")[0]));
            assertEquals(line, field.getId() + " " + field.getIdGroupField().getId() + " " + field.getCode());
        }
    }

    @Test
    public void lookupsKeepToTheSurvivorCodeAndTheState() throws Exception {
        for (String code : new String[]{"A", "B"}) {
            Victim victim = new Victim("v-" + code, code);
            db.createOrUpdate(victim);
            // Both records share form 2 and the same folder, and only B's is in state filled, so
            // each lookup below has one right answer.
            db.createOrUpdate(new FormVictim("fv-" + code, Utils.createFolder(202403), new Form(2), victim, null, code.equals("B") ? "filled" : "creation", null));
        }
        // Looked up by form, survivor code and folder, the record of B comes back, not the one of
        // A.
        assertEquals("fv-B", db.getFormVictim(2, "B", 202403, 0).getId());
        List<FormVictim> filled = db.getFormVictims("filled");
        assertEquals(1, filled.size());
        assertEquals("fv-B", filled.get(0).getId());
    }

    // A key is the prefix then its number: the next one follows the greatest number, whatever its length.
    @Test
    public void keysFollowTheGreatestNumberAfterThePrefix() throws Exception {
        // FV9 and FV10 order differently as text and as numbers, FVX99 has no number after the
        // prefix, and GV11 has another prefix. FV10 is expected as the last key because it has the
        // greatest number.
        for (String code : new String[]{"FV9", "FV10", "FVX99", "GV11"})
            db.createOrUpdate(new FormValues(code, "x"));
        assertEquals("FV10", db.getLastRow("FormValues", "FV"));
        // The next number, 11, is padded to three digits, and the static and instance forms of
        // GenerateCode agree.
        assertEquals("FV011", KeyGenerator.GenerateCode("FormValues", app, "FV", null, 3));
        assertEquals("FV011", KeyGenerator.getInstance().GenerateCode("FormValues", app, "FV", 3));
        // With FV100 given as the last key, the next number is 101, which already has three
        // digits.
        assertEquals("FV101", KeyGenerator.GenerateCode("FormValues", app, "FV", "FV100", 3));
    }

    // The form page has a page for each group: a group without order, or with another's order, keeps its own.
    @Test
    public void groupsWithoutOrderOrOfTheSameOrderKeepTheirPages() throws Exception {
        Form form = new Form(2);
        // The orders are 5, 5, 0 and null, and pages 1, 2, 3, 4 are expected. So null comes first,
        // then 0, then the two order-5 groups by id, and no group shares another's page.
        db.createList(Arrays.asList(new GroupField(4, "D", 5, form, true), new GroupField(3, "C", 5, form, true),
                new GroupField(2, "B", 0, form, true), new GroupField(1, "A", null, form, true)));
        List<Integer> pages = new ArrayList<>();
        for (Object group : db.getGroupedFormFields(2).keySet())
            pages.add(((GroupField) group).getId());
        assertEquals(Arrays.asList(1, 2, 3, 4), pages);
    }

    // A write that fails leaves no transaction open; the group's values are deleted.
    @Test
    public void failedWritesCloseTheirTransactionAndGroupValuesAreDeleted() throws Exception {
        try {
            // A folder and a form in one list are expected to make the write throw
            // ClassCastException.
            db.createList(Arrays.asList(Utils.createFolder(202403), new Form(2)));
            fail("a form is no folder");
        } catch (ClassCastException expected) {
        }
        // Auto-commit being on again means the failure left no transaction open.
        assertTrue(db.getConnectionSource().getReadWriteConnection(null).isAutoCommit());
        try {
            db.updateSaveFormValues("fv-1", Collections.singletonList(new FormValues("val-1", "x")));
            fail("a value without its field");
        } catch (NullPointerException expected) {
        }
        assertTrue(db.getConnectionSource().getReadWriteConnection(null).isAutoCommit());

        db.createOrUpdate(new GroupField(1, "A", 1, new Form(2), true));
        db.createOrUpdate(new FormField(41, "B5", "Date", "date", true, false, 1, new GroupField(1), true));
        FormVictim record = new FormVictim("fv-1", null, new Form(2), null, null, "edition", null);
        db.createOrUpdate(record);
        FormValues value = new FormValues("val-2", new FormField(41), null, "12-03-2024");
        value.setIdFormVictim(record);
        db.createOrUpdate(value);
        // The record's only value belongs to field 41 of group 1. A count of zero also shows that
        // the failed update above stored nothing.
        assertTrue(db.deleteFormValuesOfGroupField("1", "fv-1"));
        assertEquals(0, db.countAll(FormValues.class));
    }
}
