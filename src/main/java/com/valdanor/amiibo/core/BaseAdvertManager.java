/*
 * Bundles the Context, slot parameters and parsed ad content that every ad type needs, and
 * subclasses add their own callbacks. No equals override is shown, so maps such as the
 * dispatcher's screen sizes key instances by identity.
 */
package com.valdanor.amiibo.core;

import android.content.Context;

import com.valdanor.amiibo.AdvertParam;
import com.valdanor.amiibo.entity.Advert;

/**
 * 各类广告共用的部分：Context、广告位参数、广告内容
 */
public class BaseAdvertManager {

    private final Context context;
    private final AdvertParam advertParam;
    private final Advert advert;

    public BaseAdvertManager(Context context, AdvertParam advertParam, Advert advert) {
        this.context = context;
        this.advertParam = advertParam;
        this.advert = advert;
    }

    public Context getContext() {
        return context;
    }

    public AdvertParam getAdvertParam() {
        return advertParam;
    }

    public Advert getAdvert() {
        return advert;
    }
}
