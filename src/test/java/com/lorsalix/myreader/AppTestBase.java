/*
 * Base class for the Robolectric screen tests, shared by every test class that extends it. It
 * launches activities through Robolectric's full lifecycle and follows up on the activities they
 * start. It pumps the main looper while worker threads finish, counts cached chapters, and
 * searches or dumps a screen's view tree.
 */
package com.lorsalix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Drives the app's screens. Robolectric ends each test's AppMain (onTerminate stops its threads). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected static AppMain app()
    {
        return (AppMain) RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume, so its views are laid out and
     * usable on return.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity the given one asked for, as the host would. */
    protected static Activity launchNext(Activity from)
    {
        // Takes the next intent the activity started, and returns null when it started none.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            // A started class that is missing fails the test rather than passing silently.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds or the time is up (network answers come from worker threads). */
    protected static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception
    {
        // Wall-clock deadline; each pass idles the main looper, checks the condition, then sleeps
        // 20 ms so worker threads can run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        // One last idle and check after time runs out, so an answer that came during the final
        // sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** How many of the book's chapters are in the disk cache (AppMain tags them name + author + title). */
    protected static int cachedChapters(String name, String author)
    {
        // Matches summary rows that start with name + author, so every chapter title of that book
        // counts.
        Cursor cursor = app().getCacheManager().getDiskCache().getDatabase().sqlite
                .rawQuery("SELECT COUNT(*) FROM cache WHERE summary LIKE ?", new String[]{name + author + "%"});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** The first view under the given one that shows exactly this text. */
    protected static View find(View view, String text)
    {
        // Depth-first search in child order; the text must equal the view's text exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The visible texts of a screen, one line each, in layout order. */
    protected static String screenText(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out)
    {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
