/*
 * Reads the promoted app's name, developer, version, permission link and privacy policy link from
 * the nested appDetail object. A missing key becomes an empty string through optString.
 */
package com.valdanor.amiibo.entity;

import org.json.JSONObject;

/**
 * 被推广应用的信息
 */
public class AppDetail {

    private final String appName;
    private final String developer;
    private final String appVersion;
    private final String permissionLink;
    private final String privacyPolicyLink;

    /**
     * Advert calls this only when appDetail is a JSON object, so json is not null here.
     */
    public AppDetail(JSONObject json) {
        appName = json.optString("appName");
        developer = json.optString("developer");
        appVersion = json.optString("appVersion");
        permissionLink = json.optString("permissionLink");
        privacyPolicyLink = json.optString("privacyPolicyLink");
    }

    public String getAppName() {
        return appName;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPermissionLink() {
        return permissionLink;
    }

    public String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }
}
