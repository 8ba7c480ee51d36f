/*
 * Stand-in for the navigation drawer library, which no registry here serves: only what
 * HomeActivity calls.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionListener {
    void onClick(MaterialSection section);
}
