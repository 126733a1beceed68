/*
 * A mutable pair of strings, both null until set; value is kept as text, so whoever totals the
 * chosen amounts has to parse it.
 */
package com.nornenix.model;

/**
 * One AMTOPT entry of NPWA_UBBillVerify (AMTNM as name, AMTVAL as value), shown by CheckedBillAdapter.
 */
public class AmountOption {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
