package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Models a profile response: a status and message header plus a list of profile records held by
 * reference, each a flat set of string fields with no validation. The list form means a single
 * profile is read as element 0, so callers must first check that the list is neither null nor
 * empty.
 */
public class BeanProfileDetails implements Serializable {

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
     * Static and Serializable so that each profile record serializes along with the enclosing
     * response.
     */
    public static class JsonArrayEntity implements Serializable {

        private String consumer_user_id;
        /**
         * Mobile and email are stored exactly as set; no format or uniqueness is checked.
         */
        private String mobile;
        private String user_type_id;
        private String fname;
        private String lname;
        private String email;
        private String image;
        private String profile_id;
        private String gender;
        /**
         * gender, login_type and user_type_id are free text codes; no set of allowed values is
         * defined here, so comparisons belong to the caller.
         */
        private String login_type;

        public void setConsumer_user_id(String consumer_user_id) {
            this.consumer_user_id = consumer_user_id;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setUser_type_id(String user_type_id) {
            this.user_type_id = user_type_id;
        }

        public void setFname(String fname) {
            this.fname = fname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setProfile_id(String profile_id) {
            this.profile_id = profile_id;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setLogin_type(String login_type) {
            this.login_type = login_type;
        }

        public String getConsumer_user_id() {
            return consumer_user_id;
        }

        public String getMobile() {
            return mobile;
        }

        public String getUser_type_id() {
            return user_type_id;
        }

        public String getFname() {
            return fname;
        }

        public String getLname() {
            return lname;
        }

        public String getEmail() {
            return email;
        }

        public String getImage() {
            return image;
        }

        public String getProfile_id() {
            return profile_id;
        }

        public String getGender() {
            return gender;
        }

        public String getLogin_type() {
            return login_type;
        }
    }
}
