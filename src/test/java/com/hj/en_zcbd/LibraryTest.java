/*
 * Checks the first start of Library: the loading dialog has been closed and no toast is shown. The
 * ten book rows come in part order with state 0, and the shelf holds six books on the first page
 * and four on the second. A start with storage removed shows the no-SD-card toast instead.
 */
package com.hj.en_zcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.BookDB;
import com.hj.en_zcbd.view.WorkSpace;

import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class LibraryTest extends AppTest {

	@Test
	public void firstStartFillsTheShelf() {
		start();
		// The loading dialog is taken from the list of shown dialogs, which still includes it
		// after it has closed.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("初次启动程序，正在加载中...", shadowOf(loading).getMessage().toString());
		assertFalse(loading.isShowing());
		assertNull(toast());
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
		// findViewById on the second page finds its first book, part 7, and its cover must have a
		// drawable.
		ImageView cover = workspace.getChildAt(1).findViewById(R.id.book_book);
		assertNotNull(cover.getDrawable());
	}

	@Test
	public void withoutAnSdCardTheStartSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		assertEquals(library.getString(R.string.conNotFindSDCard), toast());
	}
}
