/*
 * Runs each user-facing job end to end under Robolectric: the launcher intent, a check from the
 * home drawer and from MainActivity, saving from settings and from shared text, the alarm and boot
 * broadcasts, deleting the log, and opening the other screens. Tests seed the preferences with
 * save or direct edits. They drive views by id or by visible text, and wait on the main looper
 * until the LOG preference changes. A change in the served body between two checks turns a "no
 * change" log line into an "<alias> changed" line and posts the notification that tapNotification
 * follows.
 */
package com.ixraren.updatechecker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, through the activities and receivers as the manifest joins them. */
public class JobsTest extends AppTest {
    /**
     * Regex for the prefix of each check line: a bracketed stamp of the shape dd.dd.dddd dd:dd
     * followed by a space. The tests check only its shape, not the time it holds.
     */
    static final String LINE = "\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\\] ";

    void save(String alias) {
        // Stores the test server as the watched page under the given alias with notifications on,
        // the state every check test starts from.
        prefs.edit().putString("URL", url()).putString("ALIAS", alias).putBoolean("NOTIFICATION", true).commit();
    }

    /** Taps the round button and returns the log once the check has written it. */
    String check(Activity activity) throws InterruptedException {
        // Compares against the log before the click, so the wait ends on the first write of this
        // check's result. Objects.equals treats a null log as a value too, so the very first check
        // is caught.
        String before = prefs.getString("LOG", null);
        activity.findViewById(R.id.fab).performClick();
        await(() -> !Objects.equals(before, prefs.getString("LOG", null)));
        return prefs.getString("LOG", null);
    }

    static View find(View view, String text) {
        // Depth-first search of the view tree for the first TextView whose text equals the given
        // text; it reaches drawer rows, which the drawer builds without ids.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the change notification and returns the activity intent that it starts. */
    Intent tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // send() fires the PendingIntent as a tap would; the activity it starts is then read from
        // the application's record of started activities.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheDrawerWithCheckFragment() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives create, start, resume and visible, so the drawer's init runs and selects
        // its first section before the asserts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        // With no saved alias the title is "Meine Website" and the log view shows the nodata
        // string.
        assertEquals("Meine Website", home.getTitle().toString());
        assertEquals(app.getString(R.string.nodata), shown(home, R.id.log));
    }

    @Test
    public void checkFragmentLogsEachCheckAndNotifiesOfAChange() throws Exception {
        save("Blog");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Blog", home.getTitle().toString());
        assertEquals(url(), shown(home, R.id.url));

        // The first check only stores the page text, so it logs "no change". The next check, after
        // body changes, appends "Blog changed" beneath it: one line per check, in order.
        assertTrue(check(home).matches(LINE + "no change\n"));
        body = "<p>second</p>";
        String log = check(home);
        assertTrue(log.matches(LINE + "no change\n" + LINE + "Blog changed\n"));
        assertEquals(log, shown(home, R.id.log));

        Intent view = tapNotification();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url(), view.getDataString());

