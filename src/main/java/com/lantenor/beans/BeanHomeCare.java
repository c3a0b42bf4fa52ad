/*
 * Holds the home-care reply as a status, a message and a list of entries, each with id, name,
 * gender and price as text. Only status and the list have getters, and no method here sets any
 * field.
 */
package com.lantenor.beans;

import java.util.List;

/**
 * Reply of getHomeCare: the home-care visits on offer, gender "M" or "F".
 */
public class BeanHomeCare {

    private String status;
    private String message;
    private List<JsonArrayEntity> jsonArray;

    public String getStatus() {
        return status;
    }

    public List<JsonArrayEntity> getJsonArray() {
        return jsonArray;
    }

    public static class JsonArrayEntity {

        private String id;
        private String name;
        private String gender;
        /**
         * Price is kept as a String, so any arithmetic on it needs the caller to parse it first.
         */
        private String price;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getPrice() {
            return price;
        }
    }
}
