package cd.eteyeloapp.vbgcollect;

import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.fragments.DashboardFragment;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginJobsTest extends AppTestBase {

    @Test
    public void firstLoginStoresUserConfigurationAndAreasThenOpensDashboard() throws Exception {
        MainActivity main = logIn();
        DatabaseManager db = DatabaseManager.getInstance();
        assertTrue(db.isUsersExist());
        assertTrue(db.countAll(Form.class) > 0);
        assertTrue(db.countAll(FormField.class) > 0);
        assertTrue(db.countAll(ValeurPredefinie.class) > 0);
        assertTrue(db.countAll(Area.class) > 0);
        assertTrue(shown(main) instanceof DashboardFragment);
        TextView login = main.findViewById(R.id.textviewLogin);
        assertEquals("Compte : agent1", login.getText().toString());
        assertEquals("1", SharedPreferenceHelper.get("IS_LOGGED_IN"));
    }
}
