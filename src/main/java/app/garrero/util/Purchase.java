/*
 * Holds only the sku string given to the constructor and returns it through getSku.
 */
package app.garrero.util;

/**
 * One purchase of a sku.
 */
public class Purchase {

    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
