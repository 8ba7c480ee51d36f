/*
 * Edits the watched site: website, alias, a notification switch and a spinner of check intervals,
 * loaded from MyPrefs1 in onResume and saved in savethat. savethat requires both text fields and
 * updates LOG depending on whether the site is new, renamed or unchanged. It then commits
 * everything, closes the screen and replaces the repeating alarm that broadcasts to AlarmReceiver.
 * onCreate and cancelAlarm build the same PendingIntent with request code 0, so cancelling matches
 * an alarm set here or by onBootReceiver. A shared plain-text intent fills in the website field.
 */
package com.ixraren.updatechecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melnykov.fab.FloatingActionButton;

public class SettingsActivity extends ActionBarActivity {

    private static final String PREFS = "MyPrefs1";

    EditText website, alias;
    CheckedTextView noti;
    Spinner spinner;
    FloatingActionButton fab;
    /**
     * Broadcast to AlarmReceiver with request code 0. startAlarm uses the copy made in onCreate,
     * and cancelAlarm rebuilds it before cancelling.
     */
    private PendingIntent pendingIntent;
    private AlarmManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        website = (EditText)findViewById(R.id.editTextWebsite);
        alias = (EditText)findViewById(R.id.editTextAlias);
        noti = (CheckedTextView)findViewById(R.id.checkNoti);
        spinner = (Spinner)findViewById(R.id.spinner);
        fab = (FloatingActionButton)findViewById(R.id.fab);

        noti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the check mark; savethat stores whatever state the box has at
                // that moment.
                if (noti.isChecked()) {
                    noti.setChecked(false);
                }
                else {
                    noti.setChecked(true);
                }
            }

        });



        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savethat();
            }
        });

        Intent alarmIntent= new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

    }


    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);

        String storedUrl = settings.getString("URL", "first_time");
        String storedAlias = settings.getString("ALIAS", "first_time");
        Boolean notiState = settings.getBoolean("NOTIFICATION", false);
        // -1 means no interval was ever saved; it selects position 0, the entry that sets no
        // alarm.
        int rep = settings.getInt("REPEAT", -1);

        if (!storedUrl.equals("first_time") && !storedAlias.equals("first_time")) {
            // Fields are refilled only when the stored URL differs from the website field, so if
            // the URL already matches, the alias field is left as typed.
            if( !storedUrl.equals(website.getText().toString())) {
                website.setText(storedUrl);
                alias.setText(storedAlias);
            }
        }
        else {
            // With no saved site, both fields are emptied.
            website.setText("");
            alias.setText("");
        }

            noti.setChecked(notiState);

            if (rep == -1) spinner.setSelection(0);
            else spinner.setSelection(rep);


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Runs after the stored values are loaded, so shared plain text overrides the stored URL
        // and focus moves to alias. It runs on each resume while the activity holds that intent.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)){

                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    website.setText(sharedText);
                    alias.requestFocus();
                    YoYo.with(Techniques.Pulse).duration(1000).playOn(findViewById(R.id.editTextAlias));
                }

            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();

        // Clear only resets the form; nothing is stored until savethat runs.
        if (id == R.id.action_clear) {
            website.setText("");
            alias.setText("");
            noti.setChecked(false);
            spinner.setSelection(0);
            handled = true;
        }
        else handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * time is in seconds, and times 1000 gives the interval in milliseconds. The first alarm fires
     * at once, then once per interval. The largest value used, 604800, gives 604800000, still
     * below the int limit.
     */
    public void startAlarm(int time){
        manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),time * 1000 ,pendingIntent);
    }

    /**
     * Same component and request code as in onCreate, so cancel removes a matching alarm whichever
     * class set it.
     */
    public void cancelAlarm(){
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    // Save preferences
    public void savethat() {
        try {
            // Both fields are required. If either is empty, nothing is stored, the alarm is left as
            // it is and the activity stays open.
            if (website.getText().toString().equals("") || alias.getText().toString().equals("")) {

                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.editTextWebsite));
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.editTextAlias));
                return;

            }
            else {


                SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


            if (settings.getString("LOG", "first_time").equals("first_time")) { // log is empty
                editor.putString("LOG", alias.getText().toString() + " "  + getString(R.string.added));
            }

            else if (!website.getText().toString().equals(settings.getString("URL", "first_time"))) { // new website -> new log
                editor.putString("LOG", alias.getText().toString() + " "  + getString(R.string.added));
                // The SOURCE entry is dropped together with the old log, so it is not kept from
                // the previous URL.
                editor.remove("SOURCE");
            }

            else if (!alias.getText().toString().equals(settings.getString("ALIAS", "first_time"))) { // new alias -> append to log
                String myLog = settings.getString("LOG", "first_time");
                myLog += getString(R.string.newalias) + " " + alias.getText().toString() + "\n";
                editor.putString("LOG", myLog);
            }

            // With URL and alias both unchanged, LOG is not touched and only these four values are
            // rewritten.
            editor.putString("URL", website.getText().toString());
            editor.putString("ALIAS", alias.getText().toString());
            editor.putBoolean("NOTIFICATION", noti.isChecked());
            // REPEAT holds the spinner position, not seconds; the switch below and onBootReceiver
            // map it to an interval.
            editor.putInt("REPEAT", spinner.getSelectedItemPosition());
        editor.commit();

        Toast.makeText(getApplicationContext(), getString(R.string.save_0), Toast.LENGTH_SHORT).show();
            // finish only asks for the activity to close; the method goes on to the alarm code
            // below.
            finish();
        }

        } catch (Exception e) {
            // Any exception during saving shows the failure text and returns before the alarm is
            // touched.
            Toast.makeText(this, getString(R.string.save_1), Toast.LENGTH_SHORT).show();
            return;
        }

        // Runs only after a successful save, so the alarm follows the stored REPEAT.
        cancelAlarm();
        // Position to interval: 1 is 10 seconds, 2 one hour, 3 twelve hours, 4 one day, 5 one
        // week. Position 0 leaves the alarm cancelled.
        int tm = spinner.getSelectedItemPosition();
        switch (tm) {
            case 0:
                break;
            case 1:
                startAlarm(10);
                break;
            case 2:
                startAlarm(3600);
                break;
            case 3:
                startAlarm(43200);
                break;
            case 4:
                startAlarm(86400);
                break;
            case 5:
                startAlarm(604800);
                break;
            default: Log.d("Settings", "Switch failed. Spinnerposition > 5 or < 0");
        }
    }

}
