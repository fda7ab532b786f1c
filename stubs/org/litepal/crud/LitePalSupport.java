package org.litepal.crud;

import org.litepal.LitePal;

/**
 * Replacement for LitePal's base class of mapped rows (LitePal is not served by the registries):
 * save() inserts the object's fields as a row of its class's table.
 */
public class LitePalSupport {
    public boolean save() {
        return LitePal.insert(this);
    }
}
