/*
 * Stand-in for the navigation drawer library, which no registry here serves: one drawer row, with
 * its title, its icon (0 for none) and its target (a Fragment, an Intent or a listener).
 */
package it.neokree.materialnavigationdrawer.elements;

public class MaterialSection {
    public final String title;
    public final int icon;
    public final Object target;

    public MaterialSection(String title, int icon, Object target) {
        this.title = title;
        this.icon = icon;
        this.target = target;
    }
}
