/*
 * Recolours and fades the icons of a menu through a chained builder. on wraps the menu, the two
 * setters store a colour and an alpha and return the same builder, and apply walks the items the
 * menu holds at that moment.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints and fades the icons of every item of a menu:
 * MenuTint.on(menu).setMenuItemIconColor(colour).setMenuItemIconAlpha(alpha).apply(activity).
 */
public class MenuTint {
    private final Menu mMenu;
    private int mColour;
    /**
     * Fully opaque unless setMenuItemIconAlpha is called.
     */
    private int mAlpha = 255;

    private MenuTint(Menu menu) {
        mMenu = menu;
    }

    public static MenuTint on(Menu menu) {
        return new MenuTint(menu);
    }

    public MenuTint setMenuItemIconColor(int colour) {
        mColour = colour;
        return this;
    }

    public MenuTint setMenuItemIconAlpha(int alpha) {
        mAlpha = alpha;
        return this;
    }

    public void apply(Activity activity) {
        for (int i = 0; i < mMenu.size(); i++) {
            Drawable icon = mMenu.getItem(i).getIcon();
            if (icon == null)
                continue;
            // mutate gives this icon its own state, so the filter and alpha do not spread to other
            // drawables loaded from the same resource.
            icon = icon.mutate();
            icon.setColorFilter(mColour, PorterDuff.Mode.SRC_ATOP);
            icon.setAlpha(mAlpha);
            mMenu.getItem(i).setIcon(icon);
        }
    }
}
