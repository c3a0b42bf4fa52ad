/*
 * Models a placed-order detail response. A status and message header owns a list of orders, and
 * each order owns three child lists: products, a status history and media. All values are strings
 * held as given, and every list is stored and returned by reference. The nested classes are static
 * and Serializable, so the full tree serializes together.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

public class BeanPlacedOrderDetails implements Serializable {

    private String status;
    private String message;
    /**
     * May be null or empty; one order detail and many are represented the same way, so readers
     * must check size before calling get(0).
     */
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
     * One order, holding its status, reason, provider and image as plain text plus three child
     * lists that are independent of each other.
     */
    public static class JsonArrayEntity implements Serializable {

        private String order_id;
        private String created;
        private String image;
        private String name;
        /**
         * order_status and reason are not linked by any rule here; a reason can be present for any
         * status or absent.
         */
        private String order_status;
        private String provider;
        private String reason;
        private List<ProductArrayEntity> productArray;
        /**
         * Each history entry repeats an order_id, but nothing checks that it equals this parent's
         * order_id; entries keep whatever order the list was given.
         */
        private List<OrderHistoryEntity> orderHistory;
        private List<OrderMediaEntity> orderMedia;

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public void setCreated(String created) {
            this.created = created;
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

        public void setProductArray(List<ProductArrayEntity> productArray) {
            this.productArray = productArray;
        }

        public void setOrderHistory(List<OrderHistoryEntity> orderHistory) {
            this.orderHistory = orderHistory;
        }

        public void setOrderMedia(List<OrderMediaEntity> orderMedia) {
            this.orderMedia = orderMedia;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getCreated() {
            return created;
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

        public List<ProductArrayEntity> getProductArray() {
            return productArray;
        }

        public List<OrderHistoryEntity> getOrderHistory() {
            return orderHistory;
        }

        public List<OrderMediaEntity> getOrderMedia() {
            return orderMedia;
        }

        /**
         * A distinct type from BeanPlaceOrder.ProductArrayEntity despite the same simple name.
         * Neither can be assigned to the other, and code using both must qualify the names. This
         * one adds modified, created and details2 and has no price fields.
         */
        public static class ProductArrayEntity implements Serializable {

            private String product_id;
            private String modified;
            private String created;
            private String product_name;
            private String product_details;
            private String qty;
            private String details1;
            private String details2;

            public void setProduct_id(String product_id) {
                this.product_id = product_id;
            }

            public void setModified(String modified) {
                this.modified = modified;
            }

            public void setCreated(String created) {
                this.created = created;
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

            public void setDetails2(String details2) {
                this.details2 = details2;
            }

            public String getProduct_id() {
                return product_id;
            }

            public String getModified() {
                return modified;
            }

            public String getCreated() {
                return created;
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

            public String getDetails2() {
                return details2;
            }
        }

        /**
         * One status change with its created timestamp text; o_status is a free string, so allowed
         * status values are not defined here.
         */
        public static class OrderHistoryEntity implements Serializable {

            private String order_id;
            private String created;
            private String o_status;

            public void setOrder_id(String order_id) {
                this.order_id = order_id;
            }

            public void setCreated(String created) {
                this.created = created;
            }

            public void setO_status(String o_status) {
                this.o_status = o_status;
            }

            public String getOrder_id() {
                return order_id;
            }

            public String getCreated() {
                return created;
            }

            public String getO_status() {
                return o_status;
            }
        }

        /**
         * One media item of the order; it repeats the order_id like the history entries, with the
         * same absence of any cross-check.
         */
        public static class OrderMediaEntity implements Serializable {

            private String order_id;
            private String created;
            private String media_url;
            private String media_type;

            public void setOrder_id(String order_id) {
                this.order_id = order_id;
            }

            public void setCreated(String created) {
                this.created = created;
            }

            public void setMedia_url(String media_url) {
                this.media_url = media_url;
            }

            public void setMedia_type(String media_type) {
                this.media_type = media_type;
            }

            public String getOrder_id() {
                return order_id;
            }

            public String getCreated() {
                return created;
            }

            public String getMedia_url() {
                return media_url;
            }

            public String getMedia_type() {
                return media_type;
            }
        }
    }
}
