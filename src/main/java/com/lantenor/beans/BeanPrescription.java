/*
 * Plain mutable holder for one attached prescription image: two file paths, free-text fields
 * (details, title, description, tags, patient) and two flags. Each field has a getter and setter
 * pair except isLocal, which can only be set. The class implements Serializable and every field is
 * a String or boolean, so Java serialization covers the whole object without extra code.
 */
package com.lantenor.beans;

import java.io.Serializable;

/**
 * One prescription image attached to an order: the marked-up copy (imagePath), its source file
 * (originalImgPath), a note, the details typed for storage, and whether to save it to storage.
 */
public class BeanPrescription implements Serializable {

    /**
     * imagePath and originalImgPath are kept apart so the marked-up copy and its source file can
     * differ; both start null.
     */
    private String imagePath;
    private String originalImgPath;
    private String details;
    private String title;
    private String description;
    private String tags;
    private String patient;
    /**
     * upload starts false like any boolean field, so an image is not marked for saving until
     * setUpload(true) is called.
     */
    private boolean upload;
    private boolean isLocal;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getOriginalImgPath() {
        return originalImgPath;
    }

    public void setOriginalImgPath(String originalImgPath) {
        this.originalImgPath = originalImgPath;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }
}
