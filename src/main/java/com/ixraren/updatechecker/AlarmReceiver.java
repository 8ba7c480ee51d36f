/*
 * Runs a background check of the saved page each time an alarm broadcast arrives. onReceive reads
 * URL, ALIAS and NOTIFICATION from the private preference file MyPrefs1, hands the URL to a
 * Downloader with a listener and returns. When onDownloadComplete receives the result, it passes
 * the page text to Data, which compares it with the stored SOURCE. The listener then appends a
 * timestamped line to LOG, posts a notification if that option is on, and strips four-space runs
 * from LOG. CheckFragment, Data and HomeActivity read and write the same file and keys, so key
 * names and the "first_time" default must stay in step.
 */
package com.ixraren.updatechecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String PREFS = "MyPrefs1";
    /**
     * Kept in fields because the listener runs after onReceive has returned and still needs the
     * context and the Data instance bound to it.
     */
    private Context con;
	private Data data;


    public void onReceive(Context context, Intent intent) {


        con = context;

        data = new Data(con);


        final SharedPreferences settings = con.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If no URL was ever saved, the literal "first_time" is what gets handed to the
        // Downloader.
        String url = settings.getString("URL", "first_time");
        final String alias = settings.getString("ALIAS", "first_time");
        final Boolean notification = settings.getBoolean("NOTIFICATION", false);

        //to be executed within the Downloader class
        Downloader.DownloadCompleteListener dcl =
                new Downloader.DownloadCompleteListener() {
                    public void onDownloadComplete(String result) {
                        data.setSource(result);
                        // Read when the result arrives, so lines written during the download are
                        // kept.
                        String old = settings.getString("LOG", "first_time");
                        try {
                            SharedPreferences.Editor editor = settings.edit();
                            String timeStamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
                            timeStamp = "["+timeStamp+"]";


                            // checkUrl returns "true", "false" or "URL_NOT_REACHABLE", and it
                            // stores the new page text as SOURCE on every reachable call. When the
                            // first call is not "true", the second call compares against the
                            // SOURCE just stored, so it repeats the first result. A first-ever
                            // check with no SOURCE therefore logs no change. An unreachable page
                            // matches neither branch and adds no line.
                            if (data.checkUrl().equals("true")) {
                                //to handle the first "url updated"
                                if (old.equals("first_time")) {
                                    // An absent LOG, read as "first_time", starts a fresh text
                                    // instead of being appended to, so the marker never appears in
                                    // the log.
                                    editor.putString("LOG",
                                            timeStamp + " " + alias + " " + con.getString(R.string.changed) + "\n");

                                } else {

                                    // Each check adds one line: the bracketed day.month.year
                                    // hour:minute stamp, a space, the alias, a space, the changed
                                    // text and a newline.
                                    editor.putString("LOG", old + timeStamp + " " + alias + " " + con.getString(R.string.changed) + "\n");

                                }

                                if(notification){

                                    displayNotifi(alias); //displays notification if option is on

                                }
                                //check if url was not changed
                            } else if (data.checkUrl().equals("false")) {

                                if (old.equals("first_time")) {
                                    editor.putString("LOG", timeStamp+" " + con.getString(R.string.nochange) + "\n");

                                } else {
                                    editor.putString("LOG", old + timeStamp+" " + con.getString(R.string.nochange) + "\n");

                                }


                            }


                            // Sits inside the try, so if checkUrl throws, none of the edits are
                            // written.
                            editor.commit();
                        } catch (IOException e) {
                            Log.d("CATCHED", "ondownloadcomplete (alarm)");
                        }




                        // Runs after the commit and rewrites LOG without any four-space runs. An
                        // absent LOG stays absent.
                        cleanSharedPrefs();


                    }
                };




        Log.d("repeating Task", "Checking " + url);
        Downloader downloader = new Downloader(dcl);
        downloader.execute(url);


    }
    private void displayNotifi(String alias){


        // A fixed ID makes each new notification replace the previous one instead of stacking.
        int uniqueID = 0;
        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final SharedPreferences settingstemp = con.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        String temp = settingstemp.getString("URL", "first_time");
        // Tapping the notification opens the URL as stored when the notification is built, through
        // ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));

        PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(con.getApplicationContext())
                        .setSmallIcon(R.drawable.update_checker_logo)
                        .setContentTitle(con.getString(R.string.updatein) + alias + "\"." )
                        .setContentText(con.getString(R.string.clicktoopen))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent )




                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true);
        notificationManager.notify(uniqueID, mBuilder.build());
    }

    private void cleanSharedPrefs(){
        final SharedPreferences settings = con.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!settings.contains("LOG")) return;
        //clean the logs of trailings
        String temp = settings.getString("LOG", "ss");
        // Removes each non-overlapping run of four spaces from left to right. Eight spaces become
        // nothing and five become one; text with no such run is written back unchanged.
        String cleaned = temp.replace("    ", "");

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOG", cleaned);
        editor.commit();

    } //removes all trailings

}
