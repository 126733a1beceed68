/*
 * One flat holder serves several kinds of record, so any one use fills only some of the seventeen
 * fields and leaves the rest at their defaults: null for each String and 0 for ubServices. There
 * is no equals or hashCode, so two items with the same values are different keys in a set or map,
 * and list searches match only the same object. Nothing is parsed or checked, so amounts and dates
 * stay as the text they were set with.
 */
package com.nornenix.model;

/** One service type, biller or utility transaction, as the lists, the cache and the reports use it. */
public class ServiceItem {
    private String serviceId;
    private String serviceName;
    private String smsCode;
    private String serviceType;
    private String operatorId;
    private String serviceMode;
    /**
     * This is the only int field, so it reads 0 rather than null when a record never sets it; 0
     * cannot tell an unset value from a real zero.
     */
    private int ubServices;
    private String opeRemarks;
    /**
     * serviceTypeId and serviceTypeName are separate from serviceId and serviceName, and one item
     * can carry both pairs at once.
     */
    private String serviceTypeId;
    private String serviceTypeName;
    /**
     * Each setter writes only its own field and never clears or fills another, so these fields are
     * independent of the ones above.
     */
    private String transactionId;
    private String transactionDate;
    private String providerId;
    private String customerNo;
    /**
     * This is text, not a number: a caller that sums or compares amounts must parse it and handle
     * a null from items that never set it.
     */
    private String amount;
    private String statusDescription;
    private String statusMessage;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(String serviceMode) {
        this.serviceMode = serviceMode;
    }

    public int getUbServices() {
        return ubServices;
    }

    public void setUbServices(int ubServices) {
        this.ubServices = ubServices;
    }

    public String getOpeRemarks() {
        return opeRemarks;
    }

    public void setOpeRemarks(String opeRemarks) {
        this.opeRemarks = opeRemarks;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public String getServiceTypeName() {
        return serviceTypeName;
    }

    public void setServiceTypeName(String serviceTypeName) {
        this.serviceTypeName = serviceTypeName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
