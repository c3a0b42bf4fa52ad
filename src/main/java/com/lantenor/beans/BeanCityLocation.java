/*
 * Holds a reply with a status, a message and a list of cities. Each city carries an id, a name,
 * and a latitude and longitude stored as strings. Only getters exist, and message has none.
 */
package com.lantenor.beans;

import java.util.List;

/**
 * Reply of getLocation: the cities the app serves.
 */
public class BeanCityLocation {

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
        private String city_name;
        private String latitude;
        private String longitude;

        public String getId() {
            return id;
        }

        public String getCity_name() {
            return city_name;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
