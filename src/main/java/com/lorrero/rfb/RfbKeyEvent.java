package com.lorrero.rfb;

/**
 * No setters or constructor, so pressed stays true and codes, modifiers and action flag keep their
 * zero defaults.
 */
public class RfbKeyEvent {
    private char keyChar;
    private int keyCode;

    public char getKeyChar() {
        return keyChar;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isPressed() {
        return pressed;
    }

    private boolean pressed = true;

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

    /**
     * Returns whether the key is an action key.
     * 
     * @return true if the key is an action key
     */
    public boolean isActionKey() {
        return actionKey;
    }

    private int eventId;
    private int modifiers;
    private boolean actionKey;
}
