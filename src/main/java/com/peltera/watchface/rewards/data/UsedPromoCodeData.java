/*
 * Carries the same watch-face and promo-code fields as UsedPromoCode plus a user email placed
 * first, so each record names the user who holds the code. Unlike UsedPromoCode there is a single
 * constructor, and it requires the acquisition time. Setters change fields without checks, and
 * only the SKU getter alters what it returns.
 */
package com.peltera.watchface.rewards.data;

public class UsedPromoCodeData {
    private String userEmail;
    private String watchfacePackage;
    private String watchfaceName;
    private String promoCode;
    private String watchfaceScreenshot;
    private String watchfaceGif;
    private String promoCodeExpiry;
    private String aquiredSku;
    private long dateAquired;

    /**
     * Every field, including dateAquired, comes from the caller; nothing is defaulted or validated
     * here.
     */
    public UsedPromoCodeData(String userEmail, String watchfacePackage, String watchfaceName, String promoCode, String watchfaceScreenshot,
                             String watchfaceGif, String promoCodeExpiry, String aquiredSku, long dateAquired) {
        this.userEmail = userEmail;
        this.watchfacePackage = watchfacePackage;
        this.watchfaceName = watchfaceName;
        this.promoCode = promoCode;
        this.watchfaceScreenshot = watchfaceScreenshot;
        this.watchfaceGif = watchfaceGif;
        this.promoCodeExpiry = promoCodeExpiry;
        this.aquiredSku = aquiredSku;
        this.dateAquired = dateAquired;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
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
     * Maps a null SKU to an empty string so callers never receive null from this getter; the field
     * keeps its null.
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
        // Same underscore-joined layout as UsedPromoCode with the email in front; for example
        // email u, package p, name n, code c, screenshot s, gif g, expiry e, SKU k and date 5
        // gives u_p_n_c_s_g_e_k_5.
        return "" + userEmail + "_" + watchfacePackage + "_" + watchfaceName + "_" + promoCode + "_" + watchfaceScreenshot + "_" + watchfaceGif + "_" + promoCodeExpiry + "_" + aquiredSku + "_" + dateAquired;
    }
}
