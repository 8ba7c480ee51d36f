/*
 * Shows the saved URL and the check log, and runs a check when the floating button is tapped.
 * onCreateView binds the views and registers the fragment as a listener on MyPrefs1. onResume then
 * fills the URL field and the log, and the button starts startDownload, whose listener records the
 * result in LOG much like AlarmReceiver does. The check never writes the log view itself:
 * onSharedPreferenceChanged refreshes it whenever LOG changes, whether from here, the alarm or the
 * drawer's delete item. The listener stays registered until onDestroyView.
 */
package com.ixraren.updatechecker;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link CheckFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CheckFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    // the fragment initialization parameters

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private FloatingActionButton fab;

    /**
     * Handle to MyPrefs1, set in onCreateView; onResume, startDownload, deleteLog and
     * onDestroyView all use it and rely on that having run first.
     */
    private SharedPreferences settings;
    private TextView url;
    private TextView log;

    private static final String PREFS = "MyPrefs1";
    /**
     * Built with the activity; its checkUrl both compares the page with SOURCE and overwrites
     * SOURCE.
     */
    private Data data;
    private ProgressBar progressBar;
    private TextView urlView;
    // Outlives the fragment's attachment, so a download that ends after the screen is left is
    // still logged and notified.
    private Context appContext;




    private String mParam1;
    private String mParam2;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment check_fragment.
     */
    public static CheckFragment newInstance(String param1, String param2) {
        CheckFragment fragment = new CheckFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CheckFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_check, container, false);

        data = new Data(getActivity());
        appContext = getActivity().getApplicationContext();
        settings = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Registered so that any write to LOG, including writes from the alarm or the drawer's
        // delete item, updates the log view until onDestroyView.
        settings.registerOnSharedPreferenceChangeListener(this);


        url = (TextView) v.findViewById(R.id.url);
        log = (TextView) v.findViewById(R.id.log);
        log.setMovementMethod(new ScrollingMovementMethod()); //to be able to scroll


        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        // Hidden until the button is tapped; the download listener and the no-connection branch
        // both hide it again.
        progressBar.setVisibility(View.INVISIBLE);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                startDownload();

            }
        });

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();


        String storedUrl = settings.getString("URL", "first_time");
        String storedAlias = settings.getString("ALIAS", "first_time");


        // A usable setup needs both URL and ALIAS. If either is missing, LOG is overwritten with
        // the no-data text on every resume, discarding earlier lines.
        if(!storedUrl.equals("first_time") && !storedAlias.equals("first_time")){

            if(!storedUrl.equals(url.getText().toString())){
                url.setText(storedUrl);

            }



        }
        else {
            //put nodata to the log field

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LOG", getString(R.string.nodata));
            editor.commit();


        }

        // Read after the possible commit above, so a missing setup shows the no-data text at once.
        // The empty default leaves the view blank when LOG is absent.
        log.setText(settings.getString("LOG", ""));



    }


    /**
     * Starts the download only when a network is active; otherwise it shows a toast and hides the
     * progress bar, and no listener runs. The listener gathers all its LOG edits in one editor and
     * commits them once.
     */
    private void startDownload() {

        //to be executed within the Downloader class
        Downloader.DownloadCompleteListener dcl =
                new Downloader.DownloadCompleteListener() {
                    public void onDownloadComplete(String result) {
                        data.setSource(result);
                        SharedPreferences.Editor editor = settings.edit();
                        String timeStamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
                        timeStamp = "["+timeStamp+"]";

                        // LOG is read when the result arrives, so the new line is appended to
                        // whatever the alarm or the delete item wrote during the download.
                        String old = settings.getString("LOG", "first_time");
                        String temp = settings.getString("ALIAS", "first_time");
                        Boolean noti = settings.getBoolean("NOTIFICATION", false);



                        // Unlike AlarmReceiver, both changed branches notify, and the unreachable
                        // result is handled: LOG is removed and a toast is shown. The second
                        // checkUrl call sees the SOURCE the first call stored, so it repeats a
                        // "false" or "URL_NOT_REACHABLE" result.
                        try {
                            //check if url changed or not and set the logs
                            if (data.checkUrl().equals("true")) {
                                //to handle the first "url updated"
                                if (old.equals("first_time")) {
                                    editor.putString("LOG",
                                            timeStamp + " " + temp + " " + appContext.getString(R.string.changed) + "\n");


                                    if(noti){
                                        displayNotifi(temp);
                                    }




                                } else {

                                    editor.putString("LOG", old + timeStamp + " " + temp + " " + appContext.getString(R.string.changed) + "\n");

                                    if(noti){
                                        displayNotifi(temp);
                                    }

                                }

                                //check if url was not changed
                            } else if (data.checkUrl().equals("false")) {

                                if(old.equals("first_time")) {
                                    editor.putString("LOG", timeStamp+ " " + appContext.getString(R.string.nochange) + "\n");

                                } else{
                                    editor.putString("LOG", old + timeStamp +" " + appContext.getString(R.string.nochange) + "\n");

                                }


                                } else{

                                // Removing LOG fires onSharedPreferenceChanged with key LOG and no
                                // value. That method reads the value as an empty string, so the
                                // log view is cleared.
                                editor.remove("LOG");
                                Toast.makeText(appContext, appContext.getString(R.string.novalidurl), Toast.LENGTH_SHORT).show();
                            }

                        } catch (IOException e) {

                            Log.d("CATCHED", "ondownloadcomplete");
                        }

                        // Committed outside the try, so edits made before an exception are still
                        // written. The commit also makes onSharedPreferenceChanged put the new
                        // text in the log view.
                        editor.commit();

                        //animate the change of log

                        YoYo.with(Techniques.FadeOut).duration(500).playOn(log);
                        YoYo.with(Techniques.FadeIn).duration(500).playOn(log);

                        progressBar.setVisibility(View.INVISIBLE);
                        //scroll down the log

                        Layout layout = log.getLayout();
                        // Scrolls so that the bottom of the last line meets the bottom edge of the
                        // view. For example, a last-line bottom of 900 px, scrollY of 200 and
                        // height of 500 give 200, so the view scrolls down 200. A result of 0 or
                        // less means the end is already visible.
                        int desiredPosition = layout.getLineBottom(log.getLineCount() - 1);
                        int scrollAmount = desiredPosition - log.getScrollY() - log.getHeight();
                        if (scrollAmount > 0) //to prevent unnecessary scrollings
                            log.scrollBy(0, scrollAmount);

                    }
                };



        //check if internet is active stay here
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo gives null when there is no network. A connection that is still
        // being set up also counts, so a check can start before the link is fully up.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if(isConnected) {

            Downloader downloader = new Downloader(dcl);
            // Read at tap time, so a URL changed in settings since onResume is the one downloaded.
            String temp = settings.getString("URL", "first_time");

            downloader.execute(temp);
            Log.d("started downloader with", temp);

        }else{

            Toast.makeText(getActivity(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.INVISIBLE);
        }





    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; after this, LOG changes no longer reach the
        // log view.
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Replaces all earlier lines with the deleted-log text. Later checks append after that text,
     * because LOG no longer reads as the "first_time" default.
     */
    public void deleteLog(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOG", getString(R.string.deletedlog));
        editor.commit();
    }

    /**
     * Works in two passes. If LOG holds a run of four spaces, the cleaned text is written back,
     * and that write calls this method again. The second pass finds no run and, since its key is
     * LOG, shows the text. A change to another key refreshes nothing, but it still cleans a LOG
     * that has runs. An absent LOG reads as "tt", which has no run, so it is never rewritten.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {


        //if there are no trailings, update the textview
        if(prefs.getString("LOG", "tt").equals(prefs.getString("LOG", "tt").replace("    ", ""))){
            if(key.equals("LOG")) {
                String temp = prefs.getString(key, "");
                log.setText(temp);
            }
        } else {



            String cleaned = prefs.getString("LOG", "ss");
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LOG", cleaned.replace("    ", ""));
            editor.commit();




        }


    }





    /**
     * Built the same way as AlarmReceiver's notification: it uses fixed ID 0, so a newer
     * notification replaces an older one, and it auto-cancels when tapped.
     */
    private void displayNotifi(String alias){


        int uniqueID = 0;
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The URL is read again here rather than passed in, so the notification opens the value
        // stored when it is posted.
        String temp = settings.getString("URL", "first_time");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(appContext)
                        .setSmallIcon(R.drawable.update_checker_logo)
                        .setContentTitle(appContext.getString(R.string.updatein) + alias + "\"." )
                        .setContentText(appContext.getString(R.string.clicktoopen))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent )




                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true);
        notificationManager.notify(uniqueID, mBuilder.build());
    }

}
