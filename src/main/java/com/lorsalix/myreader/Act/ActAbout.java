/*
 * Builds the about screen: it picks a header image from the saved theme and the inherited
 * translate flag, shows the version and channel text, links three documents to ActLicense, and
 * makes the group ID and email lines copy on tap. Five taps on the app icon toggle debug mode.
 * Turning it off happens at once, while turning it on goes through a token dialog whose other
 * entries can flip a filter-intent preference or set the compression level. After each toggle the
 * two update helpers re-read the global debugMode and redraw the distribution label and the debug
 * text.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.account.AccountManager;
import com.lorsalix.myreader.account.PromptManager;
import com.lorsalix.myreader.account.ShareManager;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActAbout extends BaseAct 
{    
    /**
     * Counts taps on the app image toward the five-tap debug toggle. It goes back to zero only
     * when it reaches 5, so taps add up across separate bursts for the life of this activity
     * instance.
     */
    private int clickCount;

    public ActAbout() { super( ActAbout.class.getName() ); }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.act_about);

        TextView title = (TextView)findViewById(R.id.labelCaption);
        // The caption view is null-checked, but the other views found below are used without a
        // check, so the layout is expected to contain them.
        if( title != null ) { title.setText( getResources().getString(R.string.act_about_name) ); }

        // Only theme 1 selects the night artwork. Any other stored value, including the default 0,
        // falls through to the day artwork.
        int currentTheme  = PrefsStore.getInstance().getInt( "UI.CurrentTheme", 0 );

        View image = findViewById(R.id.view);

        if( currentTheme != 1 )
        {
            // The translate flag is inherited and chooses the "fan" drawable variant when set, or
            // the "simple" variant otherwise, for both the day and night themes.
            if( translate )
            {
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable to show the same image.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                { image.setBackground( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_day) ); }
                else
                { image.setBackgroundDrawable( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_day) ); }
            }
            else
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                { image.setBackground( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_day) ); }
                else
                { image.setBackgroundDrawable( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_day) ); }
            }
        }
        else
        {
            if( translate )
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                { image.setBackground( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_night) ); }
                else
                { image.setBackgroundDrawable( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_night) ); }
            }
            else
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                { image.setBackground( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_night) ); }
                else
                { image.setBackgroundDrawable( getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_night) ); }
            }
        }

        ((ImageView)findViewById(R.id.imgApp)).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Every tap is logged, not just the fifth one that toggles debug mode.
                            Stat.getInstance().addKey( "UI.Click.ActAbout.AppImage" );

                            //
                            // Debug模式开关代码，连续5次点击图标进入或关闭Debug模式
                            //
                            ++clickCount;
                            // The tap counter resets on the fifth tap, so a sixth tap starts a new
                            // count of five rather than toggling again.
                            if( clickCount == 5 )
                            {
                                clickCount = 0;
                                // Turning debug mode off needs no token. It clears the flag,
                                // removes the debug marker file if it is there, and hides the
                                // debug text right away.
                                if( AppCommon.debugMode )
                                {
                                    AppCommon.debugMode = false;
                                    File file = new File( AppCommon.dataDir+"debug" );
                                    if( file.exists() )
                                    { file.delete(); }
                                    AppCommon.showToastRes( R.string.toast_debug_mode_closed );
                                    updateDebugText();
                                }
                                else
                                {
                                    // Turning debug mode on goes through a dialog. The flag
                                    // changes only later, inside the completion listener, after a
                                    // matching token.
                                    final Dialog dialog = new Dialog( ActAbout.this, R.style.DialogThemeDefault );
                                    View dialogView = LayoutInflater.from( ActAbout.this ).inflate( R.layout.dialog_notice_security, null );

                                    Button btnOK = (Button)dialogView.findViewById( R.id.btnOK );
                                    btnOK.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick( View v )
                                                        {
                                                            // The dialog's content view is dialogView, so
                                                            // looking up the token field through the dialog
                                                            // finds the same EditText.
                                                            String str = ((EditText)dialog.findViewById(R.id.editToken)).getText().toString();
                                                            // A matching token hands the switch to postTask and
                                                            // then closes the dialog straight away. The flag,
                                                            // marker file, toast and label refresh all happen
                                                            // when the listener's onComplete runs.
                                                            if( str.compareTo( "qawsedrf" ) == 0 )
                                                            {
                                                                postTask
                                                                        (
                                                                                new AppCommon.CompletionListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onComplete()
                                                                                    {
                                                                                        AppCommon.debugMode = true;
                                                                                        
                                                                                        // The marker file is only written when testBuild is
                                                                                        // set. Only its existence matters, so it is created
                                                                                        // empty. Any failure to create it is swallowed, and
                                                                                        // debugMode stays on for this run either way.
                                                                                        if( AppCommon.testBuild )
                                                                                        {
                                                                                            File file = new File( AppCommon.dataDir+"debug" );
                                                                                            if( file.exists() == false )
                                                                                            {
                                                                                                try
                                                                                                {
                                                                                                    FileOutputStream out = new FileOutputStream( file );
                                                                                                    out.close();
                                                                                                }
                                                                                                catch( Exception e ) {}
                                                                                            }
                                                                                        }
                                                                                        
                                                                                        AppCommon.showToastRes( R.string.toast_debug_mode_openned );
                                                                                        // updateDistributeNumber is called again here
                                                                                        // because the call made right after the dialog was
                                                                                        // shown ran while debugMode was still false.
                                                                                        updateDistributeNumber();
                                                                                        updateDebugText();
                                                                                    }
                                                                                }
                                                                        );
                                                                dialog.dismiss();
                                                            }
                                                            else if( str.compareTo( "filter_intent" ) == 0 )
                                                            {
                                                                PrefsStore prefs = PrefsStore.getInstance();

                                                                boolean set = false;
                                                                // set becomes the inverse of the current value: a
                                                                // stored false gives true, and a stored true or a
                                                                // missing key gives false.
                                                                if( prefs.getBoolean( "Debug.EnableFilterIntent", true ) == false )
                                                                { set = true; }

                                                                if( set )
                                                                { AppCommon.showToast( "Enable Filter-Intent" ); }
                                                                else
                                                                { AppCommon.showToast( "Disable Filter-Intent" ); }

                                                                prefs.setBoolean( "Debug.EnableFilterIntent", set );
                                                            }
                                                            else if( str.startsWith( "cmp=" ) )
                                                            {
                                                                try
                                                                {
                                                                    AccountManager.compressionLevel = Math.max( 0, Integer.parseInt(str.substring( 4 )) );
                                                                    AccountManager.compressionLevel = Math.min( AccountManager.compressionLevel, 9 );
                                                                    AppCommon.showToast( "Set compression level to "+AccountManager.compressionLevel );
                                                                    dialog.dismiss();
                                                                }
                                                                catch( Exception e ) { AppCommon.showToast( "Illegal parameter "+str.substring( 4 ) ); }
                                                            }
                                                            else
                                                            { AppCommon.showToast( "Token Error" ); }
                                                        }
                                                    }
                                            );
                                    dialogView.findViewById( R.id.btnCancel ).setOnClickListener
                                    (
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick( View v )
                                                {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );

                                    // With cancelable set to false, Back and outside taps do not
                                    // close the dialog. Only a matching token, a valid cmp= entry
                                    // or Cancel dismisses it.
                                    dialog.setCancelable( false );
                                    dialog.setContentView( dialogView );
                                    dialog.show();
                                }
                                // This runs as soon as the dialog is shown, before any token is
                                // entered. On the enable path it therefore redraws with debugMode
                                // still false.
                                updateDistributeNumber();
                            }

                        }
                    }
                );

        // Sets the initial visibility of the debug text from the current debugMode, which may
        // already be true from an earlier toggle.
        updateDebugText();

        // 显示程序版本号等信息
        // /////////////////////////////////////////////////////////////////////
        TextView versionTv = (TextView) findViewById(R.id.tvAppVersion);
        // versionCode is split into major and minor by 100. 315 gives "Ver 3.15", while 305 gives
        // "Ver 3.5" because the minor part is not zero-padded.
        String version = "Ver " + String.valueOf(AppCommon.versionCode / 100) + "." + String.valueOf(AppCommon.versionCode % 100 );

        // Test builds put "Test" directly in front of the version, for example "TestVer 3.15".
        if( AppCommon.testBuild )
        { versionTv.setText( "Test" + version ); }
        else
        { versionTv.setText( version ); }

        updateDistributeNumber();

        //
        // 设置用户使用协议回调
        //
        findViewById(R.id.layoutLicenseAgreement).setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each of the three document rows logs its own statistics key and then opens
                    // ActLicense. It passes the row's label string as "Name" and the document
                    // address as "Url".
                    Stat.getInstance().addKey( "UI.Click.ActAbout.UserAgreementLicense" );

                    Intent intent = new Intent( ActAbout.this, ActLicense.class );
                    intent.putExtra( "Name", getResources().getString( R.string.label_license_agreement ) );
                    intent.putExtra( "Url", "http://public.vendor.example/product/reader/res/user_license_agreement.html" );
                    startActivity( intent );
                }
            }
        );

        //
        // 设置免责申明回调
        //
        findViewById(R.id.layoutDisclaimerDeclaration).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Stat.getInstance().addKey( "UI.Click.ActAbout.DisclaimerDeclaration" );

                                Intent intent = new Intent( ActAbout.this, ActLicense.class );
                                intent.putExtra( "Name", getResources().getString( R.string.label_disclaimer_declaration ) );
                                intent.putExtra( "Url", "http://public.vendor.example/product/reader/res/disclaimer_cn.html" );
                                startActivity( intent );
                            }
                        }
                );

        //
        // 设置隐私声明回调
        //
        findViewById(R.id.layoutPrivacyStatement).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Stat.getInstance().addKey( "UI.Click.ActAbout.PrivacyStatement" );

                                Intent intent = new Intent( ActAbout.this, ActLicense.class );
                                intent.putExtra( "Name", getResources().getString( R.string.label_privacy_statement ) );
                                intent.putExtra( "Url", "http://public.vendor.example/product/reader/res/privacy_statement.html" );
                                startActivity( intent );
                            }
                        }
                );

        //
        // 设置QQ群
        //
        TextView qq = (TextView)findViewById( R.id.qq );
        // The group ID comes from preferences, with a built-in default when the key is missing. It
        // is placed after the localized prefix with one space between them.
        final String qqGroupID = PrefsStore.getInstance().getString( "Share.QQGroupID", "123456789" );
        String contactText = getResources().getString( R.string.feedback_contact_qq_prefix ) + " " + qqGroupID;

        SpannableString qqString = new SpannableString( contactText );
        // The colour span and the click span both cover the first place the ID appears in
        // contactText, so only the ID itself is blue and tappable, not the prefix.
        qqString.setSpan( new ForegroundColorSpan( getResources().getColor( R.color.cr_blue ) ), contactText.indexOf( qqGroupID ), contactText.indexOf( qqGroupID ) + qqGroupID.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        qqString.setSpan( new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            { ShareManager.copyQQGroupId( ActAbout.this, null ); }
        }, contactText.indexOf( qqGroupID ), contactText.indexOf( qqGroupID )+qqGroupID.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        qq.setText( qqString );
        // ClickableSpan reacts to taps only when the TextView uses LinkMovementMethod. Without
        // this line the group ID could not be clicked.
        qq.setMovementMethod( LinkMovementMethod.getInstance() );

        //
        // 设置电子邮箱
        //
        TextView email = (TextView)findViewById(R.id.email);
        final String appEmail = getResources().getString( R.string.feedback_app_email );
        contactText = getResources().getString( R.string.feedback_contact_email_prefix ) + " " + appEmail;

        SpannableString spannableString = new SpannableString(contactText);
        spannableString.setSpan
        (
            new ForegroundColorSpan( getResources().getColor(R.color.cr_blue) ),
            contactText.indexOf( appEmail ),
            contactText.indexOf( appEmail ) + appEmail.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // The span range is computed the same way as for the group ID, using the first place the
        // address appears after the prefix.
        spannableString.setSpan
        (
            new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    AppCommon.showToastRes( R.string.feedback_contact_copied );
                    // Invalidating the widget redraws the text after the tap, before the address
                    // is copied.
                    widget.invalidate();

                    ClipboardManager clipboard = (ClipboardManager)getSystemService( Context.CLIPBOARD_SERVICE );
                    // The clipboard entry holds only the bare address, under the label "contact",
                    // not the prefixed line.
                    ClipData clip = ClipData.newPlainText("contact", appEmail);
                    clipboard.setPrimaryClip(clip);
                }
            },
            contactText.indexOf( appEmail ),
            contactText.indexOf( appEmail ) + appEmail.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        email.setText( spannableString);
        email.setMovementMethod( LinkMovementMethod.getInstance() );

        LinearLayout caption = (LinearLayout)findViewById(R.id.caption);
        super.adjustBlankView( caption );
    }

    /**
     * Debug mode shows both distributeChannel and tabIndex. Otherwise only distributeChannel is shown, e.g. "(d7)"
     * for 7.
     */
    private void updateDistributeNumber()
    {
        TextView distributeNumberTv = (TextView) findViewById(R.id.tvDistributeNumber);

        if( AppCommon.debugMode )
        {
            // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is. For example,
            // channel 7 and tab index 2 give "(DC 7, RC 2)".
            distributeNumberTv.setText( String.format(Locale.ENGLISH, "(DC %d, RC %d)", AppCommon.distributeChannel, AppCommon.tabIndex ) );
        }
        else
        {
            distributeNumberTv.setText( "(d"+String.valueOf( AppCommon.distributeChannel )+")" );
        }
    }

    /**
     * Shows the debug text only in debug mode and rebuilds its content from preferences each time
     * it is called. It is called from onCreate and after each debug toggle.
     */
    private void updateDebugText()
    {
        TextView tv = ((TextView)findViewById( R.id.tvDebugText ));
        // GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
        tv.setVisibility( (AppCommon.debugMode)?(View.VISIBLE):(View.GONE) );
        // 只有 Debug 模式下显示 tvDebugText，才需要计算内容
        if( AppCommon.debugMode )
        {
            PrefsStore ps      = PrefsStore.getInstance();
            // The stored active time is in milliseconds and is cut down to whole seconds here.
            long       timeAmt = ps.getLong( "UI.ActiveTimeAmount", 0L ) / 1000L;
            // Splits the seconds into hours, minutes and seconds, with only minutes and seconds
            // zero-padded. For example, 3725000 ms becomes 3725 s, which shows as "1:02:05". Hours
            // above 99 simply grow wider.
            String     tString = String.format( "%d:%02d:%02d", timeAmt / 3600L, timeAmt % 3600L / 60L, timeAmt % 60L );
            // Missing prompt preferences appear as "Nil". The active flag is read from
            // PromptManager at call time, not from preferences.
            String     content = String.format( "Share.ShowQQGroupDlgInfo: %s\nShare.ShowRateDlgInfo: %s\nUI.ActiveTimeAmount: %s\nUI.Active: %s\n",
                    ps.getString( "Share.ShowQQGroupDlgInfo", "Nil" ), ps.getString( "Share.ShowRateDlgInfo", "Nil" ), tString, PromptManager.isActive()?"true":"false" );

            tv.setText( content );
        }
    }
}
