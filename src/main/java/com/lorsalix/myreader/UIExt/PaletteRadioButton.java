/*
 * Shows a radio choice as a coloured oval. The radio mark is removed, and one GradientDrawable,
 * kept as a field, serves as the background, so setPaletteColor recolours it in place.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A theme choice shown as a round swatch of the theme's colour instead of the radio mark. The
 * layout marks the chosen theme with a view of its own.
 */
public class PaletteRadioButton extends RadioButton
{
    private GradientDrawable swatch = new GradientDrawable();

    public PaletteRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        swatch.setShape(GradientDrawable.OVAL);
        // Null removes the radio mark and leaves only the swatch.
        setButtonDrawable(null);
        setBackground(swatch);
    }

    public void setPaletteColor(int color)
    {
        swatch.setColor(color);
        // Redraws the view so the new colour shows.
        invalidate();
    }
}
