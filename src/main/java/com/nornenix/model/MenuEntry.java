/*
 * A mutable name and int icon, which are null and 0 until set; nothing in the class ties an entry
 * to a code.
 */
package com.nornenix.model;

/** A menu code's name and icon, looked up by code when the grids are built. */
public class MenuEntry {
    private String name;
    private int icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
