package com.lorrero.rfb;

/**
 * No setters or constructor, so every field keeps its default of 0.
 */
public class RfbPointerEvent {
    private int eventId;
    private int modifiers;
    private int pointerX;
    private int pointerY;

    public int getX() {
        return pointerX;
    }

    public int getY() {
        return pointerY;
    }

    /**
     * Returns the integer argument for Event
     * 
     * @return Event id
     */
    public int getId() {
        return eventId;
    }

    /**
     * Returns the modifiers that were pressed during the event. e.g. CTRL + Key
     * 
     * @return An int representing the modifier keys
     */
    public int getModifiers() {
        return modifiers;
    }
}
