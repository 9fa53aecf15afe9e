/*
 * Serializable bean for a feature entry: name, title, description, banner, a package list, a sale
 * flag, expiry text, a list of deal SKUs and a numeric id. It can be built empty, from ready-made
 * lists, or from raw strings and arrays. With raw input, the flag and id are parsed, and empty
 * entries are dropped from both arrays.
 */
package com.peltera.watchface.rewards.data;

import java.io.Serializable;
import java.util.ArrayList;

public class CollectionFeature implements Serializable {

    private static final long serialVersionUID = 1L;

    // Variables
    private String featureName;
    private String featureTitle;
    private String featureDescription;
    private String featureBanner;
    private ArrayList<String> featurePackages;
    private boolean featureIsSale;
    private String featureExpiry;
    private ArrayList<String> featureDeals;
    private int featureId;

    /**
     * Sets the text fields to empty strings rather than null and both lists to empty lists, but
     * leaves expiry null.
     */
    public CollectionFeature() {
        this.featureName = "";
        this.featureTitle = "";
        this.featureDescription = "";
        this.featureBanner = "";
        this.featurePackages = new ArrayList<String>();
        this.featureIsSale = false;
        this.featureExpiry = null;
        this.featureDeals = new ArrayList<String>();
        this.featureId = 0;
    }

    /**
     * Keeps the caller's list objects rather than copies, so later changes to those lists show up
     * here.
     */
    public CollectionFeature(String featureName, String featureTitle, String featureDescription, String featureBanner,
                             ArrayList<String> featurePackages, boolean featureIsSale, String featureExpiry,
                             ArrayList<String> featureDeals, int featureId) {
        this.featureName = featureName;
        this.featureTitle = featureTitle;
        this.featureDescription = featureDescription;
        this.featureBanner = featureBanner;
        this.featurePackages = featurePackages;
        this.featureIsSale = featureIsSale;
        this.featureExpiry = featureExpiry;
        this.featureDeals = featureDeals;
        this.featureId = featureId;
    }

    /**
     * In the string form, isSale is true only for "true" in any letter case. id must be a decimal
     * integer, or parseInt throws NumberFormatException. Both arrays go through the setup methods
     * below.
     */
    public CollectionFeature(String featureName, String featureTitle, String featureDescription, String featureBanner,
                             String[] packages, String isSale, String featureExpiry, String[] deals,
                             String id) {
        this.featureName = featureName;
        this.featureTitle = featureTitle;
        this.featureDescription = featureDescription;
        this.featureBanner = featureBanner;
        setupPackages(packages);
        this.featureIsSale = Boolean.parseBoolean(isSale);
        this.featureExpiry = featureExpiry;
        setupDealSkus(deals);
        this.featureId = Integer.parseInt(id);
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureTitle() {
        return featureTitle;
    }

    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public void setFeatureDescription(String featureDescription) {
        this.featureDescription = featureDescription;
    }

    public String getFeatureBanner() {
        return featureBanner;
    }

    public void setFeatureBanner(String featureBanner) {
        this.featureBanner = featureBanner;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getFeaturePackages() {
        return featurePackages;
    }

    public void setFeaturePackages(ArrayList<String> featurePackages) {
        this.featurePackages = featurePackages;
    }

    /**
     * Replaces the list with a new one that holds the non-empty entries in order, e.g. {"a", "",
     * "b"} gives [a, b]. Duplicates are kept, and a null array or a null element throws.
     */
    public void setupPackages(String[] packages) {
        featurePackages = new ArrayList<String>();
        for (String s : packages) {
            if (s.length() > 0) {
                featurePackages.add(s);
            }
        }
    }

    public boolean isFeatureIsSale() {
        return featureIsSale;
    }

    public void setFeatureIsSale(boolean featureIsSale) {
        this.featureIsSale = featureIsSale;
    }

    public String getFeatureExpiry() {
        return featureExpiry;
    }

    public void setFeatureExpiry(String featureExpiry) {
        this.featureExpiry = featureExpiry;
    }

    public ArrayList<String> getFeatureDeals() {
        return featureDeals;
    }

    public void setFeatureDeals(ArrayList<String> featureDeals) {
        this.featureDeals = featureDeals;
    }

    /**
     * Applies the same filtering as setupPackages to the deal SKUs, so an empty string never
     * becomes a SKU entry.
     */
    public void setupDealSkus(String[] skus) {
        featureDeals = new ArrayList<String>();
        for (String s : skus) {
            if (s.length() > 0) {
                featureDeals.add(s);
            }
        }
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }
}
