/*
 * Holds one redeemed promo code together with the watch face it applies to: package, name,
 * screenshot and gif references, the code's expiry text, the acquired SKU and a time stored as a
 * long. Either constructor sets every field, and setters can change any of them later without
 * checks. Only the SKU getter alters what it returns, turning a null SKU into an empty string.
 * toString reads the raw fields, so a null SKU prints as "null" there.
 */
package com.peltera.watchface.rewards.data;

public class UsedPromoCode {
    private String watchfacePackage;
    private String watchfaceName;
    private String promoCode;
    private String watchfaceScreenshot;
    private String watchfaceGif;
    private String promoCodeExpiry;
    private String aquiredSku;
    /**
     * Stays 0 when the seven-argument constructor is used; only the eight-argument constructor or
     * setDateAquired gives it another value.
     */
    private long dateAquired;

    /**
     * Leaves dateAquired at 0, so a caller that needs an acquisition time must pass it later
     * through setDateAquired.
     */
    public UsedPromoCode(String watchfacePackage, String watchfaceName, String promoCode, String watchfaceScreenshot,
                         String watchfaceGif, String promoCodeExpiry, String aquiredSku) {
        this.watchfacePackage = watchfacePackage;
        this.watchfaceName = watchfaceName;
        this.promoCode = promoCode;
        this.watchfaceScreenshot = watchfaceScreenshot;
        this.watchfaceGif = watchfaceGif;
        this.promoCodeExpiry = promoCodeExpiry;
        this.aquiredSku = aquiredSku;
        this.dateAquired = 0;
    }

    public UsedPromoCode(String watchfacePackage, String watchfaceName, String promoCode, String watchfaceScreenshot,
                         String watchfaceGif, String promoCodeExpiry, String aquiredSku, long dateAquired) {
        this.watchfacePackage = watchfacePackage;
        this.watchfaceName = watchfaceName;
        this.promoCode = promoCode;
        this.watchfaceScreenshot = watchfaceScreenshot;
        this.watchfaceGif = watchfaceGif;
        this.promoCodeExpiry = promoCodeExpiry;
        this.aquiredSku = aquiredSku;
        this.dateAquired = dateAquired;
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

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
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

    /**
     * Returns an empty string in place of null, so callers can compare or concatenate the SKU
     * without a null check; the stored field itself stays null.
     */
    public String getAquiredSku() {
        if (aquiredSku == null) {
            return "";
        } else {
            return aquiredSku;
        }
    }

    public void setAquiredSku(String aquiredSku) {
        this.aquiredSku = aquiredSku;
    }

    public long getDateAquired() {
        return dateAquired;
    }

    public void setDateAquired(long dateAquired) {
        this.dateAquired = dateAquired;
    }

    @Override
    public String toString() {
        // Joins all eight fields with underscores in declaration order; for example package p,
        // name n, code c, screenshot s, gif g, expiry e, SKU null and date 0 gives
        // p_n_c_s_g_e_null_0, because this reads the field and not getAquiredSku.
        return "" + watchfacePackage + "_" + watchfaceName + "_" + promoCode + "_" + watchfaceScreenshot + "_" + watchfaceGif + "_" + promoCodeExpiry + "_" + aquiredSku + "_" + dateAquired;
    }
}
