/*
 * Answer to getLockRule: a list of items, each with selected and startAuto kept as strings, as in
 * PC.
 */
package com.zenrarex.officekeeper.api.response;

import java.util.List;

public class LockRuleResponse extends ResultResponse {
    private List<Item> items;

    public List<Item> getItems() { return items; }

    public static class Item {
        private String selected;
        private String startAuto;

        public String getSelected() { return selected; }

        public String getStartAuto() { return startAuto; }
    }
}
