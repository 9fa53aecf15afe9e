/*
 * Plain holder for a batch of promo codes tied to one watch face. It keeps the code strings, the
 * face's package, name, screenshot and GIF values, an expiry text, a credit count and a quantity.
 * Unlike the other models here, it does not implement Serializable.
 */
package com.peltera.watchface.rewards.data;

import java.util.ArrayList;

public class CollectionPromoCode {


    // Variables
    private ArrayList<String> promoCodesArray;
    private String watchfacePackage;
    private String watchfaceName;
    private String watchfaceScreenshot;
    private String watchfaceGif;
    private String promoCodeExpiry;
    private int promoCodeCredits;
    private int promoCodeQuantity;

    /**
     * Leaves every reference field null and both counts at zero, so each value must be set before
     * it is read.
     */
    public CollectionPromoCode() {}

    /**
     * Stores the given code list itself rather than a copy, so later changes by the caller show
     * through.
     */
    public CollectionPromoCode(ArrayList<String> promoCodesArray, String watchfacePackage, String watchfaceName,
                               String watchfaceScreenshot, String watchfaceGif, String promoCodeExpiry,
                               int promoCodeCredits, int promoCodeQuantity) {
        this.promoCodesArray = promoCodesArray;
        this.watchfacePackage = watchfacePackage;
        this.watchfaceName = watchfaceName;
        this.watchfaceScreenshot = watchfaceScreenshot;
        this.watchfaceGif = watchfaceGif;
        this.promoCodeExpiry = promoCodeExpiry;
        this.promoCodeCredits = promoCodeCredits;
        this.promoCodeQuantity = promoCodeQuantity;
    }

    /**
     * Returns null after the empty constructor until a list is set.
     */
    public ArrayList<String> getPromoCodesArray() {
        return promoCodesArray;
    }

    public void setPromoCodesArray(ArrayList<String> promoCodesArray) {
        this.promoCodesArray = promoCodesArray;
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

    public String getPromoCodeExpiry() {
        return promoCodeExpiry;
    }

    public void setPromoCodeExpiry(String promoCodeExpiry) {
        this.promoCodeExpiry = promoCodeExpiry;
    }

    public int getPromoCodeCredits() {
        return promoCodeCredits;
    }

    public void setPromoCodeCredits(int promoCodeCredits) {
        this.promoCodeCredits = promoCodeCredits;
    }

    public int getPromoCodeQuantity() {
        return promoCodeQuantity;
    }

    public void setPromoCodeQuantity(int promoCodeQuantity) {
        this.promoCodeQuantity = promoCodeQuantity;
    }
}
