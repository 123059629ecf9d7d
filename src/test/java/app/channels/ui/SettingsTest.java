/*
 * Checks the settings menu and its two screens, Players and General Config, by clicking through
 * them from the home screen and reading back the config store. menu opens an entry by its shown
 * name, and type and ok fill in and confirm whichever dialog was raised last. The hidden-category
 * test sets a parental password in the store first, so unhiding asks for it while hiding does not.
 * Its result is checked in the VOD grid, after a reload and in a category's titles. Other tests
 * check the parental lock dialogs, the on or off switches, the database rebuild that returns to
 * logon, and the update download handed to the package installer.
 */
package app.channels.ui;

import static app.channels.ui.CatalogueTest.browse;
import static app.channels.ui.CatalogueTest.categories;
import static app.channels.ui.CatalogueTest.category;
import static app.channels.ui.CatalogueTest.home;
import static app.channels.ui.CatalogueTest.next;
import static app.channels.ui.CatalogueTest.open;
import static app.channels.ui.CatalogueTest.texts;
import static app.channels.ui.CatalogueTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.parser.AppSettings;
import app.parser.ConfigStore;

public class SettingsTest extends AppTestBase {

    /** Opens the settings menu item of that name, as a click on it does. */
    static <T extends android.app.Activity> T menu(CategoriesActivity home, String name) throws Exception {
        home.findViewById(R.id.amv_categories_settings).performClick();
        SettingsActivity settings = open(next(home));
        RecyclerView rv = settings.findViewById(R.id.settings_recyclerview);
        List<String> items = texts(rv, R.id.media_item_name);
        // Every test that uses menu also asserts the full entry list, so adding or reordering an
        // entry changes each of them.
        assertEquals(List.of("Players", "General Config"), items);
        rv.getChildAt(items.indexOf(name)).findViewById(R.id.media_item_name).performClick();
        return open(next(settings));
    }

