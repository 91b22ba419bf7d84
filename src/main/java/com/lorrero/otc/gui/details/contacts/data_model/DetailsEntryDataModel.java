package com.lorrero.otc.gui.details.contacts.data_model;

import com.lorrero.otc.gui.details.contacts.DetailsEntry;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * Backs one row of the contact details list. The DetailsEntry view reads its texts, colors,
 * visibilities, icon and background from here, and gets its callbacks through setDetailsEntry.
 */
public abstract class DetailsEntryDataModel {
   
    public interface DetailsEntryDataModelObserver extends OtcObserver {
    }

    /**
     * configure all callbacks <br>
     * @param pDetailsEntry details entry item to update 
     */
    abstract public void setDetailsEntry(DetailsEntry pDetailsEntry);

    /**
     * method to implement to return primary text to display
     * @return the main text 
     */
    abstract public String getMainText();

    /**
     * method to implement to return secondary text to display
     * @return the subtext
     */
    abstract public String getSubText();

    /**
     * method to implement to return icon ressource id
     * @return the icon id
     */
    abstract public int getIconRessource();

    /**
     * method to return if we draw the left background
     * @return true if we draw the left side
     */
    abstract public boolean isLeftBackground();
    
    /**
     * Colors are color resource ids. Visibilities are View visibility constants.
     */
    abstract public int getMainTextColor();
    abstract public int getSubTextColor();
    abstract public int getMainTextVisibility();
    abstract public int getSubTextVisibility();
    abstract public int getIconVisibility();
    
    /**
     * add observer to configure all events of the GUI item
     */
    abstract public void addObservers();

    /**
     * delete observer to deconfigure all events of the GUI item
     */
    abstract public void deleteObservers();
}
