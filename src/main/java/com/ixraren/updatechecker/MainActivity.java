/*
 * Shows the stored site alias, URL and check log, and runs a manual check when the floating button
 * is tapped. A tap shows the progress bar and calls startDownload, which checks connectivity and
 * hands the stored URL to a Downloader. The Downloader's listener feeds the result to Data,
 * appends a timestamped line to the LOG preference and may post a notification. The log view is
 * not filled directly after a check: the activity listens on the shared preference file and copies
 * LOG into the view when it changes, stripping runs of four spaces on the way. onResume reloads
 * alias, URL and log, and the menu opens other screens or resets the log.
 */
package com.ixraren.updatechecker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference file name used by SettingsActivity, ShareActivity and onBootReceiver as well;
     * they read or write the keys URL, ALIAS, LOG, NOTIFICATION and REPEAT in it.
     */
    private static final String PREFS = "MyPrefs1";
    private SharedPreferences settings;
    /**
     * Created in onCreate and given each downloaded page by the download listener before checkUrl
     * is asked.
     */
    Data data;


    TextView urlView, url, log;
    ProgressBar progressBar;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        data = new Data(this);

        settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Registered here and unregistered in onDestroy, so the log view follows LOG while the
        // activity lives, including writes made by this class itself.
        settings.registerOnSharedPreferenceChangeListener(this);

        urlView = (TextView)findViewById(R.id.Alias1);
        url = (TextView)findViewById(R.id.url);
        log = (TextView)findViewById(R.id.log);
        log.setMovementMethod(new ScrollingMovementMethod());
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // Hidden until a check starts; the completion listener and the no-network branch of
        // startDownload both hide it again.
        progressBar.setVisibility(View.INVISIBLE);
        fab = (FloatingActionButton)findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           progressBar.setVisibility(View.VISIBLE);
                           startDownload();
                       }
                   });

    }

    private void startDownload() {
        // Runs when the Downloader reports a result. It stores the page in data and asks checkUrl
        // whether the site changed. It then builds the new LOG value from the old one and commits
        // it. The commit fires onSharedPreferenceChanged, which puts the text into the log view.
        Downloader.DownloadCompleteListener dcl = new Downloader.DownloadCompleteListener() {

            @Override
            public void onDownloadComplete(String result) {
                data.setSource(result);
                SharedPreferences.Editor editor = settings.edit();
                // Each entry starts with the current time as day.month.year hour:minute, wrapped
                // in square brackets.
                String timeStamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
                timeStamp = "[" + timeStamp + "]";
                // "first_time" marks a LOG that was never stored; in that case the entry starts a
                // fresh log instead of being appended.
                String old = settings.getString("LOG", "first_time");
                String temp = settings.getString("ALIAS", "first_time");
                Boolean noti = settings.getBoolean("NOTIFICATION", false);

                try {

                    if (data.checkUrl().equals("true")) { // site changed: log it and notify if enabled

                        if (old.equals("first_time")) {
                            editor.putString("LOG", timeStamp + " " + temp + " " + getString(R.string.changed) + "\n");
                            if (noti) displayNotifi(temp);
                        } else {
                            // Every entry ends with a newline, so the log grows by one line per
                            // check.
                            editor.putString("LOG", old + timeStamp + " " + temp + " " + getString(R.string.changed) + "\n");
                            if (noti) displayNotifi(temp);
                        }
                    } else if (data.checkUrl().equals("false")) {
                        if (old.equals("first_time")) {
                            editor.putString("LOG", timeStamp + " " + getString(R.string.nochange) + "\n");
                        } else {
                            editor.putString("LOG", old + timeStamp + " " + getString(R.string.nochange) + "\n");
                        }
                    } else {
                        // Any answer other than "true" or "false" removes LOG. The listener then
                        // reads the key as missing, passes the space check and sets the view to an
                        // empty string.
                        editor.remove("LOG");
                        Toast.makeText(MainActivity.this, getString(R.string.novalidurl), Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    // If checkUrl throws, nothing has been put into the editor yet, so the commit
                    // below leaves LOG as it was.
                    Log.d("CATCHED", "ondownloadcomplete");
                }
                editor.commit();

                YoYo.with(Techniques.FadeOut).duration(500).playOn(log);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(log);


                progressBar.setVisibility(View.INVISIBLE);

                // Scrolls just far enough for the last log line to show. Example: last line bottom
                // at 900 px, scrolled 200, view height 500 gives 200, so the view scrolls down 200
                // and the line ends at the bottom edge. Zero or less means it is already visible.
                int scrollDelta = log.getLayout().getLineBottom(log.getLineCount() - 1)
                        - log.getScrollY() - log.getHeight();
                if (scrollDelta > 0)
                    log.scrollBy(0, scrollDelta);
            }

        };


        // Checks for an active network first; without one no download is started.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Downloader downloader = new Downloader(dcl);
            // With no URL saved, the string "first_time" is passed on as the address.
            String temp = settings.getString("URL", "first_time");
            downloader.execute(temp);
            Log.d("started downloader with", temp);

        } else {
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Replaces the log text with the deleted-log message rather than removing the key, so the next
     * check appends after that message; the listener shows it at once.
     */
    public void deleteLog() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOG", getString(R.string.deletedlog));
        editor.commit();
    }


    /**
     * Called for a change to any key, not only LOG. If LOG holds a run of four spaces, the cleaned
     * text is written back, and that commit calls this method again, which then shows it.
     * Otherwise the view changes only when the changed key is LOG. A missing LOG reads as "tt" and
     * takes the first branch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if(prefs.getString("LOG","tt").equals(prefs.getString("LOG","tt").replace("    ", ""))) { // See, if log has runs of blank spaces
            if (key.equals("LOG")) { // if the log changed (and there are no spaces)
                String temp = prefs.getString(key, "");
                log.setText(temp);
            }
        } else {
            String clean = prefs.getString("LOG", "ss");
            SharedPreferences.Editor editor = settings.edit();
            // Each group of exactly four spaces is removed, so "a    b" becomes "ab", while five
            // spaces leave one: "a     b" becomes "a b".
            editor.putString("LOG", clean.replace("    ", "")); // removes spaces
            editor.commit();
        }
    }


    // displays notification
    private void displayNotifi(String alias)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String temp = settings.getString("URL", "first_time");
        // Tapping the notification opens the stored URL with whatever app handles ACTION_VIEW for
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // The title is the updatein text followed by the alias and a closing double quote;
        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.update_checker_logo)
                .setContentTitle(getString(R.string.updatein) + alias+"\".")
                .setContentText(getString(R.string.clicktoopen))
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        // Fixed id 0, so a new notification replaces one still shown from an earlier check.
        notificationManager.notify(0, mBuilder.build());
    }


    @Override
    protected void onResume() {
        super.onResume();

        String storedUrl = settings.getString("URL", "first_time");
        String storedAlias = settings.getString("ALIAS", "first_time");

        // The alias and URL views are refreshed only when both keys are stored and one of them
        // differs from what the views already show.
        if (!storedUrl.equals("first_time") && !storedAlias.equals("first_time")) {

            if( !storedAlias.equals(urlView.getText().toString()) || !storedUrl.equals(url.getText().toString())) {

                urlView.setText(storedAlias);
                url.setText(storedUrl);
            }

        } else { // reset log, if url or alias is missing
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LOG", getString(R.string.nodata));
            editor.commit();
        }

            // Read after the possible write above, so with no site saved the view shows the nodata
            // text.
            log.setText(settings.getString("LOG", ""));

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        // Settings, help and about each open their own activity, and delete resets the log in
        // place. All four return true, and any other id goes to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.action_delete) {
            deleteLog();
        }

        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
