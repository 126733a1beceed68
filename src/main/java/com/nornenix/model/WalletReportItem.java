/*
 * A mutable holder of eleven strings, all null until set, and every value stays as the text it was
 * set with. Which fields are filled depends on the report that built the row; the others stay
 * null.
 */
package com.nornenix.model;

/** One row of the wallet report (NPWalletReport) or of the settlement report (NPSettlementReport). */
public class WalletReportItem {
    private String transactionId;
    private String date;
    private String accountNo;
    /**
     * amount and charge are separate strings, so a total of the two has to be parsed and added by
     * the caller.
     */
    private String amount;
    private String bankRefNo;
    private String status;
    private String message;
    /**
     * transferMode, ifsc and message are stored unchanged, and nothing checks them against each
     * other.
     */
    private String transferMode;
    private String charge;
    private String ifsc;
    private String bankName;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBankRefNo() {
        return bankRefNo;
    }

    public void setBankRefNo(String bankRefNo) {
        this.bankRefNo = bankRefNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(String transferMode) {
        this.transferMode = transferMode;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
