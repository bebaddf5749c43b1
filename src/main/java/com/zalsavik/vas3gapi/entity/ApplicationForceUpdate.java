package com.zalsavik.vas3gapi.entity;

public class ApplicationForceUpdate {

    private int code;
    private String message;
    private boolean success;
    private boolean force;
    private int versionCode;
    private String url;
    private String messageTitle;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isForce() {
        return force;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUrl() {
        return url;
    }

    public String getMessageTitle() {
        return messageTitle;
    }
}
