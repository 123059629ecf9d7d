package app.channels.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import app.parser.AppSettings;

public class LogonActivityTest extends AppTestBase {

    @Test
    public void startShowsOneRowPerAccountOfTheSettingsServer() {
        LogonActivity logon = startApp();
        assertEquals(2, rows(logon).getChildCount());
        assertEquals("Panel One", ((TextView) field(rows(logon).getChildAt(0), "domainName")).getText().toString());
        assertEquals("Panel Two", ((TextView) field(rows(logon).getChildAt(1), "domainName")).getText().toString());
        assertEquals("http://127.0.0.1:18082", AppSettings.DOMAINS.get(1).getUrl());
    }
}
