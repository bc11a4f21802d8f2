/*
 * Holds one cart line: the item's id and name, its selling and cost prices, the quantity and two
 * tax flags. Only the quantity can change after construction.
 */
package com.ixvono.omnipos.classes;

public class CartItem {
    private int itemId;
    private String name;
    private double price;     // Selling price
    private double orderPrice; // Cost price
    private int quantity;
    private boolean taxable;
    private boolean supplierHasVat;

    /**
     * Mind the argument order: orderPrice comes last, after the two flags, unlike the field order.
     */
    public CartItem(int itemId, String name, double price, int quantity, boolean taxable, boolean supplierHasVat, double orderPrice) {
        this.itemId = itemId;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.taxable = taxable;
        this.supplierHasVat = supplierHasVat;
        this.orderPrice = orderPrice;
    }

    // --- Getters ---

    public int getItemId() { return itemId; }
    public String getName() { return name; }
    public double getPrice() { return price; }

    public double getOrderPrice() { return orderPrice; }

    public int getQuantity() { return quantity; }
    public boolean isTaxable() { return taxable; }
    public boolean isSupplierHasVat() { return supplierHasVat; }

    // --- Setters ---

    public void setQuantity(int quantity) { this.quantity = quantity; }
}
