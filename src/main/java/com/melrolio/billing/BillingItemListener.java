package com.melrolio.billing;

/**
 * Callback that BillingItem.setItems invokes on each listener after replacing the catalog.
 */
public interface BillingItemListener {
    public void onBillingItemsUpdate();
}
