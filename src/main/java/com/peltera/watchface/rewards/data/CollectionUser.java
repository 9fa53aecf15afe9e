/*
 * Holds one user's profile and reward state: identity and contact fields, counts of faces and
 * promo codes, lists of promo codes, premium faces, purchased SKUs and invalid purchases, an
 * invalid flag and a registration time. There is only an empty constructor, so every field is
 * filled through setters. The promo code list getter and the purchased SKU list getter create an
 * empty list on first read; the premium face and invalid purchase getters return null until a list
 * is set.
 */
package com.peltera.watchface.rewards.data;

import java.util.ArrayList;

public class CollectionUser {

    // Variables
    private String userId;
    private String photoUrl;
    private String displayName;
    private String email;
    private int watchfaceOriginalCount;
    private int premiumWatchfaceCount;
    private int promoCodesAvailable;
    private int promoCodesBonus;
    private ArrayList<String> promoCodeList;
    private int promoCodesUsed;
    private ArrayList<String> premiumWatchfaceList;
    private int installedWatchfaces;
    private ArrayList<String> purchasedSkus;
    private ArrayList<String> invalidPurchases;
    private boolean invalidUser;
    /**
     * Zero marks an unset value, and getRegistrationDate substitutes its fallback for it, so a
     * stored 0 can never be read back.
     */
    private long registrationDate = 0;

    public CollectionUser() {}

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getWatchfaceOriginalCount() {
        return watchfaceOriginalCount;
    }

    public void setWatchfaceOriginalCount(int watchfaceOriginalCount) {
        this.watchfaceOriginalCount = watchfaceOriginalCount;
    }

    public int getPremiumWatchfaceCount() {
        return premiumWatchfaceCount;
    }

    public void setPremiumWatchfaceCount(int premiumWatchfaceCount) {
        this.premiumWatchfaceCount = premiumWatchfaceCount;
    }

    public int getPromoCodesAvailable() {
        return promoCodesAvailable;
    }

    public void setPromoCodesAvailable(int promoCodesAvailable) {
        this.promoCodesAvailable = promoCodesAvailable;
    }

    public int getPromoCodesBonus() {
        return promoCodesBonus;
    }

    public void setPromoCodesBonus(int promoCodesBonus) {
        this.promoCodesBonus = promoCodesBonus;
    }

    /**
     * Creates and keeps an empty list on first read, so callers can add to the result and the
     * additions stay on this user.
     */
    public ArrayList<String> getPromoCodeList() {
        if (promoCodeList != null)
            return promoCodeList;
        else {
            promoCodeList = new ArrayList<String>();
            return promoCodeList;
        }
    }

    public void setPromoCodeList(ArrayList<String> promoCodeList) {
        this.promoCodeList = promoCodeList;
    }

    public int getPromoCodesUsed() {
        return promoCodesUsed;
    }

    public void setPromoCodesUsed(int promoCodesUsed) {
        this.promoCodesUsed = promoCodesUsed;
    }

    /**
     * Unlike the promo code and SKU lists, this returns null until a list is set.
     */
    public ArrayList<String> getPremiumWatchfaceList() {
        return premiumWatchfaceList;
    }

    public void setPremiumWatchfaceList(ArrayList<String> premiumWatchfaceList) {
        this.premiumWatchfaceList = premiumWatchfaceList;
    }

    public int getInstalledWatchfaces() {
        return installedWatchfaces;
    }

    public void setInstalledWatchfaces(int installedWatchfaces) {
        this.installedWatchfaces = installedWatchfaces;
    }

    /**
     * Uses the same lazy creation as getPromoCodeList, so the result is never null and additions
     * are kept.
     */
    public ArrayList<String> getPurchasedSkus() {
        if (purchasedSkus != null)
            return purchasedSkus;
        else {
            purchasedSkus = new ArrayList<String>();
            return purchasedSkus;
        }
    }

    public void setPurchasedSkus(ArrayList<String> purchasedSkus) {
        this.purchasedSkus = purchasedSkus;
    }

    public boolean isInvalidUser() {
        return invalidUser;
    }

    public void setInvalidUser(boolean invalidUser) {
        this.invalidUser = invalidUser;
    }

    /**
     * Returns null until a list is set; no empty list is created here.
     */
    public ArrayList<String> getInvalidPurchases() {
        return invalidPurchases;
    }

    public void setInvalidPurchases(ArrayList<String> invalidPurchases) {
        this.invalidPurchases = invalidPurchases;
    }

    public long getRegistrationDate() {
        // Falls back to a fixed timestamp when no registration date was stored
        if (registrationDate == 0)
            return 1516035566288L;
        return registrationDate;
    }

    public void setRegistrationDate(long registrationDate) {
        this.registrationDate = registrationDate;
    }
}
