/*
 * Mutable holder for one stored file, with a getter and setter for each of its seventeen fields
 * and no logic of its own. The numeric identifiers (id, consumerUserId, categoryId, typeId,
 * subTypeId) are primitive longs, so an instance that never had them set reads 0, which matches
 * neither subtype 1 nor 2. Text fields, including the dates and storageUrl, start null and are
 * stored exactly as given.
 */
package com.lantenor.beans;

/**
 * One file in the user's storage, mapped by hand from GetMyFilesFromStorage (JSONParser.parseMyFile)
 * and by TableStoredFile. subTypeId 1 is a prescription image, 2 a report; checked is the list's
 * selection mark, kept on the client only.
 */
public class BeanStoredFile {

    private long id;
    private String uploadBy;
    private long consumerUserId;
    private long categoryId;
    private String packageName;
    private String description;
    private String storageUrl;
    private long typeId;
    /**
     * subTypeId is a long, so comparing it with a text code such as "1" needs a parse or a string
     * conversion first.
     */
    private long subTypeId;
    /**
     * tags is one String, not a list; this class does not split or normalise it, so any tag
     * matching is left to callers.
     */
    private String tags;
    private String userType;
    private String createdDate;
    private String modifiedDate;
    private String title;
    private String patientName;
    private String storageType;
    /**
     * checked starts false and changes only through setChecked, so a selection lasts as long as
     * the same instance is reused.
     */
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUploadBy() {
        return uploadBy;
    }

    public void setUploadBy(String uploadBy) {
        this.uploadBy = uploadBy;
    }

    public long getConsumerUserId() {
        return consumerUserId;
    }

    public void setConsumerUserId(long consumerUserId) {
        this.consumerUserId = consumerUserId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public long getSubTypeId() {
        return subTypeId;
    }

    public void setSubTypeId(long subTypeId) {
        this.subTypeId = subTypeId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
