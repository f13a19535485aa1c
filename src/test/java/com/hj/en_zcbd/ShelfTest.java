/*
 * Exercises the shelf of the Library activity: paging the WorkSpace by touch, the per-book rows a
 * long click shows, downloading part archives from the test hosts with pause, resume and failure,
 * deleting, importing from the card through the file explorer dialog, and FileService's stored
 * positions. Downloads run on their own threads, so every step waits on a book state, seek bar,
 * toast or alert before going on. Book state 1 is what the tests wait for once a part is
 * downloaded or imported, and 0 is what they expect while it is not.
 */
package com.hj.en_zcbd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.hj.en_zcbd.download.FileService;
import com.hj.en_zcbd.download.MainDownloadThread;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.view.WorkSpace;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShelfTest extends AppTest {

	/**
	 * Sends a down, four evenly spaced moves and an up 50 ms later at a fixed height, so the
	 * WorkSpace sees a quick drag; the 2 s idle lets the scroll run and computeScroll settles the
	 * final position.
	 */
	private void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = 440;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		view.computeScroll();
	}

	@Test
	public void swipingPagesTheShelfAndTheNextStartRestoresThePage() {
		start();
		WorkSpace workspace = library.findViewById(R.id.library_workspace);
		// A drag from x 300 to 20 moves to screen 1, which sets library_point3 to point_on and
		// library_point2 to point_off.
		swipe(workspace, 300, 20);
		assertEquals(1, workspace.getCurScreen());
		assertEquals(R.drawable.point_on, shadowOf(library.findViewById(R.id.library_point3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.point_off, shadowOf(library.findViewById(R.id.library_point2).getBackground()).getCreatedFromResId());
		swipe(workspace, 20, 300);
		assertEquals(0, workspace.getCurScreen());
		swipe(workspace, 300, 20);
		// Pausing and stopping the first activity before building a second lets the new Library
		// restore screen 1, the page last shown.
		controller.pause().stop();
		Library again = Robolectric.buildActivity(Library.class).setup().get();
		waitFor(() -> again.flipper != null);
		assertEquals(1, ((WorkSpace) again.findViewById(R.id.library_workspace)).getCurScreen());
	}

	@Test
	public void longClickShowsTheRowOfTheBookStateAndASecondHidesIt() throws Exception {
		readyPart(2);
		// Part 2 is ready, part 3 is served and part 1 is neither, so long clicks show the
		// download-or-import row for part 1, the delete row for part 2 and, once it downloads, the
		// pause row for part 3.
		partArchive(served, 3);
		// A 100 ms delay per chunk keeps the download running long enough to see its pause row and
		// progress toast.
		hosts.files.chunkDelay = 100;
		start();
		book(1, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(1, R.id.book_downimport).getVisibility());
		// A second long click on the same book hides its row, and a long click on another book
		// hides the row that was open.
		book(1, R.id.book_book).performLongClick();
		assertEquals(View.GONE, book(1, R.id.book_downimport).getVisibility());
		book(2, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(2, R.id.book_deleterl).getVisibility());
		book(3, R.id.book_book).performLongClick();
		assertEquals(View.GONE, book(2, R.id.book_deleterl).getVisibility());
		book(3, R.id.book_download).performClick();
		waitFor(() -> latestAlert() != null);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		book(3, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(3, R.id.book_pauserl).getVisibility());
		assertTrue(toast().startsWith("下载进度："));
		book(3, R.id.book_pause).performClick();
	}

	private void download(int part) {
		book(part, R.id.book_book).performLongClick();
		book(part, R.id.book_download).performClick();
		// The size question does not appear at once on the click, so the wait lasts until the
		// alert is showing.
		waitFor(() -> latestAlert() != null && latestAlert().isShowing());
	}

	@Test
	public void freePartDownloadsIntoResAndTurnsReady() throws Exception {
		File archive = partArchive(served, 1);
		start();
		// The question is built under the German locale, yet the check below expects a dot as
		// decimal mark, so the size text does not follow the default locale.
		Locale.setDefault(Locale.GERMANY);
		download(1);
		Locale.setDefault(Locale.US);
		// The seek bar's max is the archive's length in bytes, so progress counts bytes.
		assertEquals(archive.length(), ((SeekBar) book(1, R.id.book_seekbar)).getMax());
		assertTrue(shadowMessage(latestAlert()).matches("该文件的大小为 0\\.\\d+M，立即下载？"));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> state(1) == 1);
		assertTrue(new File(Const.resourcePath + 1 + "/list").isFile());
		assertTrue(new File(Const.resourcePath + 1 + "/010.mp3").isFile());
		// After import the temporary ZCBD1.hj.tmp file is gone from the resource root.
		assertFalse(new File(Const.resourceRoot, "ZCBD1.hj.tmp").exists());
	}

	@Test
	public void pausedDownloadResumesFromItsPositionsIntoAWholeFile() throws Exception {
		// Keeping the archive after import lets the test compare the downloaded ZCBD2.hj byte for
		// byte with the served one; the flag is set back at the end.
		Const.DEL_TEMP_AFTER_IMPORT = false;
		File archive = partArchive(served, 2);
		hosts.files.chunkDelay = 100;
		start();
		download(2);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SeekBar bar = (SeekBar) book(2, R.id.book_seekbar);
		waitFor(() -> bar.getProgress() > 0);
		book(2, R.id.book_book).performLongClick();
		book(2, R.id.book_pause).performClick();
		String url = Const.DOWNLOAD_ADDRESS + "ZCBD2.hj";
		// The pause counts as done once the positions stored for the URL add up to more than 0.
		waitFor(() -> new FileService(library, 3).getData(url, 2).values().stream().mapToInt(i -> i).sum() > 0);
		assertEquals(0, state(2));
		assertFalse(library.getString(R.string.connectFailed).equals(toast()));
		hosts.files.chunkDelay = 0;
		// The second download resumes with no chunk delay; when it ends the file must equal the
		// served archive and its stored positions must be gone.
		download(2);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> state(2) == 1);
		assertArrayEquals(Files.readAllBytes(archive.toPath()),
				Files.readAllBytes(new File(Const.resourceRoot, "ZCBD2.hj").toPath()));
		assertTrue(new FileService(library, 3).getData(url, 2).isEmpty());
		Const.DEL_TEMP_AFTER_IMPORT = true;
	}

	@Test
	public void aTransferThatBreaksOffSaysSoAndLeavesTheBookUnreadyWithItsPositions() throws Exception {
		partArchive(served, 1);
		hosts.files.chunkDelay = 100;
		start();
		download(1);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((SeekBar) book(1, R.id.book_seekbar)).getProgress() > 0);
		// Stopping the hosts mid transfer gives the connect-failed toast, hides the progress row
		// and keeps the positions stored for a later resume.
		hosts.stop();
		waitFor(() -> library.getString(R.string.connectFailed).equals(toast()));
		assertEquals(View.GONE, book(1, R.id.book_seekbarrl).getVisibility());
		book(1, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(1, R.id.book_downimport).getVisibility());
		assertFalse(new FileService(library, 3).getData(Const.DOWNLOAD_ADDRESS + "ZCBD1.hj", 1).isEmpty());
	}

	@Test
	public void lockedPartNoNetworkCancelADamagedArchiveAndARefusingHostKeepTheBookUnready() throws Exception {
		start();
		// Part 4 is not free, so download asks to log in first instead of fetching.
		book(4, R.id.book_book).performLongClick();
		book(4, R.id.book_download).performClick();
		assertEquals(library.getString(R.string.loginFirst), shadowMessage(latestAlert()));
		network(false);
		book(1, R.id.book_book).performLongClick();
		book(1, R.id.book_download).performClick();
		assertEquals(library.getString(R.string.netNotAvailable), toast());
		network(true);
		partArchive(served, 1);
		// Records the download threads already alive, declines the size question, then waits until
		// the count falls back, so the declined thread has left MainDownloadThread.run before the
		// next download.
		long waiting = downloadThreads();
		download(1);
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		book(1, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(1, R.id.book_downimport).getVisibility());
		waitFor(() -> downloadThreads() <= waiting);
		File damaged = partArchive(served, 2);
		// Cutting the archive to half its length makes its import fail; the part stays at state 0
		// and shows its download row again.
		Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(damaged.toPath()), (int) damaged.length() / 2));
		download(2);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> book(2, R.id.book_seekbarrl).getVisibility() == View.GONE);
		book(2, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(2, R.id.book_downimport).getVisibility());
		assertEquals(0, state(2));
		// With the hosts stopped, downloading part 1 gives the connect-failed toast and leaves the
		// part at state 0.
		hosts.stop();
		book(1, R.id.book_download).performClick();
		waitFor(() -> library.getString(R.string.connectFailed).equals(toast()));
		book(1, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(1, R.id.book_downimport).getVisibility());
		assertEquals(0, state(1));
	}

	/** Threads in MainDownloadThread.run, one waiting for the size dialog's answer included. */
	private static long downloadThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(MainDownloadThread.class.getName()))).count();
	}

	private static String shadowMessage(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void deleteRemovesTheFilesOfAReadyPartAndStoresItUnready() throws Exception {
		readyPart(3);
		start();
		book(3, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(3, R.id.book_deleterl).getVisibility());
		book(3, R.id.book_delete).performClick();
		assertFalse(new File(Const.resourcePath + 3).exists());
		assertEquals(0, state(3));
		book(3, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(3, R.id.book_downimport).getVisibility());
	}

	/**
	 * Opens the explorer through the book's import button, which the assertion requires to be
	 * visible, and returns the latest dialog.
	 */
	private Dialog openExplorer(int part) {
		book(part, R.id.book_book).performLongClick();
		assertEquals(View.VISIBLE, book(part, R.id.book_import).getVisibility());
		book(part, R.id.book_import).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Rows are built from the adapter of the list with id 700 and matched by file name; a name
	 * that is not listed fails the test instead of passing quietly.
	 */
	private void pick(Dialog explorer, String name) {
		ListView list = explorer.findViewById(700);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.filename)).getText().toString().equals(name)) {
				list.performItemClick(row, i, 0);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void importBrowsesTheCardAndTakesOnlyThePartsFile() throws Exception {
		Const.NEED_IMPORT_BUTTON = true;
		start();
		delete(new File(Const.sdRoot));
		// With the card folder deleted the explorer still opens; its button row is the third child
		// beside the list, and the first and third buttons are pressed.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) openExplorer(2).findViewById(700).getParent()).getChildAt(2);
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(2).performClick();
		File books = new File(Const.sdRoot, "books");
		books.mkdirs();
		// notes.hj holds the same bytes as ZCBD2.hj, yet only the file named for the part is
		// accepted, so the choice goes by name and not by content.
		Files.copy(partArchive(books, 2).toPath(), new File(books, "notes.hj").toPath());
		Dialog explorer = openExplorer(2);
		pick(explorer, "books");
		pick(explorer, "notes.hj");
		assertEquals("书本文件错误！", toast());
		((ViewGroup) ((ViewGroup) explorer.findViewById(700).getParent()).getChildAt(2)).getChildAt(0).performClick();
		pick(explorer, "books");
		pick(explorer, "ZCBD2.hj");
		// Picking the right file closes the explorer, and the part turns ready once the import
		// finishes.
		assertFalse(explorer.isShowing());
		waitFor(() -> state(2) == 1);
		assertTrue(new File(Const.resourcePath + 2 + "/020").isFile());
	}

	@Test
	public void searchAsksForEachFoundFileAndSaysWhenNoneIsLeft() throws Exception {
		Const.NEED_IMPORT_BUTTON = true;
		// The archive lies two folders down in deep/er, and the search still finds it and names
		// that path in its question.
		File deep = new File(Const.sdRoot, "deep/er");
		deep.mkdirs();
		partArchive(deep, 5);
		start();
		Dialog explorer = openExplorer(5);
		View search = explorer.findViewById(500);
		search.performClick();
		waitFor(() -> latestAlert() != null && latestAlert().isShowing());
		assertTrue(shadowMessage(latestAlert()).contains("deep/er/ZCBD5.hj"));
		// Declining the only file found ends the search with the cannot-find toast; a second
		// search asks again, and accepting imports the part.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> library.getString(R.string.connotFind).equals(toast()));
		search.performClick();
		waitFor(() -> latestAlert() != null && latestAlert().isShowing());
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> state(5) == 1);
	}

	@Test
	public void onlyPartsOneToThreeOfEverySixAreFree() {
		start();
		for (int part = 1; part <= 10; part++) {
			AlertDialog before = latestAlert();
			book(part, R.id.book_book).performLongClick();
			book(part, R.id.book_download).performClick();
			boolean asked = latestAlert() != before
					&& library.getString(R.string.loginFirst).equals(shadowMessage(latestAlert()));
			// A part is locked when part % 6 is 0 or above 3, so parts 4, 5, 6 and 10 ask to log
			// in while 1, 2, 3, 7, 8 and 9 do not; comparing with the alert from before each click
			// keeps an old login alert from counting again.
			assertEquals("part " + part, part % 6 == 0 || part % 6 > 3, asked);
		}
	}

	@Test
	public void unzipSkipsEntriesOutsideRes() throws Exception {
		Const.NEED_IMPORT_BUTTON = true;
		new File(Const.sdRoot).mkdirs();
		// The archive holds a folder entry, an encrypted empty list and an entry ../escaped that
		// would land outside the resource path; only the list is expected to be unpacked.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(Const.sdRoot, "ZCBD6.hj")))) {
			out.putNextEntry(new ZipEntry("part6/"));
			out.putNextEntry(new ZipEntry("part6/list"));
			out.write(encrypt("[]"));
			out.putNextEntry(new ZipEntry("../escaped"));
			out.write(1);
		}
		start();
		pick(openExplorer(6), "ZCBD6.hj");
		waitFor(() -> state(6) == 1);
		assertTrue(new File(Const.resourcePath + 6 + "/list").isFile());
		assertFalse(new File(Const.resourceRoot, "escaped").exists());
	}

	@Test
	public void fileServiceKeepsEachGroupsPositionsUntilItsPathIsDeleted() {
		start();
		FileService service = new FileService(library, 3);
		// Two groups are stored under paths a and b; saving a again with one changed value
		// replaces its positions, and deleting a leaves b's three positions in place.
		Map<Integer, Integer> one = new HashMap<>(Map.of(1, 10, 2, 20, 3, 30));
		service.save("a", one, 1);
		service.save("b", new HashMap<>(Map.of(1, 5, 2, 6, 3, 7)), 2);
		one.put(2, 25);
		service.save("a", one, 1);
		assertEquals(Map.of(1, 10, 2, 25, 3, 30), service.getData("a", 1));
		assertEquals(Map.of(1, 5, 2, 6, 3, 7), service.getData("b", 2));
		service.delete("a");
		assertTrue(service.getData("a", 1).isEmpty());
		assertEquals(3, service.getData("b", 2).size());
	}
}
