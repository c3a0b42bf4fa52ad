/*
 * Mutable holder for one promo code, with a getter and setter for each of its nine fields and no
 * logic of its own. The numeric fields (id, discount, isUsed) are primitives, so an unset value
 * reads as 0 rather than null. The dates and the type strings start null.
 */
package com.lantenor.beans;

/**
 * An applied promo code, mapped by hand from the apply-promo reply (JSONParser.parsePromocode) and
 * cached in the PROMOCODE table. isUsed is 1 once an order used it.
 */
public class BeanPromocode {

    private long id;
    private String promoCode;
    private String discountType;
    /**
     * discount is a double whose meaning depends on discountType; this class interprets neither.
     */
    private double discount;
    private String details;
    private String startDate;
    private String endDate;
    /**
     * isUsed is a long flag, not a boolean, and a fresh instance reads 0 until setIsUsed is
     * called.
     */
    private long isUsed;
    private String categoryType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public long getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(long isUsed) {
        this.isUsed = isUsed;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }
}
