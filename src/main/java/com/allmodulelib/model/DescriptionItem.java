package com.allmodulelib.model;

/**
 * Stands in for the row bean of the companion "allmodulelib" module (not in this tree): the text
 * the velsalio spinner adapters show, main and alternate.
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
