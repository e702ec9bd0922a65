/*
 * Hosts the app's main screen: it sets up the toolbar, a left navigation drawer and one content
 * frame, and swaps fragments into that frame. On creation it initializes the database manager and
 * shared preferences. It then shows the dashboard if AppSettings holds a connected user, and
 * otherwise clears the saved login keys and opens LoginActivity. Drawer clicks build a Bundle with
 * "goto" and "from" keys and call one of the two static pushFragment overloads, which record
 * PREVIOUS_STEP, replace the frame's fragment under the goto tag and set the action bar title from
 * that tag. Back presses read the static CURRENT_STEP to pick the screen one level up.
 */
package cd.eteyeloapp.vbgcollect.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.fragments.CreateVictimFragment;
import cd.eteyeloapp.vbgcollect.fragments.DashboardFragment;
import cd.eteyeloapp.vbgcollect.fragments.ExportDataFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormListFragment;
import cd.eteyeloapp.vbgcollect.fragments.FormPageFragment;
import cd.eteyeloapp.vbgcollect.fragments.ImportDataFragment;
import cd.eteyeloapp.vbgcollect.fragments.ReportListFragment;
import cd.eteyeloapp.vbgcollect.fragments.SearchSurvivorFragment;
import cd.eteyeloapp.vbgcollect.fragments.VictimListFragment;
import cd.eteyeloapp.vbgcollect.helper.FormType;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

