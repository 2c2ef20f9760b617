/*
 * Asks the config's factory for the content view, passing the dialog so the view can close it. It
 * then recolours each view named in viewIds with index 2 of the activity's Palette attributes, and
 * only then attaches the view. Every id in viewIds must name a view inside the factory's tree,
 * since each one is looked up and used directly.
 */
package com.lorsalix.myreader.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;

import com.lorsalix.myreader2.R;

import java.util.ArrayList;

/**
 * A dialog whose content the factory builds. The views named in viewIds are painted in the theme
 * colour (palette index 2) of the activity, as the title and button bars of a notice.
 */
public class NoticeDialog extends Dialog
{
    public static class NoticeDialogConfig
    {
        public Activity             activity;
        public int                  themeRes;
        public NoticeViewFactory    viewFactory;
        public ArrayList<Integer>   viewIds = new ArrayList<Integer>();
    }

    public interface NoticeViewFactory
    {
        View createView(NoticeDialog dialog);
    }

    public NoticeDialog(NoticeDialogConfig config)
    {
        // The dialog theme comes from the config, while the colour comes from the activity's own
        // theme.
        super(config.activity, config.themeRes);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The factory runs before setContentView, so the ids are looked up on this view rather
        // than on the dialog.
        View content = config.viewFactory.createView(this);

        TypedArray ta = config.activity.obtainStyledAttributes(R.styleable.Palette);
        // The fallback colour is used when the activity's theme does not define palette index 2.
        int themeColor = ta.getColor(2, 0xFFFF8080);
        ta.recycle();

        // A shape background keeps its corners and only takes the colour.
        for(int id : config.viewIds)
        {
            View view = content.findViewById(id);
            Drawable back = view.getBackground();
            // mutate gives this view its own drawable state, so setting the colour does not
            // recolour other views that share the same background resource.
            if( back instanceof GradientDrawable )
                ((GradientDrawable)back.mutate()).setColor(themeColor);
            else
                view.setBackgroundColor(themeColor);
        }

        setContentView(content);
    }
}
