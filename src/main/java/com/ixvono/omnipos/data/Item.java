/*
 * Mutable record for one row of the items table, with the category name added when it is joined
 * in.
 */
package com.ixvono.omnipos.data;

public class Item {
    public int id, businessId;
    public String name, sku, barcode, description, expiryDate, status, createdAt;
    public int categoryId;
    public double orderPrice;
    public double price;
    public int quantity;
    public boolean taxable, supplierHasVat;
    public String categoryName;
}
