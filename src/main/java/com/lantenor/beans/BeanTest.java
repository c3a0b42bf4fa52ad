package com.lantenor.beans;

import java.io.Serializable;

/**
 * One ordered item (test, package, home-care visit, emergency service or speciality): its id, name,
 * list price and discounted price as text, and its index in the search list.
 */
public class BeanTest implements Serializable {

    private String id;
    private String testName;
    private String testPrice;
    private String newTestPrice;
    private int position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestPrice() {
        return testPrice;
    }

    public void setTestPrice(String testPrice) {
        this.testPrice = testPrice;
    }

    public String getNewTestPrice() {
        return newTestPrice;
    }

    public void setNewTestPrice(String newTestPrice) {
        this.newTestPrice = newTestPrice;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
