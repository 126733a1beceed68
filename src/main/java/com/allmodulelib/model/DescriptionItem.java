/*
 * Holds two display strings, set once by the constructor and never changed; neither is checked, so
 * a null passed in comes back as null.
 */
package com.allmodulelib.model;

/**
 * A row of the velsalio spinner adapters: the text they show, main and alternate.
 */
public class DescriptionItem {
    private final String description;
    private final String altDescription;

    public DescriptionItem(String description, String altDescription) {
        this.description = description;
        this.altDescription = altDescription;
    }

    public String getDescription() {
        return description;
    }

    public String getAltDescription() {
        return altDescription;
    }
}
