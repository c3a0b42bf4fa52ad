package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Models a provider-list response: a status and message header plus a flat list of provider rows.
 * Each row combines provider identity, an address with coordinates and distance, test pricing, a
 * general price, wait time and an offer period, all as strings. Values are neither parsed nor
 * related to one another here, and lists pass by reference.
 */
public class BeanProviderList implements Serializable {

    private String status;
    private String message;
    private List<JsonArrayEntity> jsonArray;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setJsonArray(List<JsonArrayEntity> jsonArray) {
        this.jsonArray = jsonArray;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<JsonArrayEntity> getJsonArray() {
        return jsonArray;
    }

    /**
     * One provider row. Fields that look numeric must be parsed before use, and nothing in the
     * class ties the test price fields to price.
     */
    public static class JsonArrayEntity implements Serializable {

        private String id;
        private String name;
        private String provider_category_id;
        private String provider_address_id;
        private String details;
        /**
         * distance, radius, lat and lng are text; for example, comparing distance against radius
         * needs both parsed first, such as "3.5" against "5" giving inside.
         */
        private String distance;
        private String radius;
        private String lat;
        private String lng;
        private String test_price;
        /**
         * Holds every test id in a single string; this class never splits it, so the separator
         * format is whatever the setter received.
         */
        private String test_ids;
        private String test_name;
        private String test_md_discount;
        private String test_md_price;
        private String test_discount;
        private String test_new_price;
        /**
         * Kept apart from test_price and test_new_price; none of them is derived from another
         * here.
         */
        private String price;
        private String wait_time;
        private String offer_type;
        private String offer_details;
        /**
         * from_date and to_date are unparsed text, with no check that the range is ordered or
         * current.
         */
        private String from_date;
        private String to_date;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProvider_category_id(String provider_category_id) {
            this.provider_category_id = provider_category_id;
        }

        public void setProvider_address_id(String provider_address_id) {
            this.provider_address_id = provider_address_id;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public void setRadius(String radius) {
            this.radius = radius;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public void setTest_price(String test_price) {
            this.test_price = test_price;
        }

        public void setTest_ids(String test_ids) {
            this.test_ids = test_ids;
        }

        public void setTest_name(String test_name) {
            this.test_name = test_name;
        }

        public void setTest_md_discount(String test_md_discount) {
            this.test_md_discount = test_md_discount;
        }

        public void setTest_md_price(String test_md_price) {
            this.test_md_price = test_md_price;
        }

        public void setTest_discount(String test_discount) {
            this.test_discount = test_discount;
        }

        public void setTest_new_price(String test_new_price) {
            this.test_new_price = test_new_price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setWait_time(String wait_time) {
            this.wait_time = wait_time;
        }

        public void setOffer_type(String offer_type) {
            this.offer_type = offer_type;
        }

        public void setOffer_details(String offer_details) {
            this.offer_details = offer_details;
        }

        public void setFrom_date(String from_date) {
            this.from_date = from_date;
        }

        public void setTo_date(String to_date) {
            this.to_date = to_date;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getProvider_category_id() {
            return provider_category_id;
        }

        public String getProvider_address_id() {
            return provider_address_id;
        }

        public String getDetails() {
            return details;
        }

        public String getDistance() {
            return distance;
        }

        public String getRadius() {
            return radius;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        public String getTest_price() {
            return test_price;
        }

        public String getTest_ids() {
            return test_ids;
        }

        public String getTest_name() {
            return test_name;
        }

        public String getTest_md_discount() {
            return test_md_discount;
        }

        public String getTest_md_price() {
            return test_md_price;
        }

        public String getTest_discount() {
            return test_discount;
        }

        public String getTest_new_price() {
            return test_new_price;
        }

        public String getPrice() {
            return price;
        }

        public String getWait_time() {
            return wait_time;
        }

        public String getOffer_type() {
            return offer_type;
        }

        public String getOffer_details() {
            return offer_details;
        }

        public String getFrom_date() {
            return from_date;
        }

        public String getTo_date() {
            return to_date;
        }
    }
}
