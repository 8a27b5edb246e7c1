/*
 * Tests BillingItem's static catalogue and listeners, and its per-item price parsing and
 * locale-dependent text. The catalogue and listener list are static, so the first test removes its
 * listeners before ending. The second test restores the default locale in finally, so other tests
 * see the locale they started with.
 */
package com.melrolio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingItemTest {

    private static BillingItem item(String sku) {
        BillingItem item = new BillingItem();
        item.setSku(sku);
        return item;
    }

    @Test
    public void keepsTheCatalogueAndNotifiesListeners() {
        int[] counts = {0, 0};
        BillingItemListener first = () -> counts[0]++;
        BillingItemListener second = () -> counts[1]++;
        BillingItem.addBillingItemListener(first);
        // Adding first twice and counting a single call after setItems shows that a listener is
        // kept only once.
        BillingItem.addBillingItemListener(first);
        BillingItem.addBillingItemListener(second);
        // second is removed before setItems, so its count stays 0.
        BillingItem.removeListener(second);

        ArrayList<BillingItem> items = new ArrayList<>(List.of(item("gold"), item("gems")));
        // setItems is the call that notifies the remaining listener.
        BillingItem.setItems(items);
        BillingItem.removeListener(first);
        assertEquals(1, counts[0]);
        assertEquals(0, counts[1]);
        // getItems gives back the very list passed in, not a copy.
        assertSame(items, BillingItem.getItems());
        assertSame(items.get(1), BillingItem.getBySKU("gems"));
        assertNull(BillingItem.getBySKU("coins"));
        assertEquals(List.of("gold", "gems"), BillingItem.getSKUs());
    }

    @Test
    public void splitsPricesAndPicksTheLocaleText() {
        BillingItem item = item("gold");
        // For example, " 1.99 USD " splits into 1.99 and "USD". The next price puts its symbol
        // before the number, which shows the symbol may lead or trail.
        item.setPrice(" 1.99 USD ");
        assertEquals(1.99, item.getMoney(), 0);
        assertEquals("USD", item.getMoneySymbol());
        item.setPrice("\u00a56");
        assertEquals(6.0, item.getMoney(), 0);
        assertEquals("\u00a5", item.getMoneySymbol());

        item.setTitle("Gold");
        item.setTitle_CN("\u91d1\u5e01");
        item.setDescription("Coins");
        // The title follows the locale through the CN text. The description has no CN text set and
        // falls back to the plain one in the China locale.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("\u91d1\u5e01", item.getTitle());
            assertEquals("Coins", item.getDescription());
            Locale.setDefault(Locale.US);
            assertEquals("Gold", item.getTitle());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
