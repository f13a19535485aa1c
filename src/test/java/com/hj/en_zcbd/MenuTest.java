/*
 * Drives Library's options menu and the flows it opens: about, recommended apps, login and logout,
 * share, registration by e-mail or phone, the update check at start, and usage and crash reports.
 * select() fills one RoboMenu through onCreateOptionsMenu, dispatches an item id and idles the
 * main looper. The hosts from AppTest answer the app's requests and record the reports and errors
 * it sends. Most tests call start() first.
 */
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
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.core.RegisterLogicProvider;

import com.hj.en_zcbd.error.SoftApplication;
import com.hj.en_zcbd.utils.AES;
import com.hj.en_zcbd.utils.Const;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class MenuTest extends AppTest {
	private Menu menu;

	private void select(int id) {
		// Built once per test and kept, so titles the app later changes on its items can be read
		// from this menu.
		if (menu == null) {
			menu = new RoboMenu(library);
			library.onCreateOptionsMenu(menu);
		}
		// Items are found by id: in these tests 1 is about, 2 more apps, 3 login or logout and 4
		// share.
		library.onMenuItemSelected(0, menu.findItem(id));
		idle();
	}

	private View content() {
		return library.findViewById(android.R.id.content);
	}

	@Test
	public void aboutShowsTheManifestVersionAndBackReturns() {
		List<Runnable> firstLoad = new ArrayList<>();
		// Queues the start-up AsyncTasks instead of running them, so the about page is opened
		// before the first load finishes.
		ShadowPausedAsyncTask.overrideExecutor(firstLoad::add);
		library = Robolectric.buildActivity(Library.class).setup().get();
		select(1);
		View about = ((ViewGroup) content()).getChildAt(0);
		about.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(null, library.findViewById(R.id.copyright_version));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the executor back to Runnable::run, the queued tasks run inline, and the test then
		// waits for the shelf.
		firstLoad.forEach(Runnable::run);
		waitFor(() -> library.flipper != null);
		select(1);
		assertEquals("版本：1.1", ((TextView) library.findViewById(R.id.copyright_version)).getText().toString());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(library.findViewById(R.id.library_workspace) != null);
	}

	@Test
	public void moreAppsListsTheHostsAppsWithIconsAndOpensTheirLinks() {
		start();
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		// Registers a browser activity for http VIEW intents and makes starts with no matching
		// activity fail, so each app link must resolve.
		shadowOf(library.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(library.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		select(2);
		ListView list = library.findViewById(R.id.recommend_listView);
		// Both entries of the hosts' list must appear; the icon check passes only once a bitmap
		// not made from the default hj drawable is set.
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
		// With the network off, opening the list gives the no-network toast instead.
		network(false);
		select(2);
		assertEquals(library.getString(R.string.netNotAvailable), toast());
	}

	private AlertDialog login(String user, String password, boolean remember) {
		// Fills the latest alert, which must be the login dialog, and presses its positive button.
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.login_userid)).setText(user);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.login_remember_info)).setChecked(remember);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void loginChecksThePairWithTheAccountsHostAndRemembersIt() throws Exception {
		start();
		select(3);
		// An empty user, an empty password and a wrong password each give their own toast, and the
		// item keeps its logged-out title.
		login("", "secret", false);
		assertEquals(library.getString(R.string.noUserName), toast());
		login("reader", "", false);
		assertEquals(library.getString(R.string.noPassword), toast());
		login("reader", "wrong", false);
		assertEquals(library.getString(R.string.passwordWrong), toast());
		assertEquals("登录", menu.getItem(2).getTitle());
		select(3);
		// With remember checked, success stores the id from the accounts host and the password as
		// AES hex under Const.PASSWORD, and sends a report that starts with rnd=1, the user and
		// the id.
		login("reader", "secret", true);
		assertEquals(library.getString(R.string.loginSuccess), toast());
		assertEquals("退出账户", menu.getItem(2).getTitle());
		SharedPreferences stored = library.getSharedPreferences("DownloadSettings", 0);
		assertEquals("1001", stored.getString("user_id", null));
		assertEquals("secret", AES.decryptHexStr(stored.getString("password", ""), Const.PASSWORD));
		waitFor(() -> hosts.apps.reports.stream().anyMatch(report -> report.startsWith("rnd=1&user=reader&userid=1001&mac=")));
		// The same item while logged in logs out; the next login dialog comes filled with the
		// remembered pair.
		select(3);
		assertEquals(library.getString(R.string.quitSuccess), toast());
		assertEquals("登录", menu.getItem(2).getTitle());
		select(3);
		assertEquals("reader", ((EditText) latestAlert().findViewById(R.id.login_userid)).getText().toString());
		assertEquals("secret", ((EditText) latestAlert().findViewById(R.id.login_password)).getText().toString());
		hosts.stop();
		login("reader", "secret", true);
		assertEquals(library.getString(R.string.connectFailed), toast());
		try (ServerSocket full = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"));
				Socket first = new Socket("127.0.0.1", 443);
				Socket second = new Socket("127.0.0.1", 443)) {
			select(3);
			login("reader", "secret", true);
			assertEquals(library.getString(R.string.linkTimeOut), toast());
		}
	}

	@Test
	public void loginFromALockedPartsPromptStartsItsDownload() throws Exception {
		// Serves part 4's archive, opens its download prompt through a long click and then logs
		// in; the download then starts and asks about the file size.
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
		// Starting from 18 stored starts, the next start makes it 19 without asking; the one after
		// asks to share and resets the count to 0.
		counts.edit().putInt("openTimes", 18).commit();
		start();
		// String.valueOf keeps a null message from failing the check.
		assertFalse(String.valueOf(shadowOf(latestAlert()).getMessage()).startsWith("分享"));
		assertEquals(19, counts.getInt("openTimes", 0));
		// Destroying the activity first makes the second start count as a new launch.
		controller.pause().stop().destroy();
		start();
		assertEquals("分享该应用给大家？", shadowOf(latestAlert()).getMessage().toString());
		assertEquals(0, counts.getInt("openTimes", -1));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(library).getNextStartedActivity().getAction());
	}

	private void type(int id, String text) {
		((EditText) library.findViewById(id)).setText(text);
	}

	private void register() {
		library.findViewById(R.id.register_button_register).performClick();
	}

	private ViewFlipper openRegister(int route) {
		start();
		select(3);
		// The login dialog's negative button opens registration; route picks the e-mail or phone
		// path, and a verify image must be set.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		library.findViewById(route).performClick();
		assertTrue(((ImageView) library.findViewById(R.id.register_verifyImage)).getDrawable() != null);
		return library.findViewById(R.id.register_viewflipper);
	}

	@Test
	public void registerByEmailChecksEachFieldInOrderEndsLoggedInAndStartsAfreshNextTime() {
		ViewFlipper pages = openRegister(R.id.register_button_email);
		// Each pair is a field and the toast expected while it is empty. The loop presses
		// register, checks the toast and fills only that field, so the fields must be checked in
		// exactly this order.
		int[][] steps = { { R.id.register_edit_account, R.string.accountIsEmpty },
				{ R.id.register_edit_password, R.string.passwordIsEmpty },
				{ R.id.register_edit_confirm_psw, R.string.confirmpswIsEmpty },
				{ R.id.register_edit_email, R.string.emailIsEmpty },
				{ R.id.register_edit_verifyCode, R.string.verifyCodeIsEmpty } };
		for (int[] step : steps) {
			register();
			assertEquals(library.getString(step[1]), toast());
			type(step[0], step[0] == R.id.register_edit_email ? "new.reader@qq.com" : "x");
		}
		// A password unlike the confirmation gives passwordIsEqual; putting x back makes them
		// match, and the failure moves on to the verify code.
		type(R.id.register_edit_password, "pass1");
		register();
		assertEquals(library.getString(R.string.passwordIsEqual), toast());
		type(R.id.register_edit_password, "x");
		register();
		assertEquals("验证码错误", toast());
		type(R.id.register_edit_account, "mailreader");
		type(R.id.register_edit_verifyCode, RegisterLogicProvider.getInstance().getVerificationCode());
		register();
		assertEquals(3, pages.getDisplayedChild());
		assertEquals(View.VISIBLE, library.findViewById(R.id.register_ll_activate).getVisibility());
		library.findViewById(R.id.register_button_activate).performClick();
		assertEquals("http://mail.qq.com", shadowOf(library).getNextStartedActivity().getDataString());
		library.findViewById(R.id.register_button_back).performClick();
		// Going back lands on the shelf, already logged in.
		assertTrue(library.findViewById(R.id.library_workspace) != null);
		assertEquals(library.getString(R.string.loginSuccess), toast());
		assertTrue(Const.hasLogin);
		assertEquals("退出账户", menu.getItem(2).getTitle());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(library.getString(R.string.sureQuit), shadowOf(latestAlert()).getMessage().toString());
		// The first select logs out and the second opens the login dialog, whose negative button
		// shows registration again from page 0.
		select(3);
		select(3);
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, ((ViewFlipper) library.findViewById(R.id.register_viewflipper)).getDisplayedChild());
	}

	@Test
	public void registerByPhoneNeedsThePhoneAndTheSmsCodeAndBackGoesToTheChoice() {
		ViewFlipper pages = openRegister(R.id.register_button_mobile);
		type(R.id.register_edit_account, "phonereader");
		type(R.id.register_edit_password, "pw");
		type(R.id.register_edit_confirm_psw, "pw");
		type(R.id.register_edit_email, "p@example.org");
		type(R.id.register_edit_verifyCode, RegisterLogicProvider.getInstance().getVerificationCode());
		register();
		// The phone path needs a mobile number even when every other field is filled.
		assertEquals(library.getString(R.string.phoneIsEmpty), toast());
		type(R.id.register_edit_mobile, "13800000000");
		register();
		assertEquals(2, pages.getDisplayedChild());
		library.findViewById(R.id.register_button_verify).performClick();
		// An empty SMS code and a wrong one both stay on page 2; the right code comes from
		// RegisterLogicProvider for the userId the register view holds.
		assertEquals(library.getString(R.string.pleaseInputVerifyCode), toast());
		type(R.id.register_edit_msgVerifyCode, "1");
		library.findViewById(R.id.register_button_verify).performClick();
		assertEquals(2, pages.getDisplayedChild());
		int userId = Integer.parseInt(ReflectionHelpers.getField(library.registerView, "userId"));
		type(R.id.register_edit_msgVerifyCode, String.valueOf(RegisterLogicProvider.getInstance().getMobileCode(userId)));
		library.findViewById(R.id.register_button_verify).performClick();
		assertEquals(3, pages.getDisplayedChild());
		// Back walks from page 3 to 1 to 0, then leaves registration for the shelf.
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, pages.getDisplayedChild());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, pages.getDisplayedChild());
		library.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(library.findViewById(R.id.library_workspace) != null);
	}

	private AlertDialog shown(String message) {
		// Returns a still-showing alert with exactly this message, searching all dialogs shown, or
		// null.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		return null;
	}

	private File startWithNewerVersion() throws Exception {
		// Serves a 5000-byte file of zeros as the update and sets the version the hosts report to
		// 3. The start then offers an update, and accepting it downloads update.apk under the
		// resource root.
		Files.write(new File(served, "update.apk").toPath(), new byte[5000]);
		hosts.apps.version = "3";
		hosts.apps.updateUrl = Const.DOWNLOAD_ADDRESS + "update.apk";
		start();
		AlertDialog ask = shown(library.getString(R.string.findNewVersion));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return new File(Const.resourceRoot, "update.apk");
	}

	@Test
	public void aNewerVersionIsDownloadedAndAForeignPackageDeleted() throws Exception {
		File apk = startWithNewerVersion();
		// A hidden progress bar marks the download's end; this package is not accepted, so it is
		// deleted along with its .tmp file and no install is offered.
		waitFor(() -> library.findViewById(R.id.library_progressbar).getVisibility() == View.INVISIBLE);
		assertFalse(apk.exists());
		assertFalse(new File(apk.getPath() + ".tmp").exists());
		assertEquals(null, shown(library.getString(R.string.sureToUpdate)));
	}

	@Test
	public void aPackageSignedLikeTheAppIsOfferedForInstall() throws Exception {
		// The installed app and the archive get the same signature, so the downloaded file is kept
		// and offered for install.
		Signature signature = new Signature("0a1b2c");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.getInternalMutablePackageInfo("com.hj.en_zcbd").signatures = new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.hj.en_zcbd";
		archive.signatures = new Signature[] { signature };
		packages.setPackageArchiveInfo(new File(Const.resourceRoot, "update.apk").getPath(), archive);
		File apk = startWithNewerVersion();
		AlertDialog install = shown(library.getString(R.string.sureToUpdate));
		assertTrue(apk.isFile());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
	}

	private void crash(String message) throws InterruptedException {
		// The exception ends the worker uncaught, so the app's default handler records it; join
		// waits until that has happened.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		worker.start();
		worker.join();
	}

	@Test
	public void usageReportAtStartAndCrashesSentOrStoredForTheNextStart() throws Exception {
		start();
		waitFor(() -> !hosts.apps.reports.isEmpty());
		assertTrue(hosts.apps.reports.get(0).contains("&phonename=" + android.os.Build.MODEL + "&ostype=1&apptype=30&nettype=wifi"));
		crash("boom online");
		assertTrue(hosts.apps.errors.get(0).contains("IllegalStateException: boom online"));
		network(false);
		// While offline the crash goes to the error log file instead of the host, so the host
		// still holds one error.
		crash("boom offline");
		File log = new File(SoftApplication.PATH_ERROR_LOG);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("boom offline"));
		assertEquals(1, hosts.apps.errors.size());
		network(true);
		controller.pause().stop().destroy();
		// A new start with the network back sends the stored log and deletes the file.
		start();
		waitFor(() -> hosts.apps.errors.size() == 2);
		assertTrue(hosts.apps.errors.get(1).contains("boom offline"));
		assertFalse(log.exists());
	}
}
