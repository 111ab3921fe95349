/* Stand-in for the In-app Billing helper's ru.miterix.saver.util.Inventory: the user's purchases. Always empty:
   nothing is ever bought through the billing stand-in. */
package ru.miterix.saver.util;

public class Inventory {

    Inventory() {
    }

    /**
     * @return always null: there are no purchases
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
