/*
 * Start of the app against the server stand-in (StubServer), not a test of the app: runs only when
 * asked, e.g.
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlogin=agent1 -Dpassword=agent123
 * It starts the stand-in on a free local port, points Constants.SERVER_ADDRESS_* at it, launches the
 * manifest's launcher activity with Robolectric, logs in when -Dlogin is given, then prints the
 * screen it reaches (its visible texts) and writes it to target/screen.png (-Dapplog=true also
 * prints the app's log).
 */
package stubserver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.helper.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("applog"))
            ShadowLog.stream = System.out;
        StubServer server = StubServer.start(0);
        try {
            String address = "127.0.0.1:" + server.getPort();
            Constants.SERVER_ADDRESS_APN = address;
            Constants.SERVER_ADDRESS_INTERNET = address;
            Constants.SERVER_ADDRESS_INTERNET_TEST = address;

            android.content.Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(launch);

            String login = System.getProperty("login");
            if (login != null) {
                ((EditText) activity.findViewById(R.id.edittextUsername)).setText(login);
                ((EditText) activity.findViewById(R.id.edittextPassword)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.buttonLogin).performClick();
            }

            // Volley answers on the main looper: run it until the next screen opens (then a little
            // longer for the calls still under way), a dialog other than the progress one shows,
            // or the time runs out.
            long end = System.currentTimeMillis() + (login != null ? 20000 : 1000);
            boolean started = false;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(activity).getNextStartedActivity();
                Dialog shown = ShadowDialog.getLatestDialog();
                if (next != null) {
                    activity = start(next);
                    if (!started)
                        end = System.currentTimeMillis() + 3000;
                    started = true;
                } else if (!started && shown != null && shown.isShowing() && !(shown instanceof ProgressDialog)) {
                    break;
                }
                Thread.sleep(50);
            }

            System.out.println("=== Ecran : " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("=== Boîte de dialogue");
                printTexts(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getLatestToast() != null)
                System.out.println("=== Dernier toast : " + ShadowToast.getTextOfLatestToast().replace("\n", " / "));
            if (login != null && DatabaseManager.getInstance().isUsersExist())
                System.out.println("=== Base locale : " + DatabaseManager.getInstance().countAll(Form.class) + " formulaires, "
                        + DatabaseManager.getInstance().countAll(Area.class) + " territoires");

            writePng(activity.getWindow().getDecorView(), "target/screen.png");
            if (dialog != null && dialog.isShowing())
                writePng(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getHint() != null)
                text = "[" + textView.getHint() + "]";
            if (!text.isEmpty())
                System.out.println("  " + text.replace("\n", " / "));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void writePng(View view, String file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            android.util.DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Image : " + file);
    }
}
