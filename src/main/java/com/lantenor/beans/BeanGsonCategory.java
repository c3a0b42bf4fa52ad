package com.lantenor.beans;

import java.util.List;

/**
 * Reply of getCategory: one tile per service type (PHARMACY, DIAGNOSTICS, HEALTHPACKAGES, HOMECARE,
 * EMERGENCY, FINDDOCTOR, STORAGE) with its caption.
 */
public class BeanGsonCategory {

    private String status;
    private String message;
    private List<JsonArrayEntity> jsonArray;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<JsonArrayEntity> getJsonArray() {
        return jsonArray;
    }

    public static class JsonArrayEntity {

        private String type;
        private String name;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
}
