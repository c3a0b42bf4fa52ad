/*
 * Models a placed-order list response: a status and message header plus a list of order summaries.
 * Unlike the detail bean, each summary has no child lists, only flat string fields, so it carries
 * less data per order.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

public class BeanPlacedOrderList implements Serializable {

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
     * Shares the simple name JsonArrayEntity with the nested class in BeanPlacedOrderDetails, but
     * the two are unrelated types; qualify them when both are imported.
     */
    public static class JsonArrayEntity implements Serializable {

        private String order_id;
        /**
         * Used as spelled; getPlcaed_at and setPlcaed_at carry the same spelling, so the bean
         * property name is plcaed_at, and any key matched to it must match that spelling.
         */
        private String plcaed_at;
        private String image;
        private String name;
        private String order_status;
        private String provider;
        private String reason;

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public void setPlcaed_at(String plcaed_at) {
            this.plcaed_at = plcaed_at;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrder_status(String order_status) {
            this.order_status = order_status;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getPlcaed_at() {
            return plcaed_at;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getOrder_status() {
            return order_status;
        }

        public String getProvider() {
            return provider;
        }

        public String getReason() {
            return reason;
        }
    }
}
