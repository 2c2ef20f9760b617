/*
 * Builds a popup in code: a white rounded panel holding two rounded buttons with a gap between
 * them. Each button carries its own sex value. A click writes that value and the chosen flag
 * through PrefsStore, then dismisses the popup. The popup is focusable, and an outside tap closes
 * it without writing anything. Sizes are given in dp and converted with the display density.
 */
package com.lorsalix.myreader.UIExt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorsalix.myreader.stat.PrefsStore;

/**
 * Asks once whether the reader is male or female. The choice goes to the pref "userSex" (1 male,
 * 2 female) and "userChooseSex" becomes true, so the shelf shows the popup no more.
 */
public class ChooseSexPopup extends PopupWindow
{
    public ChooseSexPopup(Activity activity)
    {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        float density = activity.getResources().getDisplayMetrics().density;
        // 16 dp, used both as the panel padding and as the width of the gap between the buttons.
        int pad = (int)(16 * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable back = new GradientDrawable();
        back.setColor(Color.WHITE);
        back.setCornerRadius(8 * density);
        content.setBackground(back);

        content.addView(createButton(activity, "男", 1, 0xFF5B9BD5, density));
        View gap = new View(activity);
        // The gap is pad wide and 1 px tall, so only its width counts.
        content.addView(gap, new LinearLayout.LayoutParams(pad, 1));
        content.addView(createButton(activity, "女", 2, 0xFFE8829B, density));

        setContentView(content);
        // A background lets a tap outside close the popup; the shelf shows it again next time.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        // Being focusable lets the popup take touches and the back key while it is shown.
        setFocusable(true);
    }

    /**
     * The click listener captures sex, so each button writes its own value; color fills the
     * button's background.
     */
    private Button createButton(Activity activity, String text, final int sex, int color, float density)
    {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setTextColor(Color.WHITE);
        GradientDrawable back = new GradientDrawable();
        back.setColor(color);
        // A 24 dp radius rounds the ends of the button into a pill.
        back.setCornerRadius(24 * density);
        button.setBackground(back);
        // A minimum width of 96 dp gives both single-character buttons the same size.
        button.setMinWidth((int)(96 * density));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrefsStore prefs = PrefsStore.getInstance();
                // userSex is written before userChooseSex, and the popup is dismissed only after
                // both writes.
                prefs.setInt("userSex", sex);
                prefs.setBoolean("userChooseSex", true);
                dismiss();
            }
        });
        return button;
    }
}
