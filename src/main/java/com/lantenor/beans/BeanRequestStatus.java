package com.lantenor.beans;

/**
 * Generic write reply: status ("ok" on success) and the message shown to the user.
 */
public class BeanRequestStatus {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
