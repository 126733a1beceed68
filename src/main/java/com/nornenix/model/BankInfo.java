/*
 * Holds a bank's two long identifiers and its name; both identifiers read 0 until set.
 */
package com.nornenix.model;

/** One bank of an AEPS1Service.ashx bank list: BankID in NPSelfBank, IIN in NPAeps. */
public class BankInfo {
    private long bankId;
    private long iin;
    private String bankName;

    public long getBankId() {
        return bankId;
    }

    public void setBankId(long bankId) {
        this.bankId = bankId;
    }

    public long getIin() {
        return iin;
    }

    public void setIin(long iin) {
        this.iin = iin;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /** The dropdown row and the autocomplete filter use the bank name. */
    @Override
    public String toString() {
        // ArrayAdapter draws and filters rows by toString, so typing HDF narrows the list to a
        // bank whose name starts with HDF.
        return bankName;
    }
}
