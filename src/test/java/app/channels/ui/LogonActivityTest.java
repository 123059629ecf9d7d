/*
 * Exercises the logon screen under Robolectric, where each account from the settings server gets a
 * row with name, credentials, a verify button, a use checkbox and a verified tick. The tests cover
 * a correct and a wrong verify, one check at a time, and a row whose account was renamed. They
 * also cover credentials and choices that survive a restart, logon refused until a verified
 * account is chosen, and the back-key dialog. The AppSettings.DOMAINS list is read and changed
 * directly, so its index order matches the row order. A null tick drawable means an unverified
 * row.
 */
package app.channels.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.parser.AppSettings;

public class LogonActivityTest extends AppTestBase {

    private static ImageView tick(LogonActivity logon, int row) {
        return rows(logon).getChildAt(row).findViewById(R.id.accountVerified);
    }

    @Test
    public void startShowsOneRowPerAccountOfTheSettingsServer() {
        LogonActivity logon = startApp();
        assertEquals(2, rows(logon).getChildCount());
        // field reaches a named view inside a row, so the check depends on those view names in the
        // row layout.
        assertEquals("Panel One", ((TextView) field(rows(logon).getChildAt(0), "domainName")).getText().toString());
        assertEquals("Panel Two", ((TextView) field(rows(logon).getChildAt(1), "domainName")).getText().toString());
        // The second account points at a second local port, so each row talks to its own server.
        assertEquals("http://127.0.0.1:18082", AppSettings.DOMAINS.get(1).getUrl());
    }

    @Test
    public void verifyTicksTheRightPasswordAndToastsAWrongOne() {
        LogonActivity logon = startApp();
        verify(logon, 0, "alice", "secret1");
        assertEquals("Account verified.", ShadowToast.getTextOfLatestToast());
        assertNotNull(tick(logon, 0).getDrawable());
        // A successful check records the host the server sent back on the account.
        assertEquals("127.0.0.1", AppSettings.DOMAINS.get(0).getReturnedURL());

        verify(logon, 1, "bob", "wrong");
        assertEquals("Account failed to validate.", ShadowToast.getTextOfLatestToast());
        assertNull(tick(logon, 1).getDrawable());
        // A failed check leaves the account's auth at "0" and sets no tick.
        assertEquals("0", AppSettings.DOMAINS.get(1).getAuth());
    }

    @Test
    public void aSecondVerifyWhileACheckRunsIsLeftForLater() {
        LogonActivity logon = startApp();
        // pressVerify starts a check without waiting. The second press comes while the first is
        // still running, marked by a non-null verifyingDomain.
        pressVerify(logon, 0, "alice", "secret1");
        pressVerify(logon, 1, "bob", "secret2");
        waitFor(() -> logon.verifyingDomain == null);
        assertEquals("Account verified.", ShadowToast.getTextOfLatestToast());
        assertNotNull(tick(logon, 0).getDrawable());
        // The press made during the first check is dropped rather than queued, so the second row
        // stays unticked until verified again.
        assertNull(tick(logon, 1).getDrawable());
        verify(logon, 1, "bob", "secret2");
        assertNotNull(tick(logon, 1).getDrawable());
    }

    @Test
    public void aRowWhoseAccountIsGoneIsNotFound() {
        LogonActivity logon = startApp();
        // Rows are matched to accounts by name, so renaming the account makes the verify click
        // find no account.
        AppSettings.DOMAINS.get(0).setName("Renamed");
        View row = rows(logon).getChildAt(0);
        ((Button) field(row, "verifyAccount")).performClick();
        assertEquals("Domain not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenAccountsAndCredentialsComeBackAfterARestart() {
        LogonActivity logon = startApp();
        verify(logon, 1, "bob", "secret2");
        ((CheckBox) field(rows(logon).getChildAt(1), "useAccount")).performClick();
        // The use checkbox is saved in the background, so the test waits until the store reports
        // the second account as chosen before restarting.
        waitFor(() -> store(logon).getDomains().get(1).isValidate());

        // A second startApp builds a new screen whose rows are filled from the stored accounts.
        LogonActivity again = startApp();
        View row = rows(again).getChildAt(1);
        assertTrue(((CheckBox) field(row, "useAccount")).isChecked());
        assertFalse(((CheckBox) field(rows(again).getChildAt(0), "useAccount")).isChecked());
        assertEquals("bob", ((EditText) field(row, "userName")).getText().toString());
        assertNotNull(tick(again, 1).getDrawable());
    }

    @Test
    public void logonNeedsAVerifiedChosenAccount() {
        LogonActivity logon = startApp();
        verify(logon, 0, "alice", "secret1");
        logon.findViewById(R.id.logon_logon).performClick();
        // A verified account alone is not enough; at least one must also be ticked for use.
        assertEquals("Please verify at least 1 domain and select it for use.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(logon).getNextStartedActivity());

        ((CheckBox) field(rows(logon).getChildAt(0), "useAccount")).performClick();
        logon.findViewById(R.id.logon_logon).performClick();
        Intent next = shadowOf(logon).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() {
        LogonActivity logon = startApp();
        // Back is sent as a key-up on a view, which is enough to raise the confirm dialog.
        logon.findViewById(R.id.logon_logon).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        // No only closes the dialog, and the screen stays open.
        assertFalse(logon.isFinishing());

        logon.findViewById(R.id.logon_logon).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Yes finishes the logon screen.
        assertTrue(logon.isFinishing());
    }
}
