package app.channels.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import app.parser.AppSettings;
import app.parser.ConfigStore;

/**
 * Runs the app under Robolectric against the stand-in panel server of stubs/, which each test
 * class starts and stops. Every test starts from the app's shared settings as a fresh start has
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        serve("stubs/panel_data.json");
    }

    /** (Re)starts the stand-in server on the given data file. */
    static void serve(String dataFile) throws Exception {
        stopServer();
        server = new ProcessBuilder("python3", "stubs/panel_server.py", dataFile).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 18082)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in panel server did not start");
    }

    interface DataChange {
        void apply(JSONObject data) throws Exception;
    }

    /** (Re)starts the stand-in server on its data with this change. */
    static void serve(DataChange change) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/panel_data.json")));
        change.apply(data);
        File file = File.createTempFile("panel_data", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        serve(file.getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    @Before
    public void freshSettings() throws Exception {
        AppSettings.DOMAINS = new LinkedList<>();
        AppSettings.DOMAINSHASH = null;
        AppSettings.PREMIUM = false;
        AppSettings.BACKGROUNDCOLOR = "#FF101820";
        AppSettings.BACKGROUNDIMAGE = null;
        AppSettings.posterFontSize = 18;
        for (Field colour : AppSettings.class.getFields())
            if (colour.getName().endsWith("colour"))
                colour.set(null, null);
    }

    /** Idles the main looper until the condition holds; the loader tasks run on real threads. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The launcher activity of the manifest, started, with its account rows built. */
    static LogonActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.channels.ui");
        ActivityController<LogonActivity> controller = Robolectric.buildActivity(LogonActivity.class, launch);
        LogonActivity logon = controller.setup().get();
        waitFor(() -> rows(logon).getChildCount() > 0 && !AppSettings.DOMAINS.isEmpty());
        return logon;
    }

    /** The app's own store, in the files folder where the screens keep it. */
    static ConfigStore store(Context context) {
        ConfigStore store = new ConfigStore();
        store.setThePath(context.getFilesDir().getAbsolutePath());
        return store;
    }

    static LinearLayout rows(Activity logon) {
        return logon.findViewById(R.id.logon_domain_linear_layout);
    }

    static <T extends View> T field(View row, String name) {
        return row.findViewWithTag(name + row.getId());
    }

    /** Types the credentials into a row and presses Verify. */
    static void pressVerify(LogonActivity logon, int row, String user, String password) {
        View r = rows(logon).getChildAt(row);
        ((EditText) field(r, "userName")).setText(user);
        ((EditText) field(r, "userPassword")).setText(password);
        ((Button) field(r, "verifyAccount")).performClick();
    }

    /** Types the credentials into a row and presses Verify, then waits for the answer. */
    static void verify(LogonActivity logon, int row, String user, String password) {
        pressVerify(logon, row, user, password);
        waitFor(() -> logon.verifyingDomain == null);
    }

    /** Both accounts verified and chosen, as a user does it before logging on. */
    static LogonActivity signedIn() {
        LogonActivity logon = startApp();
        verify(logon, 0, "alice", "secret1");
        verify(logon, 1, "bob", "secret2");
        for (int i = 0; i < 2; i++) {
            View r = rows(logon).getChildAt(i);
            ((CheckBox) field(r, "useAccount")).performClick();
        }
        return logon;
    }
}