        // A check still running when the screen is closed is logged and notified all the same.
        List<Runnable> downloads = new ArrayList<>();
        // Queued AsyncTasks now land in this list instead of running, so the download can be held
        // until the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
        closed.get().findViewById(R.id.fab).performClick();
        // The activity is paused, stopped and destroyed while its download is still queued.
        closed.pause().stop().destroy();
        body = "<p>third</p>";
        // Running the held download fetches "third" on this thread. Idling the main looper then
        // delivers the result to a listener whose activity is gone.
        downloads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Pattern.quote keeps the earlier log, with its brackets and dots, literal, so only the
        // newly appended line is matched as a regex.
        assertTrue(prefs.getString("LOG", null).matches(Pattern.quote(log) + LINE + "Blog changed\n"));
        assertEquals(url(), tapNotification().getDataString());
    }

    @Test
    public void mainActivityLogsEachCheckAndNotifiesOfAChange() throws Exception {
        save("Blog");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Blog", shown(main, R.id.Alias1));

        assertTrue(check(main).matches(LINE + "no change\n"));
        body = "<p>second</p>";
        assertTrue(check(main).matches(LINE + "no change\n" + LINE + "Blog changed\n"));
        assertEquals(url(), tapNotification().getDataString());
    }

    @Test
    public void settingsSaveStoresTheFormLogsAndSetsTheAlarm() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editTextWebsite)).setText(url());
        ((EditText) settings.findViewById(R.id.editTextAlias)).setText("Blog");
        // A click flips the checkbox; with empty preferences this leaves it checked, as the
        // NOTIFICATION assert expects.
        settings.findViewById(R.id.checkNoti).performClick();
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(2);
        settings.findViewById(R.id.fab).performClick();

        assertEquals(url(), prefs.getString("URL", null));
        assertEquals("Blog", prefs.getString("ALIAS", null));
        assertTrue(prefs.getBoolean("NOTIFICATION", false));
        assertEquals(2, prefs.getInt("REPEAT", -1));
        // A first save of a URL starts the log afresh with "<alias> added", which has no time
        // prefix.
        assertEquals("Blog added\n", prefs.getString("LOG", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3600 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sharedTextOpensShareActivityWithTheUrlAndSaves() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url());
        // Resolving the intent shows that the manifest routes plain-text ACTION_SEND to
        // ShareActivity, whose form starts with the shared text as the website.
        assertEquals(ShareActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals(url(), shown(share, R.id.editTextWebsite));

        ((EditText) share.findViewById(R.id.editTextAlias)).setText("Blog");
        share.findViewById(R.id.fab).performClick();
        assertEquals(url(), prefs.getString("URL", null));
        assertEquals("Blog added\n", prefs.getString("LOG", null));
    }

    @Test
    public void alarmBroadcastLogsTheChangeAndStripsFourSpaceRuns() throws Exception {
        save("Blog");
        // A stored SOURCE makes this alarm check a comparison. The earlier log holds a run of four
        // spaces, so the test can show that run is removed.
        prefs.edit().putString("SOURCE", "earlier").putString("LOG", "Blog    added\n").commit();
        // An explicit broadcast to AlarmReceiver starts a check with no activity open.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));

        await(() -> prefs.getString("LOG", "").contains("changed"));
        // "Blog    added" comes back as "Blogadded": the four-space run is deleted, not shortened,
        // and the new line is appended after it.
        assertTrue(prefs.getString("LOG", null).matches("Blogadded\n" + LINE + "Blog changed\n"));
        assertEquals(url(), tapNotification().getDataString());
    }

    @Test
    public void bootSetsTheAlarmAgainFromRepeat() {
        // REPEAT 4 with no alarm set. After the boot broadcast the interval is 86400 * 1000 ms,
        // one day, so boot rebuilds the alarm from the stored position alone.
        prefs.edit().putInt("REPEAT", 4).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(86400 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void deleteFromDrawerAndMenuReplacesTheShownLog() {
        save("Blog");
        prefs.edit().putString("LOG", "old lines\n").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The delete entry is a drawer row found by its text; it sets LOG to the deletedlog
        // string, and the open log view shows it at once.
        find(home.getWindow().getDecorView(), app.getString(R.string.action_delete)).performClick();
        assertEquals(app.getString(R.string.deletedlog), prefs.getString("LOG", null));
        assertEquals(app.getString(R.string.deletedlog), shown(home, R.id.log));

        prefs.edit().putString("LOG", "old lines\n").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity takes the same action from its options menu, given here as a fake menu
        // item.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertEquals(app.getString(R.string.deletedlog), shown(main, R.id.log));
    }

    @Test
    public void drawerAndMenuOpenSettingsHelpAndAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] titles = {R.string.action_settings, R.string.action_help, R.string.action_about};
        int[] items = {R.id.action_settings, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, HelpActivity.class, AboutActivity.class};
        // Each pass opens one screen from a drawer row and the same screen from a menu item, and
        // checks that both start the same activity class.
        for (int i = 0; i < 3; i++) {
            find(home.getWindow().getDecorView(), app.getString(titles[i])).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertNotNull(find(help.getWindow().getDecorView(), app.getString(R.string.help_text)));
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(find(about.getWindow().getDecorView(), app.getString(R.string.about_text)));
    }
}
