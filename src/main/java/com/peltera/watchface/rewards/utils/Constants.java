/*
 * Holds the shared constants for the rewards code: request codes, Firestore collection names, the
 * field keys written into documents, the preference file name and keys, watch-face package
 * identifiers, a SKU string and a key string. Every member is a public static final primitive or
 * String literal. That makes each one a compile-time constant copied into the classes that use it.
 * Renaming a field key here changes which document field later writes use, and documents already
 * stored keep the old name.
 */
package com.peltera.watchface.rewards.utils;

public class Constants {

    // Permission Request Codes
    public static final int PERM_REQUEST_GPS = 1;
    public static final int PERM_REQUEST_WRITE = 2;

    // Firebase Collections
    public static final String COLLECTION_USERS = "collectionUsers";
    public static final String COLLECTION_WATCHFACE = "collectionWatchfaces";
    public static final String COLLECTION_PROMO_CODE = "collectionPromoCodes";
    public static final String COLLECTION_FEATURES = "collectionFeatures";
    public static final String COLLECTION_DEALS = "collectionDeals";

    // Firebase Collection Fields
    public static final String FIELD_WATCHFACE = "watchfacePackage";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_DISPLAY_NAME = "displayName";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PHOTO_URL = "photoUrl";
    public static final String FIELD_REGISTRATION_DATE = "registrationDate";
    public static final String FIELD_INVALID_PURCHASES = "invalidPurchases";
    public static final String FIELD_INVALID_USER = "invalidUser";
    public static final String FIELD_PROMO_CODE_LIST = "promoCodeList";
    public static final String FIELD_PREMIUM_WATCHFACE_LIST = "premiumWatchfaceList";
    public static final String FIELD_PROMO_CODES_USED = "promoCodesUsed";
    public static final String FIELD_PROMO_CODES_BONUS = "promoCodesBonus";
    public static final String FIELD_PROMO_CODES_AVAILABLE = "promoCodesAvailable";
    public static final String FIELD_PURCHASED_SKUS = "purchasedSkus";
    public static final String FIELD_WATCHFACE_ORIGINAL_COUNT = "watchfaceOriginalCount";
    public static final String FIELD_PREMIUM_WATCHFACE_COUNT = "premiumWatchfaceCount";
    public static final String FIELD_INSTALLED_WATCHFACES = "installedWatchfaces";

    /**
     * Keys for watch-face documents; promo-code documents reuse these four keys alongside their
     * own.
     */
    public static final String FIELD_WATCHFACE_PACKAGE = "watchfacePackage";
    public static final String FIELD_WATCHFACE_NAME = "watchfaceName";
    public static final String FIELD_WATCHFACE_SCREENSHOT = "watchfaceScreenshot";
    public static final String FIELD_WATCHFACE_GIF = "watchfaceGif";

    /**
     * Promo-code document keys: the list of codes, the expiry taken from the file name, the credit
     * count and the number of codes.
     */
    public static final String FIELD_PROMO_CODE_ARRAY = "promoCodesArray";
    public static final String FIELD_PROMO_EXPIRY = "promoCodeExpiry";
    public static final String FIELD_PROMO_CREDITS = "promoCodeCredits";
    public static final String FIELD_PROMO_QUANTITY = "promoCodeQuantity";

    /**
     * Feature document keys; the packages and deals values are stored as the whole string arrays
     * read from their CSV rows.
     */
    public static final String FIELD_FEATURE_NAME = "featureName";
    public static final String FIELD_FEATURE_TITLE = "featureTitle";
    public static final String FIELD_FEATURE_DESCRIPTION = "featureDescription";
    public static final String FIELD_FEATURE_BANNER = "featureBanner";
    public static final String FIELD_FEATURE_PACKAGES = "featurePackages";
    public static final String FIELD_FEATURE_EXPIRY = "featureExpiry";
    public static final String FIELD_FEATURE_SALE = "featureIsSale";
    public static final String FIELD_FEATURE_ID = "featureId";
    public static final String FIELD_FEATURE_DEALS = "featureDeals";

    /**
     * Deal document keys, keyed per deal by its SKU.
     */
    public static final String FIELD_DEAL_SKU = "dealSku";
    public static final String FIELD_DEAL_TITLE = "dealTitle";
    public static final String FIELD_DEAL_DESCRIPTION = "dealDescription";
    public static final String FIELD_DEAL_QTY = "dealQty";
    public static final String FIELD_DEAL_ENTIREGROUP = "dealIsEntireGroup";
    public static final String FIELD_DEAL_PACKAGES = "dealPackages";
    public static final String FIELD_DEAL_PRICE = "dealPrice";

    public static final int REQUEST_SETTINGS = 1;


    // Shared Preferences
    public static final String SHARED_PREF_NAME = "Rewards_Prefs";

    public static final String MASTER_IS_OK_TO_ADD = "masterIsOkToAdd";
    public static final String MASTER_ON_OFF = "masterOnOff";
    public static final String MASTER_REQUIREMENT = "requirement";
    public static final String MASTER_EXPIRY_AMOUNT_DAYS = "expiryAmountDays";
    public static final String MASTER_ACTIVE_DATE = "masterActiveDate";

    /**
     * A long default; the L suffix is needed because the value is larger than an int can hold.
     */
    public static final long MASTER_START_DATE_DEFAULT = 1516035566288L;

    /**
     * Prefix to which a promo code is appended to build a redemption link; it already ends with
     * the query parameter's equals sign.
     */
    public static final String PROMO_CODE_DEEP_LINK = "https://play.google.com/redeem?code=";

    /**
     * SKU string for earned promo codes, followed by watch-face package identifiers that share one
     * package prefix.
     */
    public static final String EARNED_PROMO_CODE_SKU = "earnedPromoCode";
    public static final String BLACK_GLASS = "com.peltera.watchface.blackglass";
    public static final String METAL_GEARS = "com.peltera.watchface.metalgears";
    public static final String OPEN_GEARS = "com.peltera.watchface.opengears";
    public static final String WATCHR = "com.peltera.watchface.watchr";

    /**
     * Base64-encoded public key held as one unbroken literal; changing any character changes the
     * decoded key.
     */
    public static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoV+RIl8kJygB89kdfhwt3gqvwFKyg7mORVnQ9HRsOo/h/wmlv7+ZMlecXUi9Oabz1T5U0zm4YNjQkQTBCPf6Y0LGMxR7/jJJa96mr2neAQXYbbxWyNtycMGgnqjMXs1P2+r1Stw07bNP4Lxq/1zgAmk+PChJAIomjaTsDoPs3LOtSnIjfYTtomJROvYMRIFpCX5zXvxkwfSoqWL+POG1cJbw7HaPhCJQ7ryEb5RRStW2eMrC1UEXWfUGk1hX4mm49uKqHfiDf8Z7Hv9v+c1UtfjVn4bNeMvrRgxtVlp+7Qfa/luZtu8yL0RwYqKhfR6+W2ARHBzyR8o2v3FpXlq3DQIDAQAB";




}
