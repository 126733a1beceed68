/*
 * Holds a bank's int identifier and its name, which are 0 and null until set.
 */
package com.nornenix.model;

/** One bank of the agent's bank list (NPWA_GetAgentBankList) in NPAepsFundsettlemnt's spinner. */
public class BankItem {
    private int bankId;
    private String bankName;

    public int getBankId() {
        return bankId;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /** The spinner row shows the bank name. */
    @Override
    public String toString() {
        // The spinner row text comes from here, so a test reads the bank name back through
        // getItemAtPosition.
        return bankName;
    }
}
