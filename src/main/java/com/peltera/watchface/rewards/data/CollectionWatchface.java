/*
 * Serializable holder for one watch face's package name, display name, screenshot and GIF values.
 * It has an empty constructor for setting fields one by one and a full constructor that sets all
 * four.
 */
package com.peltera.watchface.rewards.data;

import java.io.Serializable;

public class CollectionWatchface implements Serializable {

    /**
     * Checked when deserializing; stored data written with a different id is rejected.
     */
    private static final long serialVersionUID = 1L;

    // Variables
    private String watchfacePackage;
    private String watchfaceName;
    private String watchfaceScreenshot;
    private String watchfaceGif;

    public CollectionWatchface() {
    }

    public CollectionWatchface(String watchfacePackage, String watchfaceName, String watchfaceScreenshot, String watchfaceGif) {
        this.watchfacePackage = watchfacePackage;
        this.watchfaceName = watchfaceName;
        this.watchfaceScreenshot = watchfaceScreenshot;
        this.watchfaceGif = watchfaceGif;
    }

    public String getWatchfacePackage() {
        return watchfacePackage;
    }

    public void setWatchfacePackage(String watchfacePackage) {
        this.watchfacePackage = watchfacePackage;
    }

    public String getWatchfaceName() {
        return watchfaceName;
    }

    public void setWatchfaceName(String watchfaceName) {
        this.watchfaceName = watchfaceName;
    }

    public String getWatchfaceScreenshot() {
        return watchfaceScreenshot;
    }

    public void setWatchfaceScreenshot(String watchfaceScreenshot) {
        this.watchfaceScreenshot = watchfaceScreenshot;
    }

    public String getWatchfaceGif() {
        return watchfaceGif;
    }

    public void setWatchfaceGif(String watchfaceGif) {
        this.watchfaceGif = watchfaceGif;
    }
}
