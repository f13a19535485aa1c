package com.hj.en_zcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.BookDB;
import com.hj.en_zcbd.view.WorkSpace;

import java.util.LinkedList;

import org.junit.Test;

public class LibraryTest extends AppTest {

	@Test
	public void firstStartFillsTheShelf() {
		start();
		LinkedList<BookInfo> books = new BookDB(library).read();
		assertEquals(10, books.size());
		for (int i = 0; i < 10; i++) {
			assertEquals(i + 1, books.get(i).getPart());
			assertEquals(0, books.get(i).getState());
		}
		WorkSpace workspace = library.findViewById(R.id.library_workspace);
		assertEquals(2, workspace.getChildCount());
		assertEquals(6, ((ViewGroup) workspace.getChildAt(0)).getChildCount());
		assertEquals(4, ((ViewGroup) workspace.getChildAt(1)).getChildCount());
		ImageView cover = workspace.getChildAt(1).findViewById(R.id.book_book);
		assertNotNull(cover.getDrawable());
	}
}
