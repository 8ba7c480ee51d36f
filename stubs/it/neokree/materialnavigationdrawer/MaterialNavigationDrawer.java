/*
 * Stand-in for the navigation drawer library, which no registry here serves: a plain DrawerLayout
 * with a header image, the sections and, under them, the bottom sections; only what HomeActivity
 * calls.
 */
package it.neokree.materialnavigationdrawer;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public abstract class MaterialNavigationDrawer extends ActionBarActivity {

    // the frame that shows the selected section's fragment
    private static final int CONTENT_ID = 0x00ff0001;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private DrawerLayout drawer;
    private ImageView header;
    private LinearLayout sections;
    private LinearLayout bottomSections;
    private MaterialSection firstSection;

    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawer = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT_ID);
        drawer.addView(content, new DrawerLayout.LayoutParams(MATCH, MATCH));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        header = new ImageView(this);
        header.setAdjustViewBounds(true);
        panel.addView(header, new LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT));
        sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        panel.addView(sections, new LinearLayout.LayoutParams(MATCH, 0, 1));
        bottomSections = new LinearLayout(this);
        bottomSections.setOrientation(LinearLayout.VERTICAL);
        panel.addView(bottomSections);
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        drawer.addView(panel, new DrawerLayout.LayoutParams(width, MATCH, GravityCompat.START));

        setContentView(drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init(savedInstanceState);
        if (firstSection != null) {
            select(firstSection);
        }
    }

    public MaterialSection newSection(String title, Fragment target) {
        return new MaterialSection(title, 0, target);
    }

    public MaterialSection newSection(String title, int icon, Intent target) {
        return new MaterialSection(title, icon, target);
    }

    public MaterialSection newSection(String title, int icon, MaterialSectionListener target) {
        return new MaterialSection(title, icon, target);
    }

    public void addSection(MaterialSection section) {
        if (firstSection == null) {
            firstSection = section;
        }
        addRow(sections, section);
    }

    public void addBottomSection(MaterialSection section) {
        addRow(bottomSections, section);
    }

    public void setDrawerHeaderImage(Drawable image) {
        header.setImageDrawable(image);
    }

    /**
     * In the library, the learning pattern opens the drawer by itself on the first launches until
     * the user opens it. This stub has no such pattern, so the call changes nothing.
     */
    public void disableLearningPattern() {
        // the drawer starts closed anyway
    }

    public void allowArrowAnimation() {
        // the home button stays as it is
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawers();
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addRow(LinearLayout list, final MaterialSection section) {
        TextView row = new TextView(this);
        row.setText(section.title);
        row.setCompoundDrawablesWithIntrinsicBounds(section.icon, 0, 0, 0);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setCompoundDrawablePadding(padding);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(section);
                drawer.closeDrawers();
            }
        });
        list.addView(row);
    }

    private void select(MaterialSection section) {
        if (section.target instanceof Fragment) {
            getFragmentManager().beginTransaction().replace(CONTENT_ID, (Fragment) section.target).commit();
            setTitle(section.title);
        } else if (section.target instanceof Intent) {
            startActivity((Intent) section.target);
        } else {
            ((MaterialSectionListener) section.target).onClick(section);
        }
    }
}
