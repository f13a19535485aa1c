/*
 * Abstract base for the Robolectric tests of the Library activity. Before each test it mounts
 * storage, reports a connected Wi-Fi network, runs AsyncTasks inline, clears Const state and the
 * resource root, and starts StubHosts serving a temp folder, an apps list and the account
 * reader/secret with id 1001. After each test it stops the hosts. Subclasses call start() and then
 * drive the activity through waitFor, book, latestAlert and toast, preparing lesson archives with
 * partArchive or readyPart.
 */
package com.hj.en_zcbd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;

import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.utils.AES;
import com.hj.en_zcbd.utils.BookDB;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.view.WorkSpace;
import com.hj.stubs.AccountsStandIn;
import com.hj.stubs.AppsStandIn;
import com.hj.stubs.FilesStandIn;
import com.hj.stubs.StubHosts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Host setup a device would give, the stand-in hosts, and the app started from its launcher. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
	/** Takes org.apache.http from httpclient, as a whole, not from android-all's partial copy. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Keeping org.apache.http. out of instrumentation loads those classes from the test
			// classpath instead of the android-all jar.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected StubHosts hosts;
	protected File served;
	protected ActivityController<Library> controller;
	protected Library library;

	@Before
	public void hostSetup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(true);
		// doInBackground runs at once on the calling thread; its result is still posted to the
		// main looper and arrives only when that is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Resets static Const fields and empties the resource root, so no test sees the list or
		// files another test left.
		Const.titleList = null;
		Const.NEED_IMPORT_BUTTON = false;
		delete(new File(Const.resourceRoot));
		served = Files.createTempDirectory("served").toFile();
		hosts = new StubHosts(new FilesStandIn(served),
				new AppsStandIn(new File("stubs/apps/apps.json"), "2", ""),
				new AccountsStandIn().add("reader", "secret", "1001"));
	}

	@After
	public void hostTearDown() {
		hosts.stop();
		delete(served);
	}

	protected Library start() {
		controller = Robolectric.buildActivity(Library.class).setup();
		library = controller.get();
		// Waits for the activity's flipper field, which is set only once its start-up work has
		// run.
		waitFor(() -> library.flipper != null);
		return library;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls for up to 20 seconds, idling the main looper every 20 ms so results posted by
		// worker threads are delivered; on timeout the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static void network(boolean up) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	protected static byte[] encrypt(String text) {
		// Turns AES's hex output back into bytes, two hex digits per byte, which gives the raw
		// ciphertext the app reads.
		String hex = AES.encryptHexStr(text, Const.PASSWORD);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** Writes ZCBD<part>.hj: the encrypted list, and each lesson's encrypted text and mp3. */
	protected static File partArchive(File dir, int part) throws Exception {
		File zip = new File(dir, "ZCBD" + part + ".hj");
		// Ten lessons per part, except part 10, which gets eleven (91 to 101); part 4 covers
		// lessons 31 to 40.
		int from = (part - 1) * 10 + 1, to = part == 10 ? 101 : part * 10;
		StringBuilder list = new StringBuilder("[");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("part" + part + "/"));
			for (int n = from; n <= to; n++) {
				list.append(n > from ? "," : "").append("{\"title\":\"Lesson ").append(n).append(" of the reader\"}");
				String num = String.format("%03d", n);
				out.putNextEntry(new ZipEntry("part" + part + "/" + num));
				out.write(encrypt("Text of lesson " + n));
				out.putNextEntry(new ZipEntry("part" + part + "/" + num + ".mp3"));
				byte[] audio = new byte[20000];
				// Seeding with the lesson number gives each lesson the same 20000 audio bytes on
				// every run.
				new java.util.Random(n).nextBytes(audio);
				out.write(audio);
			}
			out.putNextEntry(new ZipEntry("part" + part + "/list"));
			out.write(encrypt(list.append("]").toString()));
		}
		return zip;
	}

	/** Before the start: part is in res/ and the books table holds it as ready. */
	protected void readyPart(int part) throws Exception {
		BookDB db = new BookDB(RuntimeEnvironment.getApplication());
		if (db.read().isEmpty())
			db.putData();
		db.update(new BookInfo(part, 1, ""));
		File res = new File(Const.resourceRoot, "res");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(partArchive(served, part)))) {
			// Unpacks into res under the resource root, creating each entry's parent folders;
			// Files.copy fails if a file is already there.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(res, entry.getName());
				file.getParentFile().mkdirs();
				if (!entry.isDirectory())
					Files.copy(in, file.toPath());
			}
		}
	}

	protected int state(int part) {
		// Expects rows ordered by part, so part n is at index n - 1, as the first-start test
		// checks.
		return new BookDB(library).read().get(part - 1).getState();
	}

	/** A view of the book of this part on the shelf. */
	protected View book(int part, int id) {
		WorkSpace workspace = library.findViewById(R.id.library_workspace);
		// Six books per workspace page, and each book view's id is its position: part 8 is on page
		// 1 at position 1.
		return workspace.getChildAt((part - 1) / 6).findViewById((part - 1) % 6).findViewById(id);
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
