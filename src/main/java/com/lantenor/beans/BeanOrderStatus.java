package com.lantenor.beans;

/**
 * One step of an order's progress strip; done (with its date) once the order reached it.
 */
public class BeanOrderStatus {

    private String statusName;
    private String sequence;
    private String date;
    private boolean isDone;

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setIsDone(boolean isDone) {
        this.isDone = isDone;
    }
}
