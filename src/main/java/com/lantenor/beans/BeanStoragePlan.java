/*
 * Mutable holder for one subscription plan, with a getter and setter for each of its fourteen
 * fields and no logic of its own. The identifiers and the isActive and isPaid flags are longs, so
 * an instance that was never set reads them as 0. The amount, the upload and size limits and every
 * date are kept as text, so any comparison or arithmetic needs the caller to parse them first.
 */
package com.lantenor.beans;

/**
 * One storage subscription plan, mapped by hand from GetStoragSubscriptPlans
 * (JSONParser.parseStorageSubscriptPlans) and by TableStoragePlan.
 */
public class BeanStoragePlan {

    private long id;
    private long typeId;
    private String type;
    /**
     * amount, maxUploads and maxStorageSize are Strings even though they hold quantities. The
     * class does no parsing or range checks, so an empty or non-numeric value passes through
     * unchanged.
     */
    private String amount;
    private String maxUploads;
    private String maxStorageSize;
    private String fromDate;
    private String toDate;
    private String details;
    private String expiryDate;
    /**
     * isActive and isPaid are long flags rather than booleans, stored and read back exactly as
     * callers assign them.
     */
    private long isActive;
    private long isPaid;
    private String createdDate;
    private String modifiedDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getMaxUploads() {
        return maxUploads;
    }

    public void setMaxUploads(String maxUploads) {
        this.maxUploads = maxUploads;
    }

    public String getMaxStorageSize() {
        return maxStorageSize;
    }

    public void setMaxStorageSize(String maxStorageSize) {
        this.maxStorageSize = maxStorageSize;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public long getIsActive() {
        return isActive;
    }

    public void setIsActive(long isActive) {
        this.isActive = isActive;
    }

    public long getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(long isPaid) {
        this.isPaid = isPaid;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
