/*
 * Works like the settings screen on the same layout, and is reached with shared text: the text
 * from a plain-text ACTION_SEND goes into the website field and the user adds an alias. It loads
 * and saves the same MyPrefs1 keys and applies the same LOG rules on save. After a successful save
 * it cancels the repeating alarm that broadcasts to AlarmReceiver and re-creates it from the
 * chosen spinner position. savethat calls finish before scheduling, so the alarm is set while the
 * activity is closing.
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

public class ShareActivity extends ActionBarActivity {

    private static final String PREFS = "MyPrefs1";

    EditText website, alias;
    CheckedTextView noti;
    Spinner spinner;
    FloatingActionButton fab;
    private PendingIntent pendingIntent;
    private AlarmManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);  // Same layout as settings

        website = (EditText)findViewById(R.id.editTextWebsite);
        alias = (EditText)findViewById(R.id.editTextAlias);
        noti = (CheckedTextView)findViewById(R.id.checkNoti);
        spinner = (Spinner)findViewById(R.id.spinner);
        fab = (FloatingActionButton)findViewById(R.id.fab);

        // Each tap flips the check mark; the state is read only when savethat stores it.
        noti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Request code 0 and no flags, as in SettingsActivity and onBootReceiver, so all of them
        // address the same alarm.
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

    }


    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);

        String storedUrl = settings.getString("URL", "first_time");
        String storedAlias = settings.getString("ALIAS", "first_time");
        Boolean notiState = settings.getBoolean("NOTIFICATION", false);
        // -1 stands for an interval never saved and selects position 0, which schedules nothing.
        int rep = settings.getInt("REPEAT", -1);

        if (!storedUrl.equals("first_time") && !storedAlias.equals("first_time")) {
            // Refilled only when the stored URL differs from the field; with a matching URL the
            // alias field is kept as typed.
            if( !storedUrl.equals(website.getText().toString())) {
                website.setText(storedUrl);
                alias.setText(storedAlias);
            }
        }
        else {
            website.setText("");
            alias.setText("");
        }

            noti.setChecked(notiState);

            if (rep == -1) spinner.setSelection(0);
            else spinner.setSelection(rep);

        // Shared text - auto fill website field
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)){

                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // A shared intent without text leaves the stored URL in place. The pulse points at
                // alias, which must be filled before a save is accepted.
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

        // Clear only empties the form; stored settings stay until the next save.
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
     * time is seconds, turned into milliseconds for setRepeating: 3600 gives 3600000, one hour.
     * The first alarm fires right away.
     */
    public void startAlarm(int time){
        manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),time * 1000 ,pendingIntent);
    }

    /**
     * Rebuilds the PendingIntent with the same target and request code, so cancel matches the
     * alarm set earlier, here or elsewhere.
     */
    public void cancelAlarm(){
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }


    public void savethat() {
        try {
            // An empty website or alias shakes both fields, saves nothing and leaves the alarm.
            if (website.getText().toString().equals("") || alias.getText().toString().equals("")) {

                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.editTextWebsite));
                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.editTextAlias));
                return;

            }
            else {


                SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


            if (settings.getString("LOG", "first_time").equals("first_time")) { // Wenn log leer ist (noch nie eintrage hinzugefügt wahrcheinlich?!
                editor.putString("LOG", alias.getText().toString() + " "  + getString(R.string.added));
            }

            else if (!website.getText().toString().equals(settings.getString("URL", "first_time"))) { // anderes Eintrag wie in der liste
                editor.putString("LOG", alias.getText().toString() + " "  + getString(R.string.added));
                // The SOURCE entry goes with the old log, so it is not kept from the previous URL.
                editor.remove("SOURCE");
            }

            else if (!alias.getText().toString().equals(settings.getString("ALIAS", "first_time"))) { // neuer Alias aber gleiche Url = auch neuer Eintrag
                String myLog = settings.getString("LOG", "first_time");
                myLog += getString(R.string.newalias) + " " + alias.getText().toString() + "\n";
                editor.putString("LOG", myLog);
            }

            // These four keys are written on every accepted save; commit writes them synchronously
            // before the toast.
            editor.putString("URL", website.getText().toString());
            editor.putString("ALIAS", alias.getText().toString());
            editor.putBoolean("NOTIFICATION", noti.isChecked());
            editor.putInt("REPEAT", spinner.getSelectedItemPosition());
        editor.commit();

        Toast.makeText(getApplicationContext(), getString(R.string.save_0), Toast.LENGTH_SHORT).show();
            // finish does not end the method; execution continues to the alarm code below.
            finish();
        }

        } catch (Exception e) {
            // Any exception here shows the failure text and returns, leaving the alarm as it was.
            Toast.makeText(this, getString(R.string.save_1), Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only when the save succeeded, so the alarm matches the stored REPEAT.
        cancelAlarm();
        // 1 means every 10 seconds, 2 hourly, 3 every twelve hours, 4 daily, 5 weekly; 0 keeps the
        // alarm off.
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
