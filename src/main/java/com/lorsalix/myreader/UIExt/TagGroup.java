/*
 * Lays out chip views in rows that wrap. setTags rebuilds the children as one TextView per
 * non-null tag, each with a rounded background taken from the colour at the same index, and passes
 * a chip's text to the listener when it is clicked. onMeasure and onLayout walk the children with
 * the same wrap rule, so the positions onLayout gives match the size onMeasure reported. spacing
 * separates chips both across a row and between rows.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.myreader.util.ColorItem;

import java.util.List;

/**
 * Tags as coloured chips laid out in rows: a chip that does not fit the rest of a row starts the
 * next one.
 */
public class TagGroup extends ViewGroup
{
    public interface OnTagClickListener
    {
        void onTagClick(String tag);
    }

    private OnTagClickListener  tagClickListener;
    private int                 spacing;

    public TagGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 8 dp, e.g. 24 px at density 3.
        spacing = (int)(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnTagClickListener(OnTagClickListener listener)
    {
        tagClickListener = listener;
    }

    /**
     * Replaces the chips. Tag i takes colour i; null tags (fewer words than slots) get no chip.
     */
    public void setTags(List<ColorItem> colors, String[] tags)
    {
        // Old chips are removed first, so repeated calls replace the chips rather than adding to
        // them.
        removeAllViews();

        float density = getResources().getDisplayMetrics().density;
        for(int i=0; i<tags.length; i++)
        {
            if( tags[i]==null )
                continue;

            final TextView chip = new TextView(getContext());
            chip.setText(tags[i]);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setTextColor(Color.WHITE);
            chip.setSingleLine(true);
            chip.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));

            // Colours are picked by tag index, not by chip count, so colors needs at least as many
            // items as tags has slots.
            ColorItem color = colors.get(i);
            GradientDrawable back = new GradientDrawable();
            back.setCornerRadius(14 * density);
            back.setColor(color.fillColor);
            // The border is one dp wide.
            back.setStroke((int)density, color.strokeColor);
            chip.setBackground(back);

            chip.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reports the chip's shown text, which is tags[i].
                    tagClickListener.onTagClick(chip.getText().toString());
                }
            });
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width available for chips inside the padding; the wrap test compares against it.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;

        for(int i=0; i<getChildCount(); i++)
        {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            // The x>0 test puts a chip wider than the row alone on its own row, instead of
            // wrapping it again.
            if( x>0 && x + w > maxWidth )
            {
                x = 0;
                // The next row starts below the tallest chip of this row, plus spacing.
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += w;
            // usedWidth is taken before spacing is added, so no trailing gap counts. Example:
            // chips 100 and 80 wide with spacing 24 on a 300 px row take x from 100 to 124, then
            // to 204 (usedWidth 204) and 228; a third chip 120 wide gives 228+120 > 300, so it
            // starts a new row.
            usedWidth = Math.max(usedWidth, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, h);
        }

        // resolveSize keeps the wanted size within the parent's limit: the smaller of the two
        // under AT_MOST, the spec's own size under EXACTLY.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The row width here comes from the bounds the parent assigned, minus the padding.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;

        for(int i=0; i<getChildCount(); i++)
        {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            if( x>0 && x + w > maxWidth )
            {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // Each chip keeps its measured size and is offset by the left and top padding.
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
