/*
 * Holds a single non-final static int for one plural name; not instantiable.
 */
package com.briretia.resources;

public final class R$plurals {

    private R$plurals() {
    }

    public static int mtrl_badge_content_description = 2131755008;
}
