/*
 * Builds a bottom-anchored menu entirely in code from a MenuBuilder. Each MenuGroup becomes a
 * white rounded card, and each MenuItem becomes a row from createRow, with one-pixel grey lines
 * between rows. Sizes are dp values multiplied by the screen density. The whole view tree is made
 * in the constructor, so the builder must be complete before it runs, and later changes to the
 * builder show nothing. Every row tap goes to the builder's listener with the dialog and the
 * item's resId; nothing here dismisses the dialog on a tap, though a touch outside cancels it.
 */
package com.lorsalix.myreader.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader2.R;

import java.util.ArrayList;

/**
 * A menu at the bottom of the screen. Each group is one card of rows; a tap on any row, the header
 * included, is handed to the listener with the row's string id.
 */
public class MenuDialog extends Dialog
{
    /**
     * A plain holder that the constructor reads once.
     */
    public static class MenuBuilder
    {
        public Activity                 activity;
        /**
         * Must be set before any row can be tapped, because each row's click handler calls it
         * directly.
         */
        public MenuItemListener         listener;
        /**
         * Text colour of the rows that set no colour of their own.
         */
        public int                      color;
        /**
         * Cards appear top to bottom in list order, and an empty group still adds an empty card
         * with its bottom gap.
         */
        public ArrayList<MenuGroup>     groups = new ArrayList<MenuGroup>();
    }

    public static class MenuGroup
    {
        /**
         * Rows appear top to bottom; a header is an ordinary item with header set, so it may sit
         * anywhere and is tappable like the others.
         */
        public ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    }

    public static class MenuItem
    {
        /**
         * Used both as the row text and as the value handed to the listener, so two items with the
         * same id look the same to the listener.
         */
        public int      resId;
        public boolean  header;
        /**
         * -1 means the builder's colour.
         */
        public int      color;
        /**
         * Shows a dot after the text, as for a new version.
         */
        public boolean  badge;

        public MenuItem(int resId, boolean header)
        {
            this(resId, header, -1, false);
        }

        public MenuItem(int resId, boolean header, int color)
        {
            this(resId, header, color, false);
        }

        /**
         * The shorter constructors chain here with color -1 (the builder's colour) and no badge.
         */
        public MenuItem(int resId, boolean header, int color, boolean badge)
        {
            this.resId  = resId;
            this.header = header;
            this.color  = color;
            this.badge  = badge;
        }
    }

    public interface MenuItemListener
    {
        void onItemClick(Dialog dialog, int resId);
    }

    public MenuDialog(MenuBuilder builder)
    {
        super(builder.activity, R.style.DialogThemeDefault);

        // Must come before setContentView, since Android rejects window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        // Converts dp to pixels: at density 2.0 the 8 dp padding becomes 16 px.
        float density = builder.activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(builder.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same value is the root's side padding and the gap below every card.
        int pad = (int)(8 * density);
        root.setPadding(pad, 0, pad, 0);

        for(MenuGroup group : builder.groups)
        {
            LinearLayout card = new LinearLayout(builder.activity);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable cardBack = new GradientDrawable();
            cardBack.setColor(Color.WHITE);
            cardBack.setCornerRadius(8 * density);
            card.setBackground(cardBack);

            for(int i=0; i<group.items.size(); i++)
            {
                // A separator goes only between rows, so a group of 3 items gets 2 lines.
                if( i>0 )
                {
                    View line = new View(builder.activity);
                    line.setBackgroundColor(0xFFE0E0E0);
                    // The height is 1 raw pixel and is not scaled by density, so the line stays
                    // hairline on every screen.
                    card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                // Header rows are 40 dp and others 48 dp; at density 3 that is 120 px and 144 px.
                card.addView(createRow(builder, group.items.get(i), density),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)((group.items.get(i).header ? 40 : 48) * density)));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = pad;
            root.addView(card, params);
        }

        setContentView(root);

        Window window = getWindow();
        // A transparent window background lets only the rounded cards show, with the side padding
        // and gaps see-through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Anchors the menu at the bottom, full width, as tall as its cards; this is set after
        // setContentView on the dialog's own window.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A header row is smaller and grey; other rows take their own colour or the builder's.
     */
    private View createRow(final MenuBuilder builder, final MenuItem item, float density)
    {
        LinearLayout row = new LinearLayout(builder.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Centres the text, and the badge after it, both ways within the fixed-height row.
        row.setGravity(Gravity.CENTER);

        TextView text = new TextView(builder.activity);
        text.setText(builder.activity.getString(item.resId));
        if( item.header )
        {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setTextColor(0xFF999999);
        }
        else
        {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Since -1 is also opaque white as an ARGB int, an item cannot ask for white this way;
            // it gets the builder's colour instead.
            text.setTextColor(item.color!=-1 ? item.color : builder.color);
        }
        row.addView(text);

        // The badge is an 8 dp red circle placed 4 dp after the text, centred together with it.
        if( item.badge )
        {
            View dot = new View(builder.activity);
            GradientDrawable dotBack = new GradientDrawable();
            dotBack.setShape(GradientDrawable.OVAL);
            dotBack.setColor(0xFFFF3B30);
            dot.setBackground(dotBack);
            int size = (int)(8 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = (int)(4 * density);
            row.addView(dot, params);
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the dialog itself so the listener can dismiss it or act on it.
                builder.listener.onItemClick(MenuDialog.this, item.resId);
            }
        });

        return row;
    }
}
