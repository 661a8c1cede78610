/*
 * Plain mutable record of one store item: its SKU, display text, price text and two flags.
 * InAppHelper fills price, title and description from inventory details, and sets owned as
 * purchases are found or consumed; consumable decides whether a found purchase gets consumed.
 */
package com.evbedex;

public class IApp {
    private String title = "";
    private String description = "";
    private String mSku = "0";
    private String mPrice = "";
    /**
     * Defaults to true, so an item is consumed after purchase unless set otherwise.
     */
    private boolean consumable = true;
    private boolean owned = false;


    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return title;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
