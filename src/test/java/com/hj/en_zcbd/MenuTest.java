package com.hj.en_zcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.en_zcbd.utils.AES;
import com.hj.en_zcbd.utils.Const;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppTest {
	private Menu menu;

	private void select(int id) {
		if (menu == null) {
			menu = new RoboMenu(library);
			library.onCreateOptionsMenu(menu);
		}
		library.onMenuItemSelected(0, menu.findItem(id));
		idle();
	}

	private View content() {
		return library.findViewById(android.R.id.content);
	}

	@Test
	public void aboutShowsTheManifestVersionAndBackReturns() {
		start();
		select(1);
		assertEquals("版本：1.1", ((TextView) library.findViewById(R.id.copyright_version)).getText().toString());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(library.findViewById(R.id.library_workspace) != null);
	}

	@Test
	public void moreAppsListsTheHostsAppsWithIconsAndOpensTheirLinks() {
		start();
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		shadowOf(library.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(library.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		select(2);
		ListView list = library.findViewById(R.id.recommend_listView);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("英语词典", ((TextView) list.getChildAt(0).findViewById(R.id.recommend_text_title)).getText());
		assertEquals("每日双语新闻", ((TextView) list.getChildAt(1).findViewById(R.id.recommend_text_desc)).getText());
		ImageView icon = list.getChildAt(1).findViewById(R.id.recommend_image_icon);
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.hj);
		list.getChildAt(0).performClick();
		assertEquals("http://apps.example/app/dict.html", shadowOf(library).getNextStartedActivity().getDataString());
		list.getChildAt(1).performClick();
		assertEquals("http://apps.example/app/news.html", shadowOf(library).getNextStartedActivity().getDataString());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(library.findViewById(R.id.library_workspace) != null);
		network(false);
		select(2);
		assertEquals(library.getString(R.string.netNotAvailable), toast());
	}

	private AlertDialog login(String user, String password, boolean remember) {
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.login_userid)).setText(user);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.login_remember_info)).setChecked(remember);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void loginChecksThePairWithTheAccountsHostAndRemembersIt() {
		start();
		select(3);
		login("", "secret", false);
		assertEquals(library.getString(R.string.noUserName), toast());
		login("reader", "", false);
		assertEquals(library.getString(R.string.noPassword), toast());
		login("reader", "wrong", false);
		assertEquals(library.getString(R.string.passwordWrong), toast());
		assertEquals("登录", menu.getItem(2).getTitle());
		select(3);
		login("reader", "secret", true);
		assertEquals(library.getString(R.string.loginSuccess), toast());
		assertEquals("退出账户", menu.getItem(2).getTitle());
		SharedPreferences stored = library.getSharedPreferences("DownloadSettings", 0);
		assertEquals("1001", stored.getString("user_id", null));
		assertEquals("secret", AES.decryptHexStr(stored.getString("password", ""), Const.PASSWORD));
		select(3);
		assertEquals(library.getString(R.string.quitSuccess), toast());
		assertEquals("登录", menu.getItem(2).getTitle());
		select(3);
		assertEquals("reader", ((EditText) latestAlert().findViewById(R.id.login_userid)).getText().toString());
		assertEquals("secret", ((EditText) latestAlert().findViewById(R.id.login_password)).getText().toString());
		hosts.stop();
		login("reader", "secret", true);
		assertEquals(library.getString(R.string.connectFailed), toast());
	}

	@Test
	public void loginFromALockedPartsPromptStartsItsDownload() throws Exception {
		partArchive(served, 4);
		start();
		book(4, R.id.book_book).performLongClick();
		book(4, R.id.book_download).performClick();
		AlertDialog prompt = latestAlert();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		login("reader", "secret", false);
		waitFor(() -> latestAlert() != null && shadowOf(latestAlert()).getMessage() != null
				&& shadowOf(latestAlert()).getMessage().toString().startsWith("该文件的大小为"));
	}

	@Test
	public void shareOpensAChooserWithTheShareText() {
		start();
		select(4);
		Intent chooser = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(library.getString(R.string.shareTo), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTwentiethStartAsksToShareAndCountsAgain() {
		SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("DownloadSettings", 0);
		counts.edit().putInt("openTimes", 18).commit();
		start();
		assertFalse(String.valueOf(shadowOf(latestAlert()).getMessage()).startsWith("分享"));
		assertEquals(19, counts.getInt("openTimes", 0));
		controller.pause().stop().destroy();
		start();
		assertEquals("分享该应用给大家？", shadowOf(latestAlert()).getMessage().toString());
		assertEquals(0, counts.getInt("openTimes", -1));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(library).getNextStartedActivity().getAction());
	}
}
