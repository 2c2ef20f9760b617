package com.lorsalix.myreader;

import com.lorsalix.myreader2.R;

/**
 * The palette colours every app theme sets (res/values/attrs.xml, styles.xml).
 */
public class ThemeAttrs
{
    public static class Styleable
    {
        /**
         * For obtainStyledAttributes; index n is the attribute paletteNN. Indexes read: 0 welcome
         * bottom, 2 theme and menu colour, 4 search box, 7 cached chapter, 8 chapter, 9 primary,
         * 16 theme swatch, 27 current chapter and delete.
         */
        public static final int[] palette = R.styleable.Palette;
    }
}
