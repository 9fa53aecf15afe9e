/*
 * Describes one watch face shown by the app: its name, screenshot and store link, whether it is
 * available now, an animated gif reference, and a feature flag. The two full constructors tie the
 * feature flag to the gif, so a face with an empty gif is never a feature when built through them.
 * The setters, including setFeature, apply no such rule.
 */
package com.peltera.watchface.rewards.data;

public class WatchFace {
    private String name;
    private String screenshot;
    private String playUrl;
    private boolean availableNow;
    private String animatedGif;
    private boolean isFeature;

    /**
     * Leaves every string null and both flags false until the setters fill them in.
     */
    public WatchFace(){

    }

    public WatchFace(String name, String screenshot, String playUrl, boolean availableNow, String animatedGif) {
        this.name = name;
        this.screenshot = screenshot;
        this.playUrl = playUrl;
        this.availableNow = availableNow;
        this.animatedGif = animatedGif;
        // Calls equals on animatedGif, so a null gif throws NullPointerException; an empty gif
        // makes the face a non-feature and any other value makes it a feature.
        if(animatedGif.equals("")){
            isFeature=false;
        }else {
            isFeature = true;
        }
    }

    public WatchFace(String name, String screenshot, String playUrl, boolean availableNow, String animatedGif, boolean isFeature) {
        this.name = name;
        this.screenshot = screenshot;
        this.animatedGif = animatedGif;
        this.playUrl = playUrl;
        this.availableNow = availableNow;
        // The caller's isFeature is kept only when a gif is present; with an empty gif a requested
        // true is replaced by false.
        if(animatedGif.equals("")){
            this.isFeature = false;
        }else {
            this.isFeature = isFeature;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public boolean isAvailableNow() {
        return availableNow;
    }

    public void setAvailableNow(boolean availableNow) {
        this.availableNow = availableNow;
    }

    public String getAnimatedGif() {
        return animatedGif;
    }

    public void setAnimatedGif(String animatedGif) {
        this.animatedGif = animatedGif;
    }

    public boolean isFeature() {
        return isFeature;
    }

    /**
     * Sets the flag directly, without the gif check the constructors apply.
     */
    public void setFeature(boolean feature) {
        isFeature = feature;
    }
}
