/*
 * Serializable bean for one deal: its SKU, title, description, quantity, whole-group flag, a list
 * of package names and a price text. Both constructors start with an empty package list and an
 * empty price string, so callers can add packages and read the price without a null check.
 */
package com.peltera.watchface.rewards.data;

import java.io.Serializable;
import java.util.ArrayList;

public class CollectionDeal implements Serializable {

    /**
     * Serialized forms carry this id, and reading data written with a different value fails.
     */
    private static final long serialVersionUID = 1L;

    // Variables
    private String dealSku;
    private String dealTitle;
    private String dealDescription;
    private int dealQty;
    private boolean dealIsEntireGroup;
    private ArrayList<String> dealPackages;
    private String dealPrice;

    /**
     * Leaves SKU, title and description null and quantity at 0.
     */
    public CollectionDeal() {
        this.dealPackages = new ArrayList<String>();
        this.dealPrice = "";
    }

    public CollectionDeal(String dealSku, String dealTitle, String dealDescription, int dealQty, boolean dealIsEntireGroup) {
        this.dealSku = dealSku;
        this.dealTitle = dealTitle;
        this.dealDescription = dealDescription;
        this.dealQty = dealQty;
        this.dealIsEntireGroup = dealIsEntireGroup;
        this.dealPackages = new ArrayList<String>();
        this.dealPrice = "";
    }

    public String getDealTitle() {
        return dealTitle;
    }

    public void setDealTitle(String dealTitle) {
        this.dealTitle = dealTitle;
    }

    public String getDealDescription() {
        return dealDescription;
    }

    public void setDealDescription(String dealDescription) {
        this.dealDescription = dealDescription;
    }

    public String getDealSku() {
        return dealSku;
    }

    public void setDealSku(String dealSku) {
        this.dealSku = dealSku;
    }

    public int getDealQty() {
        return dealQty;
    }

    public void setDealQty(int dealQty) {
        this.dealQty = dealQty;
    }

    public boolean isDealIsEntireGroup() {
        return dealIsEntireGroup;
    }

    public void setDealIsEntireGroup(boolean dealIsEntireGroup) {
        this.dealIsEntireGroup = dealIsEntireGroup;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter this deal.
     */
    public ArrayList<String> getDealPackages() {
        return dealPackages;
    }

    /**
     * Appends without checking for duplicates or empty names.
     */
    public void addDealPackage(String packageName) {
        dealPackages.add(packageName);
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(String dealPrice) {
        this.dealPrice = dealPrice;
    }
}
