/*
 * Maps each constant to the matching android.graphics.Typeface, so callers can store a font choice
 * as an enum value and fetch the typeface later.
 */
package com.gallaza.zalneLio.helpers.enums;

import android.graphics.Typeface;

public enum FontEnum
{
    DEFAULT_BOLD(Typeface.DEFAULT_BOLD),
    SANS_SERIF(Typeface.SANS_SERIF),
    SERIF(Typeface.SERIF),
    DEFAULT(Typeface.DEFAULT);

    private Typeface typeface;

    public Typeface getTypeface()
    {
        return typeface;
    }

    FontEnum(Typeface typeface)
    {
        this.typeface = typeface;
    }
}