    /**
     * The text goes into the latest shown dialog, so it must follow the click that raised that
     * dialog.
     */
    static void type(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button, so toasts and stored values are
        // in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playersChoosesTheDefaultPlayer() throws Exception {
        PlayersConfigActivity players = menu(home(), "Players");
        RadioButton vlc = players.findViewById(R.id.config_dp_vlc);
        // With no stored choice, VLC is the checked default.
        assertTrue(vlc.isChecked());
        ((RadioButton) players.findViewById(R.id.config_dp_exo)).performClick();
        assertFalse(vlc.isChecked());
        // The choice is stored as soon as the radio button is clicked, with no save step.
        assertEquals(AppSettings.CONFIG_PREFERRED_PLAYER_EXO,
                store(players).retrieveConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, null));
    }

    @Test
    public void hiddenCategoriesLeaveTheMenuAndTheParentalLockGuardsThem() throws Exception {
        CategoriesActivity home = home();
        ConfigStore store = store(home);
        store.storeConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, "on", null);
        // The lock and its password are stored before Players opens, so that screen asks for the
        // password when a category is unhidden.
        store.storeConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, "1234", null);
        PlayersConfigActivity players = menu(home, "Players");
        RecyclerView rv = players.findViewById(R.id.playersconfig_recyclerview);
        List<String> shown = texts(rv, R.id.media_item_name);
        // Rows read "(panel name) category", and the first one here is Panel Two's ACTION.
        assertEquals("(Panel Two) ACTION", shown.get(0));
        int comedy = shown.indexOf("(Panel One) Comedy");

        rv.getChildAt(comedy).findViewById(R.id.media_item_name).performClick();
        type(R.id.config_parent_pass3, "0000");
        // With the wrong code, Comedy stays hidden; only the correct code below unhides it.
        ok();
        rv.getChildAt(comedy).findViewById(R.id.media_item_name).performClick();
        type(R.id.config_parent_pass3, "1234");
        ok();
        assertTrue(categories(browse(home, R.id.amv_categories_head_vod)).contains("Comedy"));

        // Hiding again asks for no password, so no dialog is filled in.
        rv.getChildAt(comedy).findViewById(R.id.media_item_name).performClick();
        assertFalse(categories(browse(home, R.id.amv_categories_head_vod)).contains("Comedy"));
        // A hidden category's movies stay out of a visible category of the same name.
        rv.getChildAt(shown.indexOf("(Panel One) Action")).findViewById(R.id.media_item_name).performClick();

        // The hidden category stays hidden after a reload of the catalogues.
        CategoriesActivity2 grid = browse(home, R.id.amv_categories_head_vod);
        grid.findViewById(R.id.amv_categories_reload).performClick();
        // The reload is done only when dataSource reads 8 and the progress text view has left the
        // root. The test waits on both before reading categories.
        waitFor(() -> grid.dataSource == 8 && grid.findViewById(R.id.rootactivity).findViewWithTag("progressBarText") == null);
        assertEquals(List.of("ACTION", "All", "Documentary"), categories(grid));
        // With Panel One's Action hidden, the merged ACTION category keeps only Panel Two's title.
        // Night Chase, shown there in the detail tests, is left out.
        assertEquals(List.of("Desert Run"), titles(category(home, "ACTION"), R.id.media_item_list_recyclerview));
    }

    @Test
    public void generalConfigSetsTheParentalLockAndSwitches() throws Exception {
        SystemConfigActivity config = menu(home(), "General Config");
        ConfigStore store = store(config);
        Switch lock = config.findViewById(R.id.configurationsystem_parentalcontrol);

        lock.performClick();
        type(R.id.config_parent_pass1, "1234");
        type(R.id.config_parent_pass2, "4321");
        ok();
        assertEquals("Passwords did not match", ShadowToast.getTextOfLatestToast());
        // Two passwords that differ are refused with a toast, and the switch falls back to off.
        assertFalse(lock.isChecked());

        lock.performClick();
        type(R.id.config_parent_pass1, "1234");
        type(R.id.config_parent_pass2, "1234");
        ok();
        // Matching passwords turn the lock on in the store.
        assertEquals("on", store.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, null));

        lock.performClick();
        type(R.id.config_parent_pass3, "9999");
        ok();
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // Turning the lock off needs the stored password; a wrong one keeps the switch on.
        assertTrue(lock.isChecked());

        lock.performClick();
        type(R.id.config_parent_pass3, "1234");
        ok();
        assertFalse(lock.isChecked());
        assertEquals("off", store.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, null));
        // The correct password turns the lock off and removes the stored password.
        assertNull(store.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, null));

        config.findViewById(R.id.configurationsystem_hwonoff).performClick();
        config.findViewById(R.id.configurationsystem_menucountsonoff).performClick();
        assertEquals("on", store.retrieveConfigItem(AppSettings.CONFIG_KEY_HWACCELLERATION, null));
        // Each switch click stores "on" at once, with no confirm dialog.
        assertEquals("on", store.retrieveConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, null));
    }

    @Test
    public void rebuildingTheDatabaseStartsAgainAtTheLogonScreen() throws Exception {
        SystemConfigActivity config = menu(home(), "General Config");
        config.findViewById(R.id.config_rebuilddb_button).performClick();
        // The rebuild runs in the background. peek waits without taking the intent, so next still
        // returns it afterwards.
        waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
        assertEquals(LogonActivity.class.getName(), next(config).getComponent().getClassName());
        // After the rebuild no accounts are left, and the settings screen finishes itself.
        assertTrue(store(config).getDomains().isEmpty());
        assertTrue(config.isFinishing());
    }

    @Test
    public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        SystemConfigActivity config = menu(home(), "General Config");
        config.findViewById(R.id.config_reloadapp_button).performClick();
        // The update asks for confirmation first, and ok accepts it.
        ok();
        waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
        Intent install = next(config);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's file provider as a content URI with the Android
        // package MIME type.
        assertEquals("content://app.channels.ui.fileprovider/updates/app-update.apk", install.getDataString());
        File apk = new File(config.getExternalFilesDir(null), "app-update.apk");
        // The file saved in the app's external files directory must match the served file's
        // contents exactly.
        assertEquals(Files.readString(new File("stubs/files/app-update.apk").toPath()), Files.readString(apk.toPath()));
    }
}
