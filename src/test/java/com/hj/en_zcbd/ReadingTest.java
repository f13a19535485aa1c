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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class ReadingTest extends AppTest {

	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView text : all(view, TextView.class, new ArrayList<>()))
			texts.add(text.getText().toString());
		return texts;
	}

	private ListView openPart(int part) throws Exception {
		readyPart(part);
		start();
		book(part, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		return library.flipper.getChildAt(1).findViewById(R.id.lesson_list);
	}

	private String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list)).get(0);
	}

	private LyricList openLesson(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		waitFor(() -> library.flipper.getChildCount() == 3);
		return (LyricList) library.flipper.getChildAt(2);
	}

	@Test
	public void openingAPartListsItsLessonsAndBackReturnsToTheShelf() throws Exception {
		ListView list = openPart(10);
		assertEquals(1, library.flipper.getDisplayedChild());
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("91 . Lesson 91 of the reader", row(list, 0));
		assertEquals("101 . Lesson 101 of the reader", row(list, 10));
		library.flipper.getChildAt(1).findViewById(R.id.lessonlist_back).performClick();
		assertEquals(1, library.flipper.getChildCount());
	}

	@Test
	public void aDamagedListOpenedFirstGivesItsToastAndNoRows() throws Exception {
		readyPart(3);
		try (FileOutputStream out = new FileOutputStream(Const.resourcePath + 3 + "/list")) {
			out.write("not a list".getBytes());
		}
		start();
		book(3, R.id.book_book).performClick();
		waitFor(() -> library.flipper.getChildCount() == 2);
		assertEquals(library.getString(R.string.fileIsDamaged), toast());
		assertEquals(0, ((ListView) library.flipper.getChildAt(1).findViewById(R.id.lesson_list)).getCount());
	}

	@Test
	public void aLessonShowsItsTextAndPlaysPausesAndSeeksItsAudio() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(754000, 0));
		LyricList lyric = openLesson(openPart(1), 0);
		assertTrue(texts(lyric).contains("Text of lesson 1"));
		assertTrue(texts(lyric).contains("1.Lesson 1 of"));
		SeekBar bar = all(lyric, SeekBar.class, new ArrayList<>()).get(0);
		ViewGroup controls = (ViewGroup) bar.getParent();
		Button play = (Button) controls.getChildAt(0);
		TextView time = (TextView) controls.getChildAt(1);
		play.performClick();
		assertEquals("12:34", ((TextView) controls.getChildAt(3)).getText().toString());
		assertTrue(lyric.myPlayer.mediaplayer.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		waitFor(() -> time.getText().toString().equals("01:15"));
		assertEquals(75000 * bar.getMax() / 754000, bar.getProgress());
		play.performClick();
		assertFalse(lyric.myPlayer.mediaplayer.isPlaying());
		SeekBar.OnSeekBarChangeListener seek = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
		int paused = lyric.myPlayer.mediaplayer.getCurrentPosition();
		bar.setProgress(50);
		assertEquals(paused, lyric.myPlayer.mediaplayer.getCurrentPosition());
		seek.onStopTrackingTouch(bar);
		idle();
		assertEquals(377000, lyric.myPlayer.mediaplayer.getCurrentPosition());
	}

	@Test
	public void lessonFilesAreNumberedWithThreeDigits() throws Exception {
		readyPart(1);
		readyPart(5);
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
}
