/*
 * Wraps a HashMap from sku to Purchase. Only code in this package can create one or add to it, and
 * adding a purchase for a sku already present replaces the earlier entry.
 */
package app.garrero.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reports as owned, by sku.
 */
public class Inventory {

    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The owned purchase of sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
