/*
 * Holds the address-list reply as status, message and a list of address entries, where every
 * value, coordinates included, is a String. Both the outer class and the entry class implement
 * Serializable, which Java serialization needs for the nested entries as well as the outer object.
 * Entries expose getters for nine of their thirteen fields and one setter, for isdefault, so the
 * default mark is the only entry value the client can change through methods.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the get-all-address service: the user's saved addresses, the same keys the add-address
 * request sends. isdefault is "1" for the default address. The app writes the bean back with Gson,
 * so every key is kept.
 */
public class BeanUserAddress implements Serializable {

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

    public static class JsonArrayEntity implements Serializable {

        private String id;
        private String id_user;
        private String name;
        private String house_number;
        private String building;
        private String address;
        private String mobile;
        private String email;
        /**
         * latitude and longitude are text, so a caller needing numbers must parse them and handle
         * an empty or null value itself.
         */
        private String latitude;
        private String longitude;
        private String status;
        private String isdefault;
        private String location_id;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getHouse_number() {
            return house_number;
        }

        public String getBuilding() {
            return building;
        }

        public String getAddress() {
            return address;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getIsdefault() {
            return isdefault;
        }

        public void setIsdefault(String isdefault) {
            this.isdefault = isdefault;
        }

        public String getLocation_id() {
            return location_id;
        }
    }
}
