package com.lorsalix.myreader;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader2.R;

import org.junit.Test;

public class ReaderTest extends AppTestBase
{
    @Test
    public void probe() throws Exception
    {
        AppCommon.BookInfo book = new AppCommon.BookInfo();
        book.title = "5f3a9c01e4b0a1d2c3e40001";
        book.publisher = "青石镇的灯";
        book.category = "林晚舟";
        book.detail = new AppCommon.BookDetail();
        book.detail.language = book.publisher;
        book.detail.format = book.category;
        assertTrue(app().insertBook(book));
        Intent intent = new Intent(app(), ActBookRead.class);
        intent.putExtra("BookName", "青石镇的灯");
        intent.putExtra("BookAuthor", "林晚舟");
        intent.putExtra("ChapterIndex", 1);
        final ActBookRead read = launch(ActBookRead.class, intent);
        assertTrue(waitFor(() -> ((TextView) read.findViewById(R.id.tvReadContent)).getText().length() > 0, 10000));
        waitFor(() -> false, 500);
        System.out.println("PROBE sv=" + read.findViewById(R.id.svReadContent).getHeight() + " tv=" + read.findViewById(R.id.tvReadContent).getHeight() + " w=" + read.findViewById(R.id.svReadContent).getWidth() + " pages=" + read.pageCount());
        System.out.print(screenText(read));
    }
}
