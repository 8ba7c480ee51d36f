/*
 * Builds the main navigation drawer with the MaterialNavigationDrawer library. It has one section
 * hosting a single CheckFragment, titled with the saved ALIAS, plus bottom items for deleting the
 * log, settings, help and about. init reads MyPrefs1 once, so the section title shows ALIAS as
 * stored when the drawer is built. The delete item only writes LOG, and CheckFragment's preference
 * listener redraws the log view.
 */
package com.ixraren.updatechecker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public class HomeActivity  extends MaterialNavigationDrawer {


    private static final String PREFS = "MyPrefs1";

    public MaterialSection section;
    public MaterialSection delSection;
    public MaterialSection aboutSection;
    public MaterialSection helpSection;
    public MaterialSection settingsSection;
    /**
     * Created by the field initializer before init runs, then handed to the main section, so each
     * activity holds one instance.
     */
    private android.app.Fragment target = new CheckFragment();








    @Override
    public void init(Bundle savedInstanceState) {

        this.disableLearningPattern();
        this.allowArrowAnimation();
        this.setDrawerHeaderImage(getResources().getDrawable(R.drawable.update_checker_header));


        final SharedPreferences settingstemp = getSharedPreferences(PREFS, MODE_PRIVATE);

        String temp = settingstemp.getString("ALIAS", "first_time");


        MaterialSectionListener listen = new MaterialSectionListener() {

            @Override
            public void onClick(MaterialSection materialSection) {
                //handle action: clear the log
                final SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
                // Writes the same deleted-log text as CheckFragment.deleteLog, through its own
                // editor on the same file.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("LOG", getString(R.string.deletedlog));
                editor.commit();

            }
        };

        settingsSection = this.newSection(getString(R.string.action_settings),R.drawable.ic_settings_black , new Intent(this, SettingsActivity.class));
        aboutSection = this.newSection(getString(R.string.action_about), R.drawable.ic_info_outline_black, new Intent(this, AboutActivity.class));
        helpSection = this.newSection(getString(R.string.action_help), R.drawable.ic_help_black, new Intent(this, HelpActivity.class));

        delSection = this.newSection(getString(R.string.action_delete), R.drawable.ic_delete_black, listen);

        // With no ALIAS saved yet, the section gets a fixed label instead of showing the
        // "first_time" default.
        if(temp.equals("first_time")){

            section = this.newSection("Meine Website", target);

        }else{
            section = this.newSection(temp, target);
        }
        // Only the main section is added as a regular section; the four others go to the bottom
        // group.
        addSection(section);
        this.addBottomSection(delSection);

        this.addBottomSection(settingsSection);
        this.addBottomSection(helpSection);
        this.addBottomSection(aboutSection);






    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the action bar gets no option items of its
        // own.
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
