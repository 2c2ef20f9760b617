/*
 * Drives the shelf's share dialog, the welcome screen and the data-update redirect under
 * Robolectric, then reads the outcome from shadows: started activities, toasts, the clipboard and
 * PrefsStore. Every share check goes through share(). It opens the dialog, taps an item, drains
 * the main looper and returns the stored cooldown floored to whole hours, so the few milliseconds
 * between the tap and storage drop out. installSendTarget must run before any share that has to
 * reach an installed app, since it registers the ACTION_SEND activity the shadow package manager
 * resolves to. The welcome tests move the main looper's clock with idleFor instead of sleeping, so
 * their timings are exact.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActDataUpdate;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The share dialog (from the shelf), the welcome screen with and without an ad, and the data update screen. */
public class ShareWelcomeTest extends AppTestBase
{
    /**
     * Milliseconds per hour, the unit share() floors cooldowns to.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /**
     * Text of the first item of the primary clip; call it only after something has been copied, as
     * the chain has no guard for an empty clipboard.
     */
    private static String clipboard()
    {
        return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens the shelf's share dialog, taps the item and returns the stored cooldown less the time of the tap. */
    private static long share(ActBookShelf shelf, int item)
    {
        shelf.findViewById(R.id.btnShare).performClick();
        // The dialog the share button just opened; the item is found in its decor view by its
        // label text and clicked through the label's parent row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taken after the dialog opens and before the tap, so it is no later than the moment the
        // app works out the end time; end minus this is the nominal cooldown plus a small
        // non-negative delay, which the assertion below relies on.
        long before = System.currentTimeMillis();
        ((View) find(dialog.getWindow().getDecorView(), shelf.getString(item)).getParent()).performClick();
        // Lets what the tap posted to the main looper run, so the dialog is closed and the
        // preference is written before either is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long cooldown = PrefsStore.getInstance().getLong("Share.CoolDownEndTime", 0) - before;
        assertTrue(cooldown >= 0);
        // Floors to whole hours: a six-hour cooldown measured as 21600015 ms gives 21600015 - 15 =
        // 21600000, exactly 6 * HOUR.
        return cooldown - cooldown % HOUR;
    }

    private static void installSendTarget(String pkg, String activity)
    {
        ComponentName component = new ComponentName(pkg, activity);
        // Adds the activity only if the shadow package manager lacks it, so calling this again
        // does not register it twice.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            filter.addDataType("text/plain");
            filter.addDataType("image/*");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            // addDataType throws only for a malformed MIME type, which these fixed ones are not;
            // the checked exception becomes a test failure.
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** QR code, an app that is not installed, QQ and the chooser; the cooldown is 24 h after a share, 6 h otherwise. */
    @Test
    public void shareDialogItemsAndCooldown()
    {
        ActBookShelf shelf = launch(ActBookShelf.class, null);
        // With checking on, starting an activity that nothing resolves fails, so the item for the
        // installed package needs the target registered on the next line.
        shadowOf(app()).checkActivities(true);
        installSendTarget("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        // Drops the activities started while the shelf launched, so each getNextStartedActivity
        // below sees only what a share started.
        shadowOf(app()).clearNextStartedActivities();

        // The QR code item keeps the six-hour cooldown and opens a second dialog holding ivQRCode;
        // that dialog is dismissed so the next share starts from the shelf alone.
        assertEquals(6 * HOUR, share(shelf, R.string.label_qrcode));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivQRCode));
        ShadowDialog.getLatestDialog().dismiss();

        // An item whose app is absent only toasts share_toast_no_install with its label, starts
        // nothing and still costs six hours.
        assertEquals(6 * HOUR, share(shelf, R.string.label_wechat));
        assertEquals(String.format(shelf.getString(R.string.share_toast_no_install), shelf.getString(R.string.label_wechat)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        // A share that reaches the installed app sets the 24-hour cooldown; its text is both
        // copied to the clipboard and sent as EXTRA_TEXT.
        assertEquals(24 * HOUR, share(shelf, R.string.label_qq));
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", sent.getComponent().getClassName());
        assertTrue(clipboard().endsWith("http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreader"));
        assertEquals(clipboard(), sent.getStringExtra(Intent.EXTRA_TEXT));
        // The image the QR code dialog shows goes along
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Checking is turned off for the last item, whose ACTION_CHOOSER intent has no registered
        // handler; the started intent is then inspected as recorded, with the ACTION_SEND intent
        // wrapped in EXTRA_INTENT.
        shadowOf(app()).checkActivities(false);
        assertEquals(24 * HOUR, share(shelf, R.string.label_more));
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void welcomeCountsDownAndCloses()
    {
        ActWelcome welcome = launch(ActWelcome.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView remain = welcome.findViewById(R.id.tvRemainTime);
        // The label starts at three seconds; after 1000 ms of looper time it reads two, and the
        // screen is still open.
        assertEquals(String.format(welcome.getString(R.string.label_welcome_ad_skip), 3), remain.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(String.format(welcome.getString(R.string.label_welcome_ad_skip), 2), remain.getText().toString());
        assertFalse(welcome.isFinishing());
        // A further 2600 ms puts the clock 3.6 s past launch, beyond the three-second count, so
        // the screen finishes with result code 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(welcome.isFinishing());
        assertEquals(1, shadowOf(welcome).getResultCode());

        ActWelcome skipped = launch(ActWelcome.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping layoutRemainTime ends a second welcome screen at once, with the same result
        // code.
        skipped.findViewById(R.id.layoutRemainTime).performClick();
        assertTrue(skipped.isFinishing());
        assertEquals(1, shadowOf(skipped).getResultCode());
    }

    /** An official ad with its image shows; browser, QQ group and share clicks each leave the app, and the screen closes on return. */
    @Test
    public void welcomeAdShowsAndHandlesClickTypes() throws Exception
    {
        // A 40 x 60 PNG written under dataDir at AD/welcome.png gives the ad its image;
        // createDirectoryFor makes the AD folder first.
        File image = new File(AppCommon.dataDir + "AD/welcome.png");
        AppCommon.createDirectoryFor(image.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(image))
        {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // These preferences describe an official ad shown for 2000 ms, plus the target of each
        // click type; only ClickType changes from one loop pass to the next.
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.setString("AD.Welcome.ID", "ad7");
        prefs.setString("AD.Welcome.Source", "official");
        prefs.setLong("AD.Welcome.Duration", 2000);
        prefs.setString("AD.Welcome.ClickURL", "http://public.vendor.example/");
        prefs.setString("AD.Welcome.ClickJoinQQGroupKey", "k42");
        prefs.setString("AD.Welcome.ClickShareText", "好书推荐");

        String[] types = {"browser", "join_qqgroup", "share_timeline"};
        for (String type : types)
        {
            prefs.setString("AD.Welcome.ClickType", type);
            // Built through an ActivityController rather than launch(), so the test can later
            // pause and resume this same instance.
            ActivityController<ActWelcome> controller = Robolectric.buildActivity(ActWelcome.class).setup();
            ActWelcome welcome = controller.get();
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.vAD).getVisibility());
            assertEquals(View.INVISIBLE, welcome.findViewById(R.id.vDefault).getVisibility());

            welcome.findViewById(R.id.vAD).performClick();
            // Share clicks start their activity through the application and the other types
            // through the welcome activity, so the started intent is taken from the matching
            // shadow.
            Intent left = type.startsWith("share") ? shadowOf(app()).getNextStartedActivity() : shadowOf(welcome).getNextStartedActivity();
            // 2100 ms passes the 2000 ms duration, yet the screen stays open because the click
            // left the app; only the pause and resume that follow, standing for the return, finish
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertFalse(type, welcome.isFinishing());
            controller.pause().resume();
            assertTrue(type, welcome.isFinishing());
            assertEquals(1, shadowOf(welcome).getResultCode());

            if (type.equals("browser"))
                assertEquals("http://public.vendor.example/", left.getDataString());
            else if (type.equals("join_qqgroup"))
            {
                // The group key reaches the URL percent-encoded, so "k=k42" appears as k%3Dk42.
                assertTrue(left.getDataString().endsWith("k%3Dk42"));
                assertEquals("123456789", clipboard());
            }
            else
            {
                assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", left.getComponent().getClassName());
                assertEquals("好书推荐", left.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void dataUpdateScreenReplacesTheShelf()
    {
        // With the flag set, launching the shelf sends the user on to ActDataUpdate. That screen's
        // caption reads act_db_update and its back button is gone, and no further started activity
        // is left on the shelf's shadow.
        app().setNeedsDataUpdate(true);
        ActBookShelf shelf = launch(ActBookShelf.class, null);
        Activity next = launchNext(shelf);
        assertEquals(ActDataUpdate.class, next.getClass());
        assertEquals(next.getString(R.string.act_db_update), ((TextView) next.findViewById(R.id.labelCaption)).getText().toString());
        assertEquals(View.GONE, next.findViewById(R.id.btnBack).getVisibility());
        assertEquals(null, shadowOf(shelf).getNextStartedActivity());
    }
}
