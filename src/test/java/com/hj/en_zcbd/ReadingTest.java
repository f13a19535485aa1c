/*
 * Drives the reading side of the Library activity under Robolectric: each test opens a part's
 * lesson list from the shelf, then a lesson in a LyricList, and checks its text, playback,
 * end-of-lesson modes, settings dialog and back key. The flipper gains one child per level (shelf,
 * lesson list, lesson), so the helpers wait on its child count before reaching into it, and
 * openLesson needs the list that openPart returns. Playback timing runs on the main looper's fake
 * clock, and settings are read back from the "Settings" shared preferences.
 */
package com.hj.en_zcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.en_zcbd.structure.Article;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.view.LyricList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ReadingTest extends AppTest {

	/**
	 * Walks the view tree depth first, adding view itself before its children, so results come in
	 * layout order; found is both filled and returned, so callers can pass a fresh list inline.
	 */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	/**
	 * Collects the text of every TextView under view in the same depth-first order as all, so
	 * index 0 is the first text in the tree.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView text : all(view, TextView.class, new ArrayList<>()))
			texts.add(text.getText().toString());
		return texts;
	}

	/**
	 * The click on the cover does not open the list at once; the list view appears as the
	 * flipper's second child, hence the wait for a child count of 2 before it is looked up.
	 */
	private ListView openPart(int part) throws Exception {
		readyPart(part);
		start();
		book(part, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		return library.flipper.getChildAt(1).findViewById(R.id.lesson_list);
	}

	private String row(ListView list, int position) {
		// Builds a fresh row from the adapter rather than finding one on screen, so rows outside
		// the visible area can still be read; the first text in the row is its title.
		return texts(list.getAdapter().getView(position, null, list)).get(0);
	}

	/**
	 * Clicks the row at position and waits for a third flipper child, the LyricList; it relies on
	 * openPart having left the list as child 1.
	 */
	private LyricList openLesson(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		waitFor(() -> library.flipper.getChildCount() == 3);
		return (LyricList) library.flipper.getChildAt(2);
	}

	@Test
	public void openingAPartListsItsLessonsAndBackReturnsToTheShelf() throws Exception {
		// Part 10 holds lessons 91 to 101, so its list has 11 rows, with 91 at position 0 and 101
		// at position 10.
		ListView list = openPart(10);
		assertEquals(1, library.flipper.getDisplayedChild());
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("91 . Lesson 91 of the reader", row(list, 0));
		assertEquals("101 . Lesson 101 of the reader", row(list, 10));
		// Back removes the list from the flipper rather than only flipping away from it, leaving
		// just the shelf.
		library.flipper.getChildAt(1).findViewById(R.id.lessonlist_back).performClick();
		assertEquals(1, library.flipper.getChildCount());
	}

	@Test
	public void aDamagedListBeforeOrAfterAGoodPartOrADamagedLessonGivesItsToast() throws Exception {
		// Part 3 gets a damaged list and part 1 a damaged second lesson; the part 3 check is
		// repeated after visiting part 1 to show that opening a good part in between does not hide
		// the error.
		readyPart(3);
		readyPart(1);
		try (FileOutputStream out = new FileOutputStream(Const.resourcePath + 3 + "/list")) {
			out.write("not a list".getBytes());
		}
		try (FileOutputStream out = new FileOutputStream(Const.resourcePath + 1 + "/002")) {
			out.write("not a lesson".getBytes());
		}
		start();
		book(3, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		assertEquals(library.getString(R.string.fileIsDamaged), toast());
		assertEquals(0, ((ListView) library.flipper.getChildAt(1).findViewById(R.id.lesson_list)).getCount());
		library.flipper.getChildAt(1).findViewById(R.id.lessonlist_back).performClick();
		book(1, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		ListView list = library.flipper.getChildAt(1).findViewById(R.id.lesson_list);
		// The toast is reset before each expected one so that toast() cannot return the earlier
		// message.
		ShadowToast.reset();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		idle();
		assertEquals(library.getString(R.string.fileIsDamaged), toast());
		// A damaged lesson gives the toast but no third flipper child, so the reader stays on the
		// list.
		assertEquals(2, library.flipper.getChildCount());
		library.flipper.getChildAt(1).findViewById(R.id.lessonlist_back).performClick();
		ShadowToast.reset();
		book(3, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		assertEquals(library.getString(R.string.fileIsDamaged), toast());
		assertEquals(0, ((ListView) library.flipper.getChildAt(1).findViewById(R.id.lesson_list)).getCount());
	}

	@Test
	public void aLessonShowsItsTextAndPlaysPausesAndSeeksItsAudio() throws Exception {
		// Every media source reports 754000 ms, which the total-time label shows as 12:34, since
		// 754 s is 12 min 34 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(754000, 0));
		LyricList lyric = openLesson(openPart(1), 0);
		assertTrue(texts(lyric).contains("Text of lesson 1"));
		assertTrue(texts(lyric).contains("1.Lesson 1 of"));
		SeekBar bar = all(lyric, SeekBar.class, new ArrayList<>()).get(0);
		ViewGroup controls = (ViewGroup) bar.getParent();
		Button play = (Button) controls.getChildAt(0);
		TextView time = (TextView) controls.getChildAt(1);
		play.performClick();
		// Child 3 of the control row holds the total time, while child 1 holds the elapsed time
		// checked below.
		assertEquals("12:34", ((TextView) controls.getChildAt(3)).getText().toString());
		assertTrue(lyric.myPlayer.mediaplayer.isPlaying());
		// 75 s of fake clock move the player to 75000 ms, shown as 01:15; the bar then holds the
		// same share of its max as 75000 is of 754000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		waitFor(() -> time.getText().toString().equals("01:15"));
		assertEquals(75000 * bar.getMax() / 754000, bar.getProgress());
		play.performClick();
		assertFalse(lyric.myPlayer.mediaplayer.isPlaying());
		// The seek listener is fetched by reflection so the test can end a drag by hand, because
		// setProgress alone, as the next assertion shows, does not move the paused player.
		SeekBar.OnSeekBarChangeListener seek = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
		int paused = lyric.myPlayer.mediaplayer.getCurrentPosition();
		bar.setProgress(50);
		assertEquals(paused, lyric.myPlayer.mediaplayer.getCurrentPosition());
		seek.onStopTrackingTouch(bar);
		idle();
		// Progress 50 lands at 377000 ms, half of 754000, so ending the drag maps the bar's share
		// onto the duration.
		assertEquals(377000, lyric.myPlayer.mediaplayer.getCurrentPosition());
	}

	@Test
	public void lessonFilesAreNumberedWithThreeDigits() throws Exception {
		readyPart(1);
		readyPart(5);
		// Const.part, from and position choose what Article.load reads: from plus position gives
		// the lesson number, so 1 + 6 is lesson 7 with audio 007.mp3, and 41 + 1 is lesson 42.
		Const.part = 1;
		Const.from = 1;
		Const.position = 6;
		Article article = new Article();
		article.load();
		assertEquals("Text of lesson 7", article.getOriginal());
		assertTrue(article.getMp3url().endsWith("/part1/007.mp3"));
		Const.part = 5;
		Const.from = 41;
		Const.position = 1;
		article.load();
		assertEquals("Text of lesson 42", article.getOriginal());
	}

	/** Lets the fake clock run, so that animations end and queued work runs. */
	private static void frames(BooleanSupplier condition) {
		// Each check first advances the main looper by 100 ms, so the loop moves the fake clock
		// forward itself instead of waiting on real time.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static Button titleButton(LyricList lyric, int index) {
		// The title bar is the first child of the LyricList's first child; its button at index 2
		// opens the settings dialog in these tests.
		return (Button) ((ViewGroup) ((ViewGroup) lyric.getChildAt(0)).getChildAt(0)).getChildAt(index);
	}

	private static ViewGroup controller(LyricList lyric) {
		// The controller is the fourth child of the LyricList's first child; child 0 is the seek
		// row, and at the lesson end child 1 shows while children 2 and 3 act as previous and
		// next.
		return (ViewGroup) ((ViewGroup) lyric.getChildAt(0)).getChildAt(3);
	}

	@Test
	public void atTheEndChooseModeOffersPreviousAndNextWhichWrapAround() throws Exception {
		LyricList lyric = openLesson(openPart(1), 0);
		ViewGroup controller = controller(lyric);
		View seekRow = controller.getChildAt(0);
		((ViewGroup) seekRow).getChildAt(0).performClick();
		frames(() -> controller.getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, seekRow.getVisibility());
		assertEquals(View.VISIBLE, controller.getChildAt(2).getVisibility());
		// From lesson 1, previous wraps round to lesson 10, the last of part 1, and next from
		// there wraps back to lesson 1.
		controller.getChildAt(2).performClick();
		frames(() -> texts(lyric).contains("Text of lesson 10"));
		assertTrue(texts(lyric).contains("10.Lesson 10 "));
		assertEquals(View.VISIBLE, seekRow.getVisibility());
		controller.getChildAt(3).performClick();
		frames(() -> texts(lyric).contains("Text of lesson 1"));
	}

	private void playMode(int mode) {
		// commit writes synchronously, unlike apply, so the mode is stored before the next lesson
		// opens and reads it.
		library.getSharedPreferences("Settings", 0).edit().putInt("playMode", mode).commit();
	}

	@Test
	public void atTheEndLoopModeGoesToTheNextLessonAndRepeatModeRestarts() throws Exception {
		ListView list = openPart(1);
		// Mode 1 loops: the end of the last lesson, position 9, moves on to lesson 1, so
		// Const.position goes back to 0.
		playMode(1);
		LyricList lyric = openLesson(list, 9);
		((ViewGroup) controller(lyric).getChildAt(0)).getChildAt(0).performClick();
		frames(() -> texts(lyric).contains("Text of lesson 1"));
		assertEquals(0, Const.position);
		lyric.goBack();
		// Mode 2 repeats: 61 s after play starts, lesson 5 is still shown and playing from under
		// 2000 ms, so it restarted rather than moving on.
		playMode(2);
		LyricList again = openLesson(list, 4);
		((ViewGroup) controller(again).getChildAt(0)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(again.myPlayer.mediaplayer.isPlaying());
		assertTrue(again.myPlayer.mediaplayer.getCurrentPosition() < 2000);
		assertTrue(texts(again).contains("Text of lesson 5"));
	}

	@Test
	public void settingsSaveApplyAndComeBackWhileDefaultAndCancelSaveNothing() throws Exception {
		LyricList lyric = openLesson(openPart(1), 0);
		titleButton(lyric, 2).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar size = dialog.findViewById(R.id.textsize_seekbar);
		SeekBar spacing = dialog.findViewById(R.id.linespacing_seekbar);
		// Default size 12 maps to progress (12 - 10) * 10 = 20, and the default spacing sits at
		// progress 110.
		assertEquals((12 - 10) * 10, size.getProgress());
		assertEquals(110, spacing.getProgress());
		dialog.findViewById(R.id.radio2).performClick();
		// Progress 105 is stored as size 20 and reopens at (20 - 10) * 10 = 100, spacing progress
		// 50 is stored as 5, radio2 stores font 2 shown as monospace, and radio7_text stores play
		// mode 1.
		size.setProgress(105);
		spacing.setProgress(50);
		dialog.findViewById(R.id.radio7_text).performClick();
		dialog.findViewById(R.id.setting_sure).performClick();
		SharedPreferences stored = library.getSharedPreferences("Settings", 0);
		assertEquals(2, stored.getInt("font", -1));
		assertEquals(20, stored.getInt("textSize", -1));
		assertEquals(5, stored.getInt("lineSpacing", -1));
		assertEquals(1, stored.getInt("playMode", -1));
		TextView text = null;
		for (TextView view : all(lyric, TextView.class, new ArrayList<>()))
			if (view.getText().toString().equals("Text of lesson 1"))
				text = view;
		assertEquals(Typeface.MONOSPACE, text.getTypeface());
		assertEquals(20f, text.getTextSize(), 0.01);
		assertEquals(5f, text.getLineSpacingExtra(), 0.01);
		// The same dialog object is shown again, which is why the earlier size bar reference now
		// reads 100.
		titleButton(lyric, 2).performClick();
		assertEquals(100, size.getProgress());
		assertEquals("大小: 20", ((TextView) dialog.findViewById(R.id.textsize)).getText().toString());
		// Default puts the bar back to 20 on screen only; cancel then leaves the stored values as
		// saved.
		dialog.findViewById(R.id.setting_default).performClick();
		assertEquals(20, size.getProgress());
		dialog.findViewById(R.id.setting_cancel).performClick();
		assertEquals(20, stored.getInt("textSize", -1));
		assertEquals(1, stored.getInt("playMode", -1));
	}

	@Test
	public void backWalksFromReadingToTheListToTheShelfToTheQuitQuestion() throws Exception {
		openLesson(openPart(1), 0);
		// One ACTION_DOWN back event is reused: each press removes one flipper level, and the
		// press on the shelf asks whether to quit instead.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		library.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, library.flipper.getChildCount());
		library.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, library.flipper.getChildCount());
		library.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(library.getString(R.string.sureQuit), shadowOf(latestAlert()).getMessage().toString());
		// idle lets the work posted by the click run before isFinishing is checked.
		latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(library.isFinishing());
	}
}
