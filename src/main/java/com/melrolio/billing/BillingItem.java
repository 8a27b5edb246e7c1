/*
 * Holds one static catalog of purchasable items along with each item's own fields. setItems
 * replaces the catalog and then notifies every registered BillingItemListener, while getBySKU and
 * getSKUs scan whichever list is current. setPrice splits a market price string into a currency
 * symbol and a numeric amount. Title and description return their _CN variants when
 * MelrolioUtil.isCN() is true and that variant is non-empty.
 */
package com.melrolio.billing;

import android.text.TextUtils;

import com.melrolio.util.MelrolioUtil;

import java.util.ArrayList;

public final class BillingItem {

    /**
     * Kept in registration order; contains makes repeated registration of an equal listener a
     * no-op.
     */
    private static ArrayList<BillingItemListener> listeners =
        new ArrayList<BillingItemListener>();

    public static void addBillingItemListener(BillingItemListener listener) {
        if (listener == null) throw new NullPointerException();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(BillingItemListener listener) {
        listeners.remove(listener);
    }

    private static void onItemsUpdate() {
        int count = listeners.size();
        if (count==0) return;
        
        // Callbacks iterate over an array copy, so a listener that adds or removes listeners
        // during its callback cannot disturb the loop.
        BillingItemListener[] ones = listeners.toArray(new BillingItemListener[count]);
        for (BillingItemListener one : ones) {
            one.onBillingItemsUpdate();
        }
    }
    
    public static void setItems(ArrayList<BillingItem> items) {
        // The caller's list is stored without copying, so later changes to it show through
        // getItems; listeners fire only after the assignment.
        BillingItem.items = items;
        onItemsUpdate();
    }

    private static ArrayList<BillingItem> items = new ArrayList<BillingItem>();

    public static ArrayList<BillingItem> getItems() {
        return items;
    }

    /**
     * Returns the first item whose sku equals the argument, or null; the argument must be
     * non-null, since equals is called on it.
     */
    public static BillingItem getBySKU(String sku) {
        for (BillingItem item : items) {
            if (sku.equals(item.sku)) {
                return item;
            }
        }
        return null;
    }
    
    public static ArrayList<String> getSKUs() {
        ArrayList<String> skus = new ArrayList<String>();
        for(BillingItem item : items) {
            skus.add(item.sku);
        }
        return skus;
    }
    
    /*
     * Product ID on market.
     */
    private String sku;
    public String getSku() {
        return sku;
    }
    public void setSku(String sku) {
        this.sku = sku;
    }
    
    private String price;

    public String getPrice() {
        return price;
    }

    /**
     * The price must be non-null and non-empty after trimming, because charAt(0) is read.
     */
    public void setPrice(String price) {
        price = price.trim();
        this.price = price;

        int index = 0;
        boolean success = false;
        int len = price.length();
        // Digit first: the split point moves left from the end; for "1.99 $", index 5 gives symbol
        // "$" and parses "1.99". Symbol first: it moves right from 1; for "US$1.99", splits at 1
        // and 2 fail to parse, and 3 gives "US$" and 1.99.
        if (Character.isDigit(price.charAt(0))) {
            index = len - 1;
            while (index > 0 && !success) {
                try {
                    moneySymbol = price.substring(index).trim();
                    money = Double.parseDouble(price.substring(0, index).trim());
                    success = true;
                } catch (NumberFormatException e) {
                    index--;
                }
            }

        } else {
            index = 1;
            while (index < len && !success) {
                try {
                    moneySymbol = price.substring(0, index).trim();
                    money = Double.parseDouble(price.substring(index).trim());
                    success = true;
                } catch (NumberFormatException e) {
                    index++;
                }
            }
        }
    }

    /*
     * Product title displayed on market.
     */
    private String title;
    private String title_CN;
    /**
     * Returns the Chinese title only when isCN is true and title_CN is non-empty; otherwise falls
     * back to title, even if that is null.
     */
    public String getTitle() {
        if (MelrolioUtil.isCN() && !TextUtils.isEmpty(title_CN)) {
            return title_CN;
        }
        return title;
    }
    public void setTitle(String title) {
    	this.title = title;
    }
    public void setTitle_CN(String title_CN) {
        this.title_CN = title_CN;
    }

    /*
     * Product description displayed on market.
     */
    private String description;
    private String description_CN;
    /**
     * Same fallback rule as getTitle, applied to description_CN.
     */
    public String getDescription() {
        if (MelrolioUtil.isCN() && !TextUtils.isEmpty(description_CN)) {
            return description_CN;
        }
        return description;
    }
    public void setDescription(String description) {
    	this.description = description;
    }
    public void setDescription_CN(String description_CN) {
        this.description_CN = description_CN;
    }
    
    /*
     * Product icon resource id. eg: R.drawable.icon_gold
     */
    private int icon;
    public int getIcon() {
        return icon;
    }
    public void setIcon(int icon) {
        this.icon = icon;
    }

    private int coin;
    public int getCoin() {
        return coin;
    }
    public void setCoin(int coin) {
        this.coin = coin;
    }

    private int bonus;
    public int getBonus() {
        return bonus;
    }
    public void setBonus(int bonus) {
        this.bonus = bonus;
    }
    
    private String tip;
    public String getTip() {
        return tip;
    }
    public void setTip(String tip) {
        this.tip = tip;
    }
    
    private int id;
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    
    /*
     * The money symbol of Unit Price that you see in the market.
     * eg: ¥
     */
    private String moneySymbol;
    /**
     * moneySymbol and money have no setters; they change only as a side effect of setPrice.
     */
    public String getMoneySymbol() {
        return moneySymbol;
    }
    
    /*
     * eg: 1.99
     */
    private double money;
    public double getMoney() {
        return money;
    }

}
