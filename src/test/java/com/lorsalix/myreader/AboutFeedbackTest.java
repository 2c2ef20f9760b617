/*
 * Robolectric tests for the about screen, the licence page and the feedback screen, each driven by
 * launching the activity and clicking views. Small helpers cover the shared steps: reading the
 * clipboard, clicking a span, taking the device offline, opening the token dialog and loading a
 * licence page. Work that answers from worker threads is awaited with waitFor. Work posted to the
 * main looper is flushed by idling that looper before the asserts run. Static app state such as
 * AppCommon.debugMode, AccountManager.compressionLevel and PrefsStore values is read straight
 * after each action.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActAbout;
import com.lorsalix.myreader.Act.ActFeedback;
import com.lorsalix.myreader.Act.ActLicense;
import com.lorsalix.myreader.account.AccountManager;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.BookServer;

/** The about screen with its token dialog, the licence page and the feedback screen. */
public class AboutFeedbackTest extends AppTestBase
{
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Reads the text of the first item of the primary clip, so it fails if nothing was copied yet.
     */
    private static String clipboard()
    {
        return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Clicks the first ClickableSpan, which assumes the view's text is Spanned and holds at least
     * one span.
     */
    private static void tapLink(TextView view)
    {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    /**
     * Clears the shadow's active network, so the app sees no connection from then on.
     */
    private static void offline()
    {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Five taps open the token dialog, and the shadow's latest dialog is returned for the caller
     * to fill in.
     */
    private static Dialog tapIconFiveTimes(ActAbout about)
    {
        for (int i = 0; i < 5; i++)
            about.findViewById(R.id.imgApp).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void enterToken(Dialog dialog, String token)
    {
        ((EditText) dialog.findViewById(R.id.editToken)).setText(token);
        dialog.findViewById(R.id.btnOK).performClick();
        // Idling runs the toasts, preference writes and dismissals that the OK click posts, so the
        // asserts that follow see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads the page from a worker thread, so this waits up to 5 s for the WebView to receive
     * data, then returns that data.
     */
    private static String licencePage(String name, String url) throws Exception
    {
        final Activity page = launch(ActLicense.class, new Intent().putExtra("Name", name).putExtra("Url", url));
        final WebView web = page.findViewById(R.id.wvContent);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadData() != null, 5000));
        return shadowOf(web).getLastLoadData().data;
    }

    @Test
    public void aboutShowsVersionCopiesContactsAndOpensLicences()
    {
        ActAbout about = launch(ActAbout.class, null);
        assertEquals("Ver 0.5", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        // The channel number is shown wrapped as "(d" + distributeChannel + ")".
        assertEquals("(d" + AppCommon.distributeChannel + ")", ((TextView) about.findViewById(R.id.tvDistributeNumber)).getText().toString());

        // Both contact links copy to the clipboard; the email one also shows the copied toast.
        tapLink(about.findViewById(R.id.qq));
        assertEquals("123456789", clipboard());
        tapLink(about.findViewById(R.id.email));
        assertEquals(about.getString(R.string.feedback_app_email), clipboard());
        assertEquals(about.getString(R.string.feedback_contact_copied), ShadowToast.getTextOfLatestToast());

        // Parallel arrays: the row at index i must open ActLicense with the i-th file name
        // appended to the resource URL.
        int[] rows = {R.id.layoutLicenseAgreement, R.id.layoutDisclaimerDeclaration, R.id.layoutPrivacyStatement};
        String[] pages = {"user_license_agreement.html", "disclaimer_cn.html", "privacy_statement.html"};
        for (int i = 0; i < rows.length; i++)
        {
            about.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // intent from its own click.
            Intent next = shadowOf(about).getNextStartedActivity();
            assertEquals(ActLicense.class.getName(), next.getComponent().getClassName());
            assertEquals("http://public.vendor.example/product/reader/res/" + pages[i], next.getStringExtra("Url"));
        }
    }

    @Test
    public void tokenDialogBranches()
    {
        ActAbout about = launch(ActAbout.class, null);
        for (int i = 0; i < 4; i++)
            about.findViewById(R.id.imgApp).performClick();
        // Four taps are not enough, which proves the dialog needs exactly the fifth.
        assertEquals(null, ShadowDialog.getLatestDialog());
        Dialog dialog = tapIconFiveTimes(about);

        // The upper-case token is rejected with "Token Error", while its lower-case form at 157
        // turns debug mode on.
        enterToken(dialog, "QAWSEDRF");
        assertEquals("Token Error", ShadowToast.getTextOfLatestToast());
        // A non-numeric level leaves the dialog open for another try.
        enterToken(dialog, "cmp=x");
        assertTrue(dialog.isShowing());
        // filter_intent flips the preference each time; each assert uses the opposite default, so
        // it passes only if a value was actually stored.
        enterToken(dialog, "filter_intent");
        assertFalse(PrefsStore.getInstance().getBoolean("Debug.EnableFilterIntent", true));
        enterToken(dialog, "filter_intent");
        assertTrue(PrefsStore.getInstance().getBoolean("Debug.EnableFilterIntent", false));
        // Levels are clamped: 12 gives 9 and closes the dialog, and -3 on a fresh dialog gives 0.
        enterToken(dialog, "cmp=12");
        assertEquals(9, AccountManager.compressionLevel);
        assertFalse(dialog.isShowing());

        enterToken(tapIconFiveTimes(about), "cmp=-3");
        assertEquals(0, AccountManager.compressionLevel);

        dialog = tapIconFiveTimes(about);
        enterToken(dialog, "qawsedrf");
        assertTrue(AppCommon.debugMode);
        assertFalse(dialog.isShowing());
        assertTrue(about.findViewById(R.id.tvDebugText).isShown());
        // Another five taps turn debug mode off, without a token.
        tapIconFiveTimes(about);
        assertFalse(AppCommon.debugMode);
    }

    @Test
    public void licencePageIsFetchedKeptAndUsedOffline() throws Exception
    {
        String url = "http://public.vendor.example/product/reader/res/privacy_statement.html";
        // The first load fetches the page and keeps a copy at dataDir + name + ".html".
        assertTrue(licencePage("隐私声明", url).contains("<h1>隐私声明</h1>"));
        assertTrue(new File(AppCommon.dataDir + "隐私声明.html").exists());

        // Offline, the kept copy still serves, while a page that was never fetched yields an empty
        // string.
        offline();
        assertTrue(licencePage("隐私声明", url).contains("<h1>隐私声明</h1>"));
        assertEquals("", licencePage("免责声明", "http://public.vendor.example/product/reader/res/disclaimer_cn.html"));
    }

    /** A copy serves for seven days; an older one is fetched again, or gives an empty page offline. */
    @Test
    public void licenceCopyAge() throws Exception
    {
        File copy = new File(AppCommon.dataDir + "协议.html");
        String url = "http://public.vendor.example/product/reader/res/user_license_agreement.html";
        AppCommon.createDirectoryFor(copy.getAbsolutePath());
        java.nio.file.Files.write(copy.toPath(), "<p>kept copy</p>".getBytes("UTF-8"));

        // A copy six days old is served as it is, even though its content differs from the host's.
        copy.setLastModified(System.currentTimeMillis() - 6 * DAY);
        assertEquals("<p>kept copy</p>", licencePage("协议", url));

        copy.setLastModified(System.currentTimeMillis() - 8 * DAY);
        // At eight days old the page is fetched again and the file's time is reset to within the
        // last day.
        assertTrue(licencePage("协议", url).contains("<h1>用户许可协议</h1>"));
        assertTrue(copy.lastModified() > System.currentTimeMillis() - DAY);

        // Stale and offline, the old copy is not used as a fallback.
        copy.setLastModified(System.currentTimeMillis() - 8 * DAY);
        offline();
        assertEquals("", licencePage("协议", url));
    }

    @Test
    public void feedbackReachesTheGateOrToastsTheFailure() throws Exception
    {
        PrefsStore.getInstance().setString("Feedback.GateUrl", "http://127.0.0.1:" + BookServer.port());
        final ActFeedback feedback = launch(ActFeedback.class, null);
        // Han text, an apostrophe, a backslash and a percent sign must reach the database
        // unchanged, as checked at 213.
        String text = "第三章打不开, it's blank \\' 50%";
        ((EditText) feedback.findViewById(R.id.editText)).setText(text);
        assertTrue(feedback.findViewById(R.id.actionLayout).isShown());
        feedback.findViewById(R.id.actionLayout).performClick();

        // The send completes on a worker thread; on success the toast and the button label both
        // show the commit text.
        assertTrue(waitFor(() -> feedback.getString(R.string.toast_feedback_commit).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(feedback.getString(R.string.toast_feedback_commit), ((TextView) feedback.findViewById(R.id.action)).getText().toString());
        // Advancing the main looper by 800 ms lets the delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(feedback.isFinishing());
        List<Map<String, String>> rows = BookServer.feedbackRows();
        assertEquals(text, rows.get(rows.size() - 1).get("content"));
        assertEquals("Feedback", rows.get(rows.size() - 1).get("type"));
        assertEquals("INSERT INTO feedback(app, ver, commit_time, machine, osver, type, caption, content) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                BookServer.lastGateSql());

        // A path the server lacks makes the send fail: a toast appears, the screen stays open and
        // no row is added.
        PrefsStore.getInstance().setString("Feedback.GateUrl", "http://127.0.0.1:" + BookServer.port() + "/missing");
        final ActFeedback failing = launch(ActFeedback.class, null);
        ((EditText) failing.findViewById(R.id.editText)).setText("反馈");
        failing.findViewById(R.id.actionLayout).performClick();
        assertTrue(waitFor(() -> failing.getString(R.string.feedback_internet_exception).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(failing.isFinishing());
        assertEquals(rows.size(), BookServer.feedbackRows().size());

        // After the failure the button sends again
        assertEquals(failing.getString(R.string.ui_send), ((TextView) failing.findViewById(R.id.action)).getText().toString());
        // With the URL restored, the same screen sends again, and its row lands at index
        // rows.size().
        PrefsStore.getInstance().setString("Feedback.GateUrl", "http://127.0.0.1:" + BookServer.port());
        failing.findViewById(R.id.actionLayout).performClick();
        assertTrue(waitFor(() -> BookServer.feedbackRows().size() == rows.size() + 1, 5000));
        assertEquals("反馈", BookServer.feedbackRows().get(rows.size()).get("content"));
    }

    /** 60 characters at most, an ASCII letter or digit counting half; longer text loses only the overflow. */
    @Test
    public void feedbackLengthRule()
    {
        // 60 left at start; ten Han characters leave 50; ten ASCII letters and digits count as 5
        // and leave 55; "abc" counts 1.5 and the notice shows 59.
        ActFeedback feedback = launch(ActFeedback.class, null);
        EditText edit = feedback.findViewById(R.id.editText);
        TextView notice = feedback.findViewById(R.id.notice);
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 60), notice.getText().toString());

        edit.setText("一二三四五六七八九十");
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 50), notice.getText().toString());
        edit.setText("abcdefghi1");
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 55), notice.getText().toString());
        edit.setText("abc");
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 59), notice.getText().toString());

        // 61 distinct Han characters, from '一' onward: only the 61st is cut, and the notice
        // reaches 0.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 61; i++)
            longText.append((char) ('一' + i));
        edit.setText(longText);
        assertEquals(longText.substring(0, 60), edit.getText().toString());
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 0), notice.getText().toString());

        // 121 letters cycling a to z count 60.5, so only the 121st is dropped.
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < 121; i++)
            letters.append((char) ('a' + i % 26));
        edit.setText(letters);
        assertEquals(letters.substring(0, 120), edit.getText().toString());
        assertEquals(String.format(feedback.getString(R.string.feedback_edit_notice), 0), notice.getText().toString());
    }
}
