package com.altero.pugpigbolt.ui.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

    /**
     * Appends an item after the existing ones; in a toolbar it is always shown as an icon.
     */
    public static MenuItem addMenuItem(Menu menu, int itemId, String title, Drawable icon) {
        // With Menu.NONE as group and order, the item joins no group and goes after items already
        // added.
        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }
}
