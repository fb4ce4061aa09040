/*
 * Parses one ad from the server's JSON into final fields at construction, and the rest of the
 * class is read-only getters. A missing string key becomes an empty string through optString,
 * except videoUrl, which stays null when absent. A missing imgList leaves an empty list. A missing
 * appDetail leaves appDetail null, so readers must check it before use.
 */
package com.valdanor.amiibo.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告内容，从广告服务器下发的 JSON 读取
 */
public class Advert {

    private final String impID;
    private final int videoCountdownNumber;   //倒计时秒数
    private final String logoName;
    private final String description;
    private final String button;
    private final String iconUrl;
    private final String videoUrl;
    private final String videoBackgroundUrl;
    private final List<String> imgList = new ArrayList<>();
    private final String packageName;         //被推广应用的包名
    private final String downloadUrl;         //被推广应用的下载地址
    private final AppDetail appDetail;

    public Advert(JSONObject json) {
        impID = json.optString("impId");
        // optInt yields 0 when the key is missing or not a number.
        videoCountdownNumber = json.optInt("videoCountdownNumber");
        logoName = json.optString("logoName");
        description = json.optString("description");
        button = json.optString("button");
        iconUrl = json.optString("iconUrl");
        videoUrl = json.optString("videoUrl", null);
        videoBackgroundUrl = json.optString("videoBackgroundUrl");
        // The null check sits in the loop condition, so an absent array skips the loop and imgList
        // stays empty; optString(i) turns a non-string element into its string form.
        JSONArray images = json.optJSONArray("imgList");
        for (int i = 0; images != null && i < images.length(); i++) {
            imgList.add(images.optString(i));
        }
        packageName = json.optString("packageName");
        downloadUrl = json.optString("downloadUrl");
        JSONObject detail = json.optJSONObject("appDetail");
        // Null rather than an empty AppDetail when the key is missing or is not an object.
        appDetail = detail == null ? null : new AppDetail(detail);
    }

    public String getImpID() {
        return impID;
    }

    public int getVideoCountdownNumber() {
        return videoCountdownNumber;
    }

    public String getLogoName() {
        return logoName;
    }

    public String getDescription() {
        return description;
    }

    public String getButton() {
        return button;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoBackgroundUrl() {
        return videoBackgroundUrl;
    }

    /**
     * Returns the field's own list rather than a copy, so a change made by one caller is seen by
     * every other reader.
     */
    public List<String> getImgList() {
        return imgList;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public AppDetail getAppDetail() {
        return appDetail;
    }
}
