/*
 * Draws a ring that shows cache progress for one book, chosen by setBookName and setBookAuthor.
 * While the view is attached it listens to AppMain's task events. Each event whose book name and
 * author both match updates or clears the shared volatile task field and calls postInvalidate.
 * onDraw reads that field once into a local, so a clear from another thread cannot change it
 * partway through a draw. Attaching registers the listener and looks the task up again; detaching
 * unregisters it, so a view off screen gets no events.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader2.R;

/**
 * A ring that fills with the share of chapters processed while AppMain caches this view's book.
 * It draws nothing while the book has no download task.
 */
public class BookCacheProgressView extends View
{
    /**
     * Empty rather than null, so isMine's equals calls have a value to compare against before the
     * setters run.
     */
    private String  bookName    = "";
    private String  bookAuthor  = "";
    /**
     * Set from task events, which may arrive on any thread; read in onDraw.
     */
    private volatile AppMain.DownloadTask task;

    /**
     * Draws the faint full ring behind; arcPaint draws the progress on top in the same colour.
     */
    private Paint   ringPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint   arcPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF   bounds      = new RectF();

    private AppMain.TaskListener listener = new AppMain.TaskListener()
    {
        @Override
        public void onTaskAdded(AppMain.DownloadTask task)
        {
            if( isMine(task) )
            {
                BookCacheProgressView.this.task = task;
                // postInvalidate rather than invalidate, because this callback may run off the
                // main thread.
                postInvalidate();
            }
        }

        @Override
        public void onTaskRemoved(AppMain.DownloadTask task)
        {
            if( isMine(task) )
            {
                // The task has been removed, so the next draw returns before drawing anything.
                BookCacheProgressView.this.task = null;
                postInvalidate();
            }
        }

        @Override
        public void onTaskUpdated(AppMain.DownloadTask task)
        {
            if( isMine(task) )
            {
                BookCacheProgressView.this.task = task;
                postInvalidate();
            }
        }
    };

    public BookCacheProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(R.styleable.Palette);
        int color = ta.getColor(7, 0xFFFF8080);
        ta.recycle();

        // Two density-independent pixels; e.g. at density 3 the stroke is 6 px.
        float stroke = 2 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(color);
        // Alpha is set after setColor because setColor replaces the alpha as well.
        ringPaint.setAlpha(0x40);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
    }

    public void setBookName(String bookName)
    {
        this.bookName = bookName;
        refresh();
    }

    public void setBookAuthor(String bookAuthor)
    {
        this.bookAuthor = bookAuthor;
        refresh();
    }

    private boolean isMine(AppMain.DownloadTask task)
    {
        // Both name and author must be equal; a book with the same name by another author does not
        // match.
        return task.book_name.equals(bookName) && task.author.equals(bookAuthor);
    }

    /**
     * A recycled list row gets another book, so the task is looked up again.
     */
    private void refresh()
    {
        // A null result, when the book has no task, makes onDraw draw nothing.
        task = AppMain.getInstance().getTask(bookName, bookAuthor);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered before refresh, so an event that arrives after the lookup is still caught.
        AppMain.getInstance().addListener(listener);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        AppMain.getInstance().removeListener(listener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        AppMain.DownloadTask curTask = task;
        if( curTask==null )
            return;

        // Inset by half the stroke, because the stroke is centred on the oval's edge and would
        // otherwise reach into the padding.
        float half = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(bounds, ringPaint);

        // totalCount is 0 while the chapter directory is still loading: the ring shows empty.
        if( curTask.totalCount>0 )
        {
            // The count is capped at totalCount, so the sweep never passes 360; e.g. 30 of 120
            // chapters gives 90 degrees.
            float sweep = 360f * Math.min(curTask.processedCount.get(), curTask.totalCount) / curTask.totalCount;
            // An angle of -90 starts the arc at twelve o'clock, and a positive sweep runs
            // clockwise.
            canvas.drawArc(bounds, -90, sweep, false, arcPaint);
        }
    }
}
