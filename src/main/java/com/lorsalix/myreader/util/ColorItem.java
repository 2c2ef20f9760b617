/*
 * Holds the fill and stroke colors for one entry, and builds lists of such entries by cycling
 * through the shared AppCommon.bookmarkColors palette.
 */
package com.lorsalix.myreader.util;

import android.graphics.Color;

import com.lorsalix.myreader.AppCommon;

import java.util.ArrayList;
import java.util.List;

public class ColorItem {

    public int fillColor = Color.parseColor("#49C120");
    public int strokeColor = Color.parseColor("#49C120");
    public int colorIndex = -1;

    public static List<ColorItem> createColorList(int colorCount) {
        List<ColorItem> colors = new ArrayList<>();
        for(int i = 0; i < colorCount; i++)
        {
            ColorItem colorItem = new ColorItem();
            // Indexing wraps by modulo, so with a four-color palette the fifth item reuses index
            // 0; colorIndex is left at -1.
            colorItem.fillColor = colorItem.strokeColor = AppCommon.bookmarkColors[i % AppCommon.bookmarkColors.length];
            colors.add(colorItem);
        }
        return colors;
    }

}
