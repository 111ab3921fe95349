/* Stand-in for the In-app Billing helper's ru.miterix.saver.util.Purchase: a bought item. The billing stand-in
   never makes one. */
package ru.miterix.saver.util;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
