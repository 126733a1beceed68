/*
 * A mutable title and int icon, which are null and 0 until set, and the getters return them
 * unchanged.
 */
package com.nornenix.model;

/** One tile of the home, settings and report grids: its title and icon. */
public class MenuItem2 {
    private String title;
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