/**
 * Classe qui représente l'Activité principale de l'application.
 * <p>
 * Cette activité a en charge la gestion du menu et des fragments.
 * Elle assure aussi la navigation entre chaque fragment.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it is shared by every instance and readable from other classes; this file only
     * reads it, as the "from" value in selectDrawerItem and as the switch key in onBackPressed.
     * Its values are the same tag strings used as "goto" values, such as "form" or "victims_list".
     */
    public static String CURRENT_STEP = "dashboard";
    /**
     * Written by both pushFragment overloads with the step being left; nothing in this file reads
     * it.
     */
    public static String PREVIOUS_STEP = "empty";

    // Propriétés
    Context context;
    String TAG = MainActivity.class.getSimpleName();
    String mTitle = "";
    String mDrawerTitle = "";
    ListView mDrawerList = null;
    DrawerLayout mDrawerLayout = null;
    Integer mDrawerItemSelectedPosition = -1;
    ActionBarDrawerToggle mDrawerToggle = null;

    // Déclaration des objets
    NavigationView mNavigationView = null;

    TextView tv_message, tvUser, tvLogin;

    int niveau = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait whatever the device rotation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the support action bar is what makes getSupportActionBar(),
        // used by pushFragment and selectDrawerItem, return a bar whose title can be set.
        setSupportActionBar(toolbar);

        // Both helpers are initialized before any fragment is added below and before disconnect(),
        // which depends on SharedPreferenceHelper.removeKeys.
        DatabaseManager.init(context);
        SharedPreferenceHelper.initialize(context);

        // Menu on the left side
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Aligns the toggle's drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Le Navigation Layout (menu contenant la liste des menus)
        this.mNavigationView = findViewById(R.id.nav_view);
        this.mNavigationView.setNavigationItemSelectedListener(this);

        // Header index 0 is the navigation view's first header, the one holding the structure and
        // login text views.
        View header = mNavigationView.getHeaderView(0);
        tvUser = header.findViewById(R.id.textviewStructure);
        tvLogin = header.findViewById(R.id.textviewLogin);
        // With no user in AppSettings the dashboard is not shown; disconnect wipes the saved
        // credentials and replaces this activity with LoginActivity.
        if (AppSettings.userConnected != null) {
            String nameUser = AppSettings.userConnected.getNomComplet();
            tvUser.setText("Nom de la structure\n"+nameUser);
            tvLogin.setText("Compte : "+AppSettings.userConnected.getLogin());
            // This first fragment is added directly rather than through pushFragment, so it gets
            // no tag, PREVIOUS_STEP keeps its value and the action bar title is not set from a
            // section here.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DashboardFragment()).commit();
        } else {
            disconnect();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Settings opens ParamActivity, help only consumes the click and about shows a dialog; any
        // other id goes to the superclass.
        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(context, ParamActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_help:
                return true;
            case R.id.action_about:
                new MaterialDialog.Builder(context)
                        .content(R.string.a_propos)
                        .positiveText(R.string.alert_dialog_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Needed because autoDismiss is false below; without this call the
                                // dialog would stay open after OK.
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)
                        .show();
                return true;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true tells the navigation view to show the clicked item as selected, including
        // the exit item, which pushes no fragment.
        selectDrawerItem(item);
        return true;
    }

    // ======================================
    // Navigation menu
    // ======================================

    /**
     * Fonction qui s'exécute lorsque l'on clique sur un élément du menu latéral.
     *
     * @param item représente l'item cliqué.
     */
    public void selectDrawerItem(MenuItem item) {
        // Left null only by the exit case, which tells the code after the switch to push nothing.
        Class fragmentClass;
        Bundle bundle = new Bundle();

        // Each case stores the target tag in "goto" and the current CURRENT_STEP in "from";
        // pushFragment(Context, Class, Bundle) later copies "from" into PREVIOUS_STEP.
        switch (item.getItemId()) {
            case R.id.nav_dashboard: {
                bundle.putString("goto", "dashboard");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = DashboardFragment.class;
            }
            break;

            case R.id.nav_new_victim: {
                bundle.putString("goto", "new_victim");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = CreateVictimFragment.class;
            }
            break;

            // A new report reuses FormListFragment with formType set to the report form type's
            // value and operation "new". Its "goto" is "victims_list", so pushFragment first sets
            // the victim-list title, and the lines below then replace it with the menu item's
            // title.
            case R.id.nav_new_report: {
                bundle.putString("goto", "victims_list");
                bundle.putString("from", CURRENT_STEP);
                bundle.putString("formType", FormType.RAPPORT.getValue());
                bundle.putString("operation", "new");
                fragmentClass = FormListFragment.class;
            }
            break;

            case R.id.nav_list_victims: {
                bundle.putString("goto", "victims_list");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = VictimListFragment.class;
            }
            break;

            case R.id.nav_all_reports: {
                bundle.putString("goto", "report_list");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = ReportListFragment.class;
            }
            break;

            case R.id.nav_search_victim: {
                bundle.putString("goto", "search_survivor");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = SearchSurvivorFragment.class;
            }
            break;

            case R.id.nav_sync_import: {
                bundle.putString("goto", "import");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = ImportDataFragment.class;
            }
            break;

            case R.id.nav_sync_export: {
                bundle.putString("goto", "export");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = ExportDataFragment.class;
            }
            break;

            // Exit shows a confirmation dialog instead of a screen; only the positive button calls
            // disconnect, and both buttons dismiss the dialog themselves because autoDismiss is
            // false.
            case R.id.nav_exit: {
                fragmentClass = null;

                new MaterialDialog.Builder(context)
                        .title(R.string.app_name)
                        .content(R.string.text_quit)
                        .negativeText(R.string.alert_dialog_cancel)
                        .positiveText(R.string.alert_dialog_disconnect)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                disconnect();
                            }
                        })
                        .autoDismiss(false)
                        .show();
            }
            break;

            // Default
            default: {
                // Any menu id not listed above falls back to the dashboard.
                bundle.putString("goto", "dashboard");
                bundle.putString("from", CURRENT_STEP);
                fragmentClass = DashboardFragment.class;
            }
        }

        if (fragmentClass != null) {
            pushFragment(context, fragmentClass, bundle);

            // Selectionne l'element dans la liste
            item.setChecked(true);

            // Definir le titre et ferme le menu. The toolbar takes the item's title too, since the
            // title that pushFragment gave it no longer follows the activity's.
            setTitle(item.getTitle());
            getSupportActionBar().setTitle(item.getTitle());
            // Looked up again instead of reusing mDrawerLayout; it resolves to the same
            // drawer_layout view.
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Fonction qui a en charge d'insérer chaque fragment dans le Contenant principal.
     *
     * @param context       contexte de l'activité appelante.
     * @param fragmentClass classe du fragment à pusher.
     * @param goto_value    renseigne sur le fragment suivant.
     * @param from          renseigne sur le fragment en cours.
     */
    public static void pushFragment(Context context, Class fragmentClass, String goto_value, String from) {
        // Set before the fragment is built, so PREVIOUS_STEP changes even if instantiation fails.
        PREVIOUS_STEP = from;
        // Variable declaration
        Fragment fragment = null;

        try {

            Bundle bundle = new Bundle();
            bundle.putString("goto", goto_value);
            bundle.putString("from", from);

            // newInstance calls the class's public no-argument constructor; any reflection error
            // is printed and the fragment stays null.
            fragment = (Fragment) fragmentClass.newInstance();
            fragment.setArguments(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Insertion du fragment voulu à la place reservee au fragment
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        // replace removes whatever fragment holds content_frame and tags the new one with
        // goto_value, so findFragmentByTag can find it later, as onBackPressed does with "form".
        // The transaction is not added to the back stack, so back navigation goes through
        // onBackPressed instead.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, goto_value).commit();

        // Titre de la fenetre principale (Activity)
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        // The title follows goto_value, the screen pushed here: CURRENT_STEP still names the one
        // it replaces until the new fragment is created.
        setActivityTitle(goto_value, actionBar);
    }

    /**
     * Fonction qui a en charge d'insérer un fragment avec ses données dans le Contenant principal.
     *
     * @param context       contexte de l'activité appelante.
     * @param fragmentClass classe du fragment à pusher.
     * @param bundle        donnée du fragment.
     */
    public static void pushFragment(Context context, Class fragmentClass, Bundle bundle) {
        // Variable declaration
        Fragment fragment = null;

        // Stays empty when bundle is null, so the fragment is tagged "" and setActivityTitle falls
        // to the app name.
        String goto_value = "";
        if(bundle != null){
            goto_value = bundle.getString("goto", "");
            String from_value = bundle.getString("from", "");
            // An empty or missing "from" is replaced by CURRENT_STEP. For example, a bundle with
            // only goto="form", pushed while CURRENT_STEP is "form_list", records PREVIOUS_STEP as
            // "form_list".
            if(from_value.equals(""))
                from_value = CURRENT_STEP;

            PREVIOUS_STEP = from_value;
        }

        try {
            fragment = (Fragment) fragmentClass.newInstance();
            // The same bundle object becomes the fragment's arguments, carrying "goto", "from" and
            // any extra keys such as formType or operation.
            fragment.setArguments(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Insertion du fragment voulu à la place reservée à cet effet
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, goto_value).commit();

        // Titre de la fenetre principale (Activity)
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        setActivityTitle(goto_value, actionBar);
    }

    // ======================================
    // Activity functions
    // ======================================

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Class fragmentClass;
            String goto_value;
            Bundle bundle = null;

            // Steps not listed below ("search_survivor", "report_list", "empty", or any other
            // value) fall to the default case, which returns to the dashboard.
            switch (MainActivity.CURRENT_STEP) {
                // From the dashboard the superclass back handling runs, and with no back stack
                // entries this ends the activity; nothing is pushed.
                case "dashboard":{
                    super.onBackPressed();
                    fragmentClass = null;
                    goto_value = "dashboard";
                }
                break;

                // Reads the current FormPageFragment by its "form" tag and reuses its bundle, so
                // the form list reopens with that fragment's data. goto_value is not passed on in
                // this branch; the tag and title come from the bundle's own "goto" key.
                case "form":{
                    fragmentClass = FormListFragment.class;
                    goto_value = "form_list";

                    FormPageFragment fragment = (FormPageFragment) getSupportFragmentManager().findFragmentByTag("form");
                    bundle =  fragment.getBundle();
                }
                break;

                // The parent of a form list is the victim list.
                case "form_list":{
                    fragmentClass = VictimListFragment.class;
                    goto_value = "victims_list";
                }
                break;

                case "new_victim":
                case "victims_list":
                case "import":
                case "export": {
                    fragmentClass = DashboardFragment.class;
                    goto_value = "dashboard";
                }
                break;

                default: {
                    fragmentClass = DashboardFragment.class;
                    goto_value = "dashboard";
                }break;
            }

            // Prints the chosen fragment class name to standard output, or a marker when leaving
            // from the dashboard.
            System.out.println((fragmentClass != null)? fragmentClass.getSimpleName() : "fragmentClass is null");

            // Aucun fragment à afficher lorsque l'on quitte depuis le tableau de bord
            if (fragmentClass != null) {
                // Only the form case sets bundle; every other case uses the overload that builds a
                // fresh bundle with CURRENT_STEP as "from".
                if(bundle != null)
                    pushFragment(context, fragmentClass, bundle);
                else
                    pushFragment(context, fragmentClass, goto_value, MainActivity.CURRENT_STEP);
            }

            // Also runs after the dashboard case; in this branch the drawer was already closed,
            // since the open case took the other branch.
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    // ======================================
    // Other functions
    // ======================================

    private static void setActivityTitle(String section, ActionBar actionBar) {
        // When no action bar is installed the title is left unchanged. Each section tag maps to
        // one string resource, and unknown tags, including "", show the app name.
        if (actionBar != null) {
            switch (section) {
                case "dashboard": {
                    actionBar.setTitle(R.string.title_dashboard_fragment);
                }
                break;

                case "search_survivor": {
                    actionBar.setTitle(R.string.title_search_victim_fragment);
                }
                break;

                case "new_victim": {
                    actionBar.setTitle(R.string.title_new_victim_fragment);
                }
                break;

                case "victims_list": {
                    actionBar.setTitle(R.string.title_list_victim_fragment);
                }
                break;

                case "form": {
                    actionBar.setTitle(R.string.title_form_fragment);
                }
                break;

                case "form_list": {
                    actionBar.setTitle(R.string.title_list_form_fragment);
                }
                break;

                case "report_list": {
                    actionBar.setTitle(R.string.title_list_report_fragment);
                }
                break;

                case "import": {
                    actionBar.setTitle(R.string.title_import_fragment);
                }
                break;

                case "export": {
                    actionBar.setTitle(R.string.title_export_fragment);
                }
                break;

                default:
                    actionBar.setTitle(R.string.app_name);
            }
        }
    }

    /**
     * Removes six stored session keys and clears the in-memory user, so onCreate will not find a
     * connected user next time. It then opens LoginActivity and finishes this activity so that
     * back does not return to it.
     */
    private void disconnect(){
        SharedPreferenceHelper.removeKeys("USERNAME","PASSWORD","IS_LOGGED_IN","USER_ID","REMEMBER_ME","TOKEN");
        AppSettings.userConnected = null;
        startActivity(new Intent(context, LoginActivity.class));
        finish();
    }

}
