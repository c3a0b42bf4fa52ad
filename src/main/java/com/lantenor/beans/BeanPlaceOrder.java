/*
 * Gathers everything needed to place one order in a mutable bean. It holds ids for the consumer,
 * the consumer's address, the category, the provider category and the provider address, along with
 * patient name and age, order date and time, promo code and amounts. It also holds lists of
 * product lines and attached media, each entry being a small nested Serializable bean. Every value
 * is a string or a list held by reference, with no validation or computation, so the code that
 * fills the bean decides what is consistent.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * With no constructor declared, the default no-argument one exists and every field starts null
 * until its setter is called.
 */
public class BeanPlaceOrder implements Serializable {

    private String email_id;
    private String promocode;
    private String category_id;
    private String consumer_user_id;
    private String consumer_address_id;
    private String provider_category_id;
    private String provider_address_id;
    private String patient_name;
    private String patient_age;
    private String order_date;
    private String order_time;
    /**
     * Both lists are stored and returned as the same instances, so adding to a list after calling
     * the setter changes the order this bean describes.
     */
    private List<ProductArrayEntity> productArray;
    private List<MediaArrayEntity> mediaArray;
    private String order_id;
    /**
     * totalamount and finalamount are separate strings; neither is computed from productArray or
     * promocode here, so the filler must keep them consistent with the product lines.
     */
    private String totalamount;

    public String getEmail_id() {
        return email_id;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(String totalamount) {
        this.totalamount = totalamount;
    }

    /**
     * Reads a field declared further down the class body; Java lets instance methods use fields
     * declared later, so where finalamount sits has no effect.
     */
    public String getFinalamount() {
        return finalamount;
    }

    public void setFinalamount(String finalamount) {
        this.finalamount = finalamount;
    }

    /**
     * Null until setFinalamount is called, the same default as every other field.
     */
    private String finalamount;

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setConsumer_user_id(String consumer_user_id) {
        this.consumer_user_id = consumer_user_id;
    }

    public void setConsumer_address_id(String consumer_address_id) {
        this.consumer_address_id = consumer_address_id;
    }

    public void setProvider_category_id(String provider_category_id) {
        this.provider_category_id = provider_category_id;
    }

    public void setProvider_address_id(String provider_address_id) {
        this.provider_address_id = provider_address_id;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    /**
     * Any string, including null, is accepted; no age range is enforced.
     */
    public void setPatient_age(String patient_age) {
        this.patient_age = patient_age;
    }

    /**
     * Date and time are kept as two independent strings with no format check.
     */
    public void setOrder_date(String order_date) {
        this.order_date = order_date;
    }

    public void setOrder_time(String order_time) {
        this.order_time = order_time;
    }

    public void setProductArray(List<ProductArrayEntity> productArray) {
        this.productArray = productArray;
    }

    public void setMediaArray(List<MediaArrayEntity> mediaArray) {
        this.mediaArray = mediaArray;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getConsumer_user_id() {
        return consumer_user_id;
    }

    public String getConsumer_address_id() {
        return consumer_address_id;
    }

    public String getProvider_category_id() {
        return provider_category_id;
    }

    public String getProvider_address_id() {
        return provider_address_id;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public String getPatient_age() {
        return patient_age;
    }

    public String getOrder_date() {
        return order_date;
    }

    public String getOrder_time() {
        return order_time;
    }

    public List<ProductArrayEntity> getProductArray() {
        return productArray;
    }

    public List<MediaArrayEntity> getMediaArray() {
        return mediaArray;
    }

    /**
     * One product line of the order. product_price, new_price and qty are strings, so a line total
     * must be computed by the caller after parsing, for example qty "2" and new_price "150" give
     * 300.
     */
    public static class ProductArrayEntity implements Serializable {

        private String product_price;
        private String new_price;
        private String product_id;
        private String product_name;
        private String product_details;
        private String qty;
        /**
         * Free text with no meaning assigned in this class.
         */
        private String details1;

        public String getProduct_price() {
            return product_price;
        }

        public void setProduct_price(String product_price) {
            this.product_price = product_price;
        }

        public String getNew_price() {
            return new_price;
        }

        public void setNew_price(String new_price) {
            this.new_price = new_price;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public void setProduct_name(String product_name) {
            this.product_name = product_name;
        }

        public void setProduct_details(String product_details) {
            this.product_details = product_details;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public void setDetails1(String details1) {
            this.details1 = details1;
        }

        public String getProduct_id() {
            return product_id;
        }

        public String getProduct_name() {
            return product_name;
        }

        public String getProduct_details() {
            return product_details;
        }

        public String getQty() {
            return qty;
        }

        public String getDetails1() {
            return details1;
        }

    }

    /**
     * media_url and media_type are stored separately, and nothing checks the URL form or that the
     * type matches the media.
     */
    public static class MediaArrayEntity implements Serializable {

        private String media_url;
        private String media_type;
        private String details1;

        public void setMedia_url(String media_url) {
            this.media_url = media_url;
        }

        public void setMedia_type(String media_type) {
            this.media_type = media_type;
        }

        public void setDetails1(String details1) {
            this.details1 = details1;
        }

        public String getMedia_url() {
            return media_url;
        }

        public String getMedia_type() {
            return media_type;
        }

        public String getDetails1() {
            return details1;
        }
    }
}
