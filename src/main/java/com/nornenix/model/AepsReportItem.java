/*
 * A mutable holder of twelve strings, each with a getter and a setter. Nothing is validated or
 * converted, so amounts and dates stay as the text they were set with, and every field is null
 * until its setter runs.
 */
package com.nornenix.model;

/** One row of the AEPS transaction report (NPAEPSReport fills it, AepsReportAdapter shows it). */
public class AepsReportItem {
    private String trnId;
    private String trnDate;
    private String trnType;
    private String uidVid;
    private String mobileNo;
    private String bankName;
    private String amount;
    /**
     * AepsReportAdapter puts this value in its bankRefNo view.
     */
    private String brNo;
    private String status;
    private String frName;
    private String ccf;
    /**
     * Shown in the row's balance view; like amount it is text, so any sum over rows has to parse
     * it first.
     */
    private String availableBalance;

    public String getTrnId() {
        return trnId;
    }

    public void setTrnId(String trnId) {
        this.trnId = trnId;
    }

    public String getTrnDate() {
        return trnDate;
    }

    public void setTrnDate(String trnDate) {
        this.trnDate = trnDate;
    }

    public String getTrnType() {
        return trnType;
    }

    public void setTrnType(String trnType) {
        this.trnType = trnType;
    }

    public String getUidVid() {
        return uidVid;
    }

    public void setUidVid(String uidVid) {
        this.uidVid = uidVid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBrNo() {
        return brNo;
    }

    public void setBrNo(String brNo) {
        this.brNo = brNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFrName() {
        return frName;
    }

    public void setFrName(String frName) {
        this.frName = frName;
    }

    public String getCcf() {
        return ccf;
    }

    public void setCcf(String ccf) {
        this.ccf = ccf;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }
}
