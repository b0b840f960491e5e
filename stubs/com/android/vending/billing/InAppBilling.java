/*
 * Stand-in for Google Play in-app billing, which cannot run here. It sells nothing: every
 * product answers "not bought", and a purchase is refused. Only a test's own call to setBought
 * marks a product as bought.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public class InAppBilling {

    private static final Set<String> bought = new HashSet<>();

    public static synchronized boolean isBought(String sku) {
        return bought.contains(sku);
    }

    /**
     * Asks to buy a product. Returns whether it was sold: never, here.
     */
    public static boolean purchase(String sku) {
        return false;
    }

    /**
     * For tests only: marks a product as bought (or not).
     */
    public static synchronized void setBought(String sku, boolean isBought) {
        if (isBought) {
            bought.add(sku);
        } else {
            bought.remove(sku);
        }
    }
}
