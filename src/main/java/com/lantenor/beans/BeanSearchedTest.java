/*
 * Carries a list reply as status, message and entries of id, name, price and details, all as text.
 * The reply fields are read-only here. The only setter is setIsSelected on an entry, so the
 * selection mark is the one value the client changes.
 */
package com.lantenor.beans;

import java.util.List;

/**
 * Reply of getDiagnostics, getPackagesNew, getEmergencyServices and getSpeciality. isSelected is
 * the list row's check mark, kept on the client only.
 */
public class BeanSearchedTest {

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

        private String id;
        private String name;
        private String price;
        private String details;
        /**
         * Starts false for every entry, so a freshly read list shows no rows checked.
         */
        private boolean isSelected;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getDetails() {
            return details;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }
}
