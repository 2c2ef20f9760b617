/*
 * Drives the settings activity and the statistics activity it opens in debug mode. Rows are found
 * by matching their label against a string resource after idling the main looper. The class-wide
 * tall screen lays out every row at once, since only laid-out grid children are searched. Taps
 * change prefs and AppCommon flags, each test checks both the view and the stored value, and the
 * screen is launched again to see values read back. The cache-job tests hold the disk cache
 * database's read lock to stop a job at a known point while the screen is checked.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookSearchResult;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActSetting;
import com.lorsalix.myreader.Act.ActStatistics;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

/** The settings screen (every row on a tall screen) and the statistics screen it opens in debug mode. */
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest extends AppTestBase
{
    private static View row(Activity activity, int titleRes)
    {
        // Idling first lets the adapter's posted work add the rows. Only current children are
        // scanned, so a row scrolled off screen is not found and null comes back, which the debug
        // test uses to show a row is absent.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.gvItems);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            TextView name = grid.getChildAt(i).findViewById(R.id.labelName);
            if (name != null && name.getText().toString().equals(activity.getString(titleRes)))
                return grid.getChildAt(i);
        }
        return null;
    }

    private static boolean checked(Activity activity, int titleRes)
    {
        // Throws NullPointerException when the row is not found.
        return ((CheckBox) row(activity, titleRes).findViewById(R.id.cbtnState)).isChecked();
    }

    /** Taps the row of a shown dialog whose text is the given string. */
    private static void tapDialogRow(Dialog dialog, String text)
    {
        // The message of assertNotNull is the text searched for; the click goes to the text view's
        // parent, the row itself.
        View found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        ((View) found.getParent()).performClick();
    }

    private static int palette(int style, int index)
    {
        // Builds a fresh theme with the style applied, so the colour comes from that style alone
        // and not the screen's current theme; a missing attribute reads as 0.
        Resources.Theme theme = app().getResources().newTheme();
        theme.applyStyle(style, true);
        TypedArray ta = theme.obtainStyledAttributes(R.styleable.Palette);
        int color = ta.getColor(index, 0);
        ta.recycle();
        return color;
    }

    @Test
    public void translateRestartsAndScreensShowTraditionalCharacters() throws Exception
    {
        ActSetting setting = launch(ActSetting.class, null);
        assertFalse(checked(setting, R.string.setting_switch_opentranslate));
        // Turning translate on stores the flag, closes settings and restarts at the shelf with
        // CLEAR_TASK so no screen is left in the old characters.
        row(setting, R.string.setting_switch_opentranslate).performClick();

        assertTrue(PrefsStore.getInstance().getBoolean("UI.Translate", false));
        assertTrue(setting.isFinishing());
        Intent restart = shadowOf(setting).getNextStartedActivity();
        assertEquals(ActBookShelf.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        final Activity result = launch(ActBookSearchResult.class, new Intent().putExtra("SearchText", "青石镇"));
        // The search is typed in simplified characters, but the result shows the book name in
        // traditional ones.
        assertTrue(waitFor(() -> screenText(result).contains("青石鎮的燈"), 5000));
        assertTrue(screenText(result).contains("青石鎮 - "));
    }

    /** Each switch shows its stored value (unset: the default the app reads) and a tap flips the shown and stored value. */
    @Test
    public void switchesShowStoredValueAndTapFlipsIt()
    {
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.setBoolean("UI.HorizontalScreenRead", true);
        ActSetting setting = launch(ActSetting.class, null);

        int[] titles = {R.string.setting_switch_accnetworkonlywifi, R.string.setting_switch_autocacheunderwifi,
                R.string.setting_switch_volturnpage, R.string.setting_switch_hide_systembar,
                R.string.setting_switch_horizontal_screen_read, R.string.setting_switch_show_battery_percent};
        // Expected before-tap values in the order of titles: the defaults when unset, except
        // horizontal reading, set true above.
        boolean[] before = {false, true, false, true, true, false};
        for (int i = 0; i < titles.length; i++)
        {
            String name = setting.getString(titles[i]);
            assertEquals(name, before[i], checked(setting, titles[i]));
            row(setting, titles[i]).performClick();
            assertEquals(name, !before[i], checked(setting, titles[i]));
        }
        assertTrue(prefs.getBoolean("UI.AcceNetworkOnlyWifi", false));
        assertTrue(NetworkPolicy.isWifiOnly());
        assertFalse(prefs.getBoolean("UI.CacheUnderWifi", true));
        // The volume switch stores an int, 1 when on.
        assertEquals(1, prefs.getInt("UI.VolumeTurnPage", 0));
        assertFalse(prefs.getBoolean("UI.HideSystemBar", true));
        assertFalse(prefs.getBoolean("UI.HorizontalScreenRead", true));
        assertTrue(prefs.getBoolean("UI.ShowBatteryPercent", false));

        row(setting, R.string.setting_switch_volturnpage).performClick();
        row(setting, R.string.setting_switch_accnetworkonlywifi).performClick();
        // A second tap stores 2, so off is 2 rather than 0, and the wifi-only switch turning off
        // resets NetworkPolicy too.
        assertEquals(2, prefs.getInt("UI.VolumeTurnPage", 0));
        assertFalse(NetworkPolicy.isWifiOnly());

        // A new screen reads the stored values back, not just the ones last shown.
        ActSetting again = launch(ActSetting.class, null);
        assertFalse(checked(again, R.string.setting_switch_volturnpage));
        assertFalse(checked(again, R.string.setting_switch_hide_systembar));
        assertTrue(checked(again, R.string.setting_switch_show_battery_percent));
    }

    @Test
    public void selectorsStoreAndShowTheirChoice()
    {
        ActSetting setting = launch(ActSetting.class, null);
        TextView clickArea = row(setting, R.string.setting_switch_clickarea).findViewById(R.id.labelSelect);
        // With nothing stored, the click area shows right-hand.
        assertEquals(setting.getString(R.string.setting_switch_righthandclick), clickArea.getText().toString());

        row(setting, R.string.setting_switch_clickarea).performClick();
        tapDialogRow(ShadowDialog.getLatestDialog(), setting.getString(R.string.setting_switch_lefthandclick));
        // The choice is stored as the enum's string, and the row label changes in place without a
        // relaunch.
        assertEquals(AppCommon.TouchArea.LEFT_HAND.toString(), PrefsStore.getInstance().getString("UI.ClickAreaHabit", ""));
        assertEquals(setting.getString(R.string.setting_switch_lefthandclick), clickArea.getText().toString());

        row(setting, R.string.setting_switch_turnpageani).performClick();
        tapDialogRow(ShadowDialog.getLatestDialog(), setting.getString(R.string.setting_switch_turnpageani_v));
        assertEquals(AppCommon.ScrollMode.VERTICAL.toString(), PrefsStore.getInstance().getString("UI.TurnPageStyle", ""));

        ActSetting again = launch(ActSetting.class, null);
        assertEquals(setting.getString(R.string.setting_switch_lefthandclick),
                ((TextView) row(again, R.string.setting_switch_clickarea).findViewById(R.id.labelSelect)).getText().toString());
        assertEquals(setting.getString(R.string.setting_switch_turnpageani_v),
                ((TextView) row(again, R.string.setting_switch_turnpageani).findViewById(R.id.labelSelect)).getText().toString());
    }

    @Test
    public void themeSwatchesShowTheirColourAndSwitchTheTheme()
    {
        // The controller is kept because a theme change recreates the activity, and
        // controller.get() then returns the new instance.
        ActivityController<ActSetting> controller = Robolectric.buildActivity(ActSetting.class).setup();
        ActSetting setting = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] buttons = {R.id.btnThemeDefault, R.id.btnTheme4, R.id.btnTheme5, R.id.btnTheme7};
        int[] styles = {R.style.AppThemeDefault, R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme7};
        for (int i = 0; i < buttons.length; i++)
        {
            GradientDrawable swatch = (GradientDrawable) setting.findViewById(buttons[i]).getBackground();
            // Each swatch's fill must be palette index 16 of the style it picks.
            assertEquals(palette(styles[i], 16), swatch.getColor().getDefaultColor());
        }
        assertEquals(View.VISIBLE, setting.findViewById(R.id.vThemeDefault).getVisibility());

        setting.findViewById(R.id.btnTheme5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The theme 5 button stores 6.
        assertEquals(6, PrefsStore.getInstance().getInt("UI.CurrentTheme", 0));
        ActSetting recreated = controller.get();
        assertTrue(recreated != setting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.vTheme5).getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.vThemeDefault).getVisibility());
        TypedArray ta = recreated.obtainStyledAttributes(R.styleable.Palette);
        // The recreated screen's theme must give the same palette colour as AppTheme5.
        assertEquals(palette(R.style.AppTheme5, 2), ta.getColor(2, 0));
        ta.recycle();
    }

    /** Optimize (notice dialog) and reset (warning dialog): the screen stays while a job runs, then the job's end (and the freed space) is toasted. */
    @Test
    public void cacheJobsHoldTheScreenAndToastFreedSpace() throws Exception
    {
        final TimeBasedCache cache = app().getCacheManager().getDiskCache();
        // 40 entries of 16 KiB (640 KiB of seeded random bytes) give the reset job space to free
        // and report.
        byte[] data = new byte[16 * 1024];
        new Random(1).nextBytes(data);
        for (int i = 0; i < 40; i++)
            cache.put("api.zhuishushenqi.com/book/filler" + i, null, data, 0);
        final ActSetting setting = launch(ActSetting.class, null);
        final String freed = setting.getString(R.string.toast_freespace);

        row(setting, R.string.setting_item_optimizecache).performClick();
        // The lock is taken before OK, so the job blocks from the start; while it waits, loading
        // shows, finish() is refused and a toast says the job has begun.
        cache.getDatabase().lock.readLock().lock();
        try
        {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, setting.findViewById(R.id.loading).getVisibility());
            setting.finish();
            assertFalse(setting.isFinishing());
            assertEquals(setting.getString(R.string.toast_cache_optimize_hadbegan), ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // Released in finally, so a failed assert does not leave the job blocked.
            cache.getDatabase().lock.readLock().unlock();
        }
        // String.valueOf keeps a null toast text from throwing while polling.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(setting.getString(R.string.toast_cache_optimize_complete)), 5000));
        assertEquals(View.GONE, setting.findViewById(R.id.loading).getVisibility());

        row(setting, R.string.setting_item_resetcache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(setting.getString(R.string.toast_cache_reset_complete) + freed), 5000));
        assertTrue(waitFor(() -> setting.findViewById(R.id.loading).getVisibility() == View.GONE, 2000));
        // The reset removed the filler entries, and once it ends finish() works again.
        assertEquals(null, cache.get("api.zhuishushenqi.com/book/filler30", null, false));
        setting.finish();
        assertTrue(setting.isFinishing());
    }

    /** A cache job that posts its end just before its screen is destroyed: the end finds no screen and is dropped. */
    @Test
    public void cacheJobEndingAsTheScreenIsDestroyed() throws Exception
    {
        TimeBasedCache cache = app().getCacheManager().getDiskCache();
        int[] rows = {R.string.setting_item_optimizecache, R.string.setting_item_resetcache};
        String[] names = {"CacheOptimizeThread", "CacheCleanThread"};
        for (int i = 0; i < rows.length; i++)
        {
            ActivityController<ActSetting> controller = Robolectric.buildActivity(ActSetting.class).setup();
            row(controller.get(), rows[i]).performClick();
            // The job is found by thread name and by a stack inside TimeBasedCache, which shows it
            // is the one blocked on this lock.
            cache.getDatabase().lock.readLock().lock();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Thread job = null;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals(names[i]) && Arrays.toString(t.getStackTrace()).contains("TimeBasedCache"))
                    job = t;
            // After posting its end the job reads its toast text; holding the resources stops it there
            synchronized (app().getResources().getAssets())
            {
                synchronized (controller.get().getResources().getAssets())
                {
                    // Releasing the lock lets the job post its end and then block on the held
                    // AssetManager monitors; the poll waits up to 5 s for that.
                    cache.getDatabase().lock.readLock().unlock();
                    long end = System.currentTimeMillis() + 5000;
                    while (!Arrays.toString(job.getStackTrace()).contains("AssetManager") && System.currentTimeMillis() < end)
                        Thread.sleep(10);
                    // The screen is destroyed while the job is stopped, so its posted end runs
                    // only after the screen is gone.
                    controller.pause().stop().destroy();
                }
            }
            job.join(5000);
            // Leaving the synchronized blocks frees the job; joining and idling then run the
            // posted end against no screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A new screen still finishes normally, so the dropped ends left no running job holding
        // it.
        ActSetting setting = launch(ActSetting.class, null);
        setting.finish();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void updateRowStartsTheUpdate() throws Exception
    {
        PrefsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", true);
        final ActSetting setting = launch(ActSetting.class, null);
        View update = row(setting, R.string.menu_update);
        // The stored new-version flag shows the notice dot.
        assertEquals(View.VISIBLE, update.findViewById(R.id.ivExistNotify).getVisibility());

        update.performClick();
        assertEquals(View.GONE, update.findViewById(R.id.ivExistNotify).getVisibility());
        assertFalse(PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", true));
        // A one-element array, since the lambda can only write through an effectively final
        // reference.
        final Intent[] install = new Intent[1];
        // The install view is started from background work, hence the wait.
        assertTrue(waitFor(() -> (install[0] = shadowOf(setting).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    @Test
    public void debugRowsOpenStatisticsAndSwitchModes()
    {
        ActSetting plain = launch(ActSetting.class, null);
        // Without debug mode the statistics row is not in the grid at all.
        assertEquals(null, row(plain, R.string.setting_item_statistics));

        AppCommon.debugMode = true;
        AppCommon.perfMode = false;
        ActSetting setting = launch(ActSetting.class, null);
        row(setting, R.string.setting_switch_perfmode).performClick();
        assertTrue(AppCommon.perfMode);
        // Perf mode on creates the perf file in the data dir and off deletes it.
        assertTrue(new File(AppCommon.dataDir + "perf").exists());
        row(setting, R.string.setting_switch_perfmode).performClick();
        assertFalse(AppCommon.perfMode);
        assertFalse(new File(AppCommon.dataDir + "perf").exists());

        row(setting, R.string.setting_item_statistics).performClick();
        assertEquals(ActStatistics.class, launchNext(setting).getClass());
        row(setting, R.string.setting_switch_debugmode).performClick();
        assertFalse(AppCommon.debugMode);
    }

    /** A short screen, so the grid scrolls and reuses its rows. */
    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void statisticsShowCountsRefreshedEachSecond() throws Exception
    {
        ActivityController<ActStatistics> controller = Robolectric.buildActivity(ActStatistics.class).setup();
        final Activity stats = controller.get();
        final String bookCount = stats.getString(R.string.stat_key_book_count) + "\n";
        final int books = app().queryBooks(false, null).size();
        // The screen text gives each row's label and value on their own lines, so the label, a
        // newline, the count and a newline pick out the book-count row.
        assertTrue(waitFor(() -> screenText(stats).contains(bookCount + books + "\n"), 2000));

        AppCommon.BookInfo book = new AppCommon.BookInfo();
        book.name = "统计用书";
        book.author = "佚名";
        assertTrue(app().insertBook(book));
        // Moving the looper clock past one second runs a refresh, which must pick up the new book.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(screenText(stats).contains(bookCount + (books + 1) + "\n"));

        GridView grid = stats.findViewById(R.id.gvItems);
        // Scrolling by the grid's height brings lower rows into reused views, which must show
        // their own values.
        grid.scrollListBy(grid.getHeight());
        String requests = stats.getString(R.string.stat_key_http_request_count) + "\n"
                + app().getCacheManager().getStats().totalRequests.get() + "\n";
        assertTrue(screenText(stats), screenText(stats).contains(requests));

        // A closed screen refreshes no more
        controller.pause().stop().destroy();
        book.name = "统计用书二";
        assertTrue(app().insertBook(book));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After destroy a second insert is not picked up: a row built fresh from the adapter at
        // position 3 still shows books + 1.
        TextView value = grid.getAdapter().getView(3, null, grid).findViewById(R.id.tvValue);
        assertEquals(String.valueOf(books + 1), value.getText().toString());
    }
}
