package com.peltera.watchface.rewards.data;

/**
 * A premium watch face bought through billing, as PelteraData stores it.
 */
public class PremiumWatchFace {
    private String packageName;
    private String orderId;
    private long purchaseTime;

    public PremiumWatchFace(String packageName, String orderId, long purchaseTime) {
        this.packageName = packageName;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * "package,orderId,time": PelteraData joins these with "_" and splits them back on ",", so
     * neither separator may change.
     */
    @Override
    public String toString() {
        return packageName + "," + orderId + "," + purchaseTime;
    }
}
