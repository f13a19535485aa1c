/*
 * Replaces the hosts from AppTest with ones backed by local folders and files, then takes one
 * screenshot of the started app and prints a summary of the shelf. The native graphics mode is
 * what lets drawing into the bitmap produce real pixels.
 */
package com.hj.en_zcbd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.hj.en_zcbd.view.WorkSpace;
import com.hj.stubs.AccountsStandIn;
import com.hj.stubs.AppsStandIn;
import com.hj.stubs.FilesStandIn;
import com.hj.stubs.StubHosts;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stand-in hosts serve served/, stubs/apps/apps.json and the
 * account reader/secret; Library starts as its launcher activity, and the screen is saved to
 * target/screen.png with what the shelf shows printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void startTheApp() throws Exception {
		// The hosts set up by AppTest are stopped first so the new ones do not run alongside them.
		hosts.stop();
		File folder = new File("served");
		folder.mkdirs();
		hosts = new StubHosts(new FilesStandIn(folder), new AppsStandIn(new File("stubs/apps/apps.json"), "2", ""),
				new AccountsStandIn().add("reader", "secret", "1001"));
		start();
		View root = library.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so start() must have completed layout
		// before this point.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WorkSpace workspace = library.findViewById(R.id.library_workspace);
		System.out.println("Shelf: " + workspace.getChildCount() + " pages, showing page " + (workspace.getCurScreen() + 1));
		for (int page = 0; page < workspace.getChildCount(); page++) {
			View shelf = workspace.getChildAt(page);
			// Books are looked up by ids 0 to 5 inside each page, six per page, so the cover
			// number is page * 6 + i + 1; the third book on the second page, page 1 and i 2, is
			// cover 9.
			for (int i = 0; i < 6; i++) {
				View book = shelf.findViewById(i);
				if (book != null)
					System.out.println("  page " + (page + 1) + " cover " + (page * 6 + i + 1) + ": "
							+ (((ImageView) book.findViewById(R.id.book_book)).getDrawable() != null ? "drawn" : "empty"));
			}
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
