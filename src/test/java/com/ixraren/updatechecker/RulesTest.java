/*
 * Checks the rules under the jobs, one per test: how Data.checkUrl compares and stores page text,
 * and how saving the form starts or extends the log and resets the stored text. It also covers
 * which inputs save nothing, how repeat position 0 removes the alarm, and what an unreachable
 * page, a missing network and an open log view do. Tests use the preferences as the observable
 * state, and saveForm to fill in and submit the settings screen.
 */
package com.ixraren.updatechecker;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void checkUrlStoresTheFirstTextAndReportsChangesButNotUnreachablePages() throws Exception {
        Data data = new Data(app);
        // An unreachable page is reported as such and stores no SOURCE, so the next reachable page
        // is taken as the first.
        data.setSource("URL_NOT_REACHABLE");
        assertEquals("URL_NOT_REACHABLE", data.checkUrl());
        assertFalse(prefs.contains("SOURCE"));

        // The first readable page is stored without its markup and surrounding spaces, as "first",
        // and counts as no change. checkUrl answers with the strings "false" and "true", not
        // booleans.
        data.setSource("<html><p> first </p></html>");
        assertEquals("false", data.checkUrl());
        assertEquals("first", prefs.getString("SOURCE", null));
        // Different markup around the same text is still no change; only new text, "second",
        // replaces the stored one and gives "true".
        data.setSource("<p>first</p>");
        assertEquals("false", data.checkUrl());
        data.setSource("<p>second</p>");
        assertEquals("true", data.checkUrl());
        assertEquals("second", prefs.getString("SOURCE", null));

        // A later unreachable page keeps the stored text, so a page that comes back unchanged is
        // not reported.
        data.setSource("URL_NOT_REACHABLE");
        assertEquals("URL_NOT_REACHABLE", data.checkUrl());
        assertEquals("second", prefs.getString("SOURCE", null));
    }

    SettingsActivity saveForm(String url, String alias, int repeat) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editTextWebsite)).setText(url);
        ((EditText) settings.findViewById(R.id.editTextAlias)).setText(alias);
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(repeat);
        settings.findViewById(R.id.fab).performClick();
        return settings;
    }

    @Test
    public void savingStartsAppendsOrKeepsTheLog() {
        saveForm("http://a.example/", "A", 1);
        assertEquals("A added\n", prefs.getString("LOG", null));

        // Changing only the alias on the same URL appends "New alias: B" and keeps SOURCE. A new
        // URL restarts the log with "B added" and removes SOURCE, so the new page's first check
        // only stores its text.
        prefs.edit().putString("SOURCE", "text").putString("LOG", "A added\nline\n").commit();
        saveForm("http://a.example/", "B", 1);
        assertEquals("A added\nline\nNew alias: B\n", prefs.getString("LOG", null));
        assertEquals("text", prefs.getString("SOURCE", null));

        saveForm("http://b.example/", "B", 1);
        assertEquals("B added\n", prefs.getString("LOG", null));
        assertFalse(prefs.contains("SOURCE"));
    }

    @Test
    public void anEmptyFieldOrAClearedFormSavesNothing() {
        // An empty alias saves nothing at all, not even the URL.
        saveForm("http://a.example/", "", 1);
        assertFalse(prefs.contains("URL"));

        prefs.edit().putString("URL", "http://a.example/").putString("ALIAS", "A").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clear empties the form; saving an empty form then leaves the stored alias in place and
        // keeps the screen open.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertEquals("", ((EditText) settings.findViewById(R.id.editTextWebsite)).getText().toString());
        settings.findViewById(R.id.fab).performClick();
        assertEquals("A", prefs.getString("ALIAS", null));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void repeatPositionZeroCancelsTheAlarmAndSetsNoNewOne() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Position 1 sets a ten-second alarm. Position 0 cancels it, and a boot broadcast
        // afterwards sets none.
        saveForm("http://a.example/", "A", 1);
        assertEquals(10 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());

        saveForm("http://a.example/", "A", 0);
        assertNull(alarms.getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void anUnreachablePageRemovesTheLogAndToasts() throws Exception {
        // The 404 makes the page unreachable. The test expects LOG removed, the novalidurl toast,
        // and the progress bar hidden again.
        status = 404;
        prefs.edit().putString("URL", url()).putString("ALIAS", "A").putString("LOG", "line\n").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fab).performClick();

        await(() -> !prefs.contains("LOG"));
        assertEquals(app.getString(R.string.novalidurl), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() throws Exception {
        // With no active network the check stops before downloading: a nointernet toast, no
        // request at the server, and the log untouched.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putString("URL", url()).putString("ALIAS", "A").putString("LOG", "line\n").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        // The sleep gives a download, had one been started, time to reach the server before
        // requests is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests.get());
        assertEquals("line\n", prefs.getString("LOG", null));
    }

    @Test
    public void anOpenLogViewStripsFourSpaceRuns() {
        prefs.edit().putString("URL", "http://a.example/").putString("ALIAS", "A").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The log is written after MainActivity opened. The open view strips the four-space run at
        // once, in the preference too, while a run of three stays.
        prefs.edit().putString("LOG", "a    b   c\n").commit();

        assertEquals("ab   c\n", prefs.getString("LOG", null));
        assertEquals("ab   c\n", shown(main, R.id.log));
    }
}
