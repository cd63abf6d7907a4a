/*
 * Stores the splash ad in a disk-backed Repository under external storage, and keeps carousel ads
 * only in memory. getInstance creates a single shared instance on first call and ignores later
 * contexts. saveSplash, getSplash and clear all work on one entry key. getSplash and clear log
 * failures instead of throwing, so getSplash returns null when reading or casting fails.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.bean.AdsBean;

/**
 * 用户广告数据仓库 .
 */
public class ADRespository {
    private String PATH = "";

    private Repository repository;
    /**
     * Created lazily by getInstance without locking; the directory is fixed by the first caller's
     * context.
     */
    private static ADRespository instance;
    /**
     * The single key under which the splash ad is stored, read and removed.
     */
    private final String ENTRY_KEY = "splash_ad";
    /**
     * Held only in memory, so it is lost when the process ends.
     */
    private AdsBean carouselAds = new AdsBean();

    private ADRespository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    private void buildPath(Context context) {
        // Storage root is fixed at first construction, e.g. "<external storage>/cyveren/<package
        // name>/ads/".
        PATH = Environment.getExternalStorageDirectory() + "/cyveren"
                + "/" + context.getPackageName() + "/ads/";
    }

    public static ADRespository getInstance(Context context) {
        if (instance == null) {
            instance = new ADRespository(context);
        }
        return instance;
    }

    public void saveSplash(AdsBean.AdBean ad) {
        repository.addEntry(ENTRY_KEY, ad);
    }

    public AdsBean.AdBean getSplash() {
        AdsBean.AdBean ad = null;
        try {
            ad = (AdsBean.AdBean) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }


        return ad;
    }

    public void setCarouselAds(AdsBean ads) {
        carouselAds = ads;
    }

    public void clear() {
        try {
            repository.remove(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * A null set through setCarouselAds yields a fresh empty AdsBean on each call; it is not
     * stored.
     */
    public AdsBean getCarouselAds() {
        if (carouselAds == null) {
            return new AdsBean();
        }
        return carouselAds;
    }
}
