/*
 * Runs the main bookshelf screen. At launch it shows a plain welcome layout while the Init task
 * reads the book list off the main thread, splits it into pages of six, draws the shelf
 * background, and then inflates the library layout before starting an update check and a
 * usage-statistics task. The flags moreApp, about and register, plus the flipper's child count,
 * tell the Back key and the menu which content is current: the welcome layout, the library view,
 * the about page, the recommendation list or the registration screen. Login goes through a dialog
 * whose input VerifyThread sends to the server. On success the credentials are saved to the
 * download-settings preferences, Const.hasLogin is set, and a book that asked for the login
 * resumes its download. Updates run from CheckUpdate to UpdateThread, which offers the downloaded
 * package for install only when its signature matches the installed app.
 */
package com.hj.en_zcbd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hj.en_zcbd.download.DownloadProgressListener;
import com.hj.en_zcbd.download.FileDownloader;
import com.hj.en_zcbd.error.SoftApplication;
import com.hj.en_zcbd.structure.AppInfo;
import com.hj.en_zcbd.structure.BookInfo;
import com.hj.en_zcbd.structure.RecommendAdapter;
import com.hj.en_zcbd.utils.AES;
import com.hj.en_zcbd.utils.AnimationLoader;
import com.hj.en_zcbd.utils.BookDB;
import com.hj.en_zcbd.utils.Check;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.ImgUtil;
import com.hj.en_zcbd.utils.LogUtil;
import com.hj.en_zcbd.view.BookView;
import com.hj.en_zcbd.view.LyricList;
import com.hj.en_zcbd.view.Page;
import com.hj.en_zcbd.view.RegisterView;
import com.hj.en_zcbd.view.WorkSpace;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Library extends Activity {
	/**
	 * Init builds one Page per six books; the array stays null until then, and onDestroy checks
	 * for that.
	 */
	private Page[] pages;
	/**
	 * These are the two page-indicator dots; the workspace listener indexes them as current and 1
	 * - current.
	 */
	private ImageView[] points = new ImageView[2];
	private int pageNumber;
	public ViewFlipper flipper;
	private WorkSpace workspace;
	private Context context;
	/**
	 * Set by the more-apps menu item on high-density displays and passed on to RecommendAdapter.
	 */
	private boolean high_density = false;
	private ListView listView;
	private RelativeLayout recommend_progressBar;
	private View recommendView;

	/**
	 * Screen size in pixels, read in onCreate; most scaled sizes in this class are derived from
	 * these two values.
	 */
	int height;
	int width;

	public Menu menu;
	private EditText user;

	private EditText pwd;

	private CheckBox remember;

	private SoftApplication softApplication;

	/**
	 * These flags record which overlay screen replaced the main content, so Back can restore view
	 * (or welcomeRL while view is still null) before it looks at the flipper.
	 */
	private boolean moreApp = false;
	public RegisterView registerView;
	private boolean about = false;
	private boolean register = false;
	/**
	 * The inflated library layout, set in Init.onPostExecute; until then every place that restores
	 * content falls back to welcomeRL.
	 */
	private View view;
	private RelativeLayout welcomeRL;
	private Bitmap background;
	/**
	 * The book whose download is waiting for a login; showLoginDialog sets it, and it is null when
	 * login starts from the menu.
	 */
	private BookView bookview;

	/**
	 * These are keys in the Const.DOWNLOAD_SETTING preferences, which login, registration and the
	 * statistics report all share.
	 */
	private final String USER_NAME = "user_name";
	private final String USER_ID = "user_id";
	private final String PASSWORD = "password";
	private final String REMEMBER = "remember";
	private final String OPEN_TIMES = "openTimes";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		context = this;
		height = getWindowManager().getDefaultDisplay().getHeight();
		width = getWindowManager().getDefaultDisplay().getWidth();
		softApplication = (SoftApplication) getApplication();
		softApplication.setNeed2Exit(false);

		// The scale factors are relative to a 320x480 base; on a 480x800 screen WRATE is 1.5 and
		// HRATE about 1.667, so the 45-unit title bar becomes 75 pixels tall.
		Const.width = width;
		Const.height = height;
		Const.WRATE = width / 320f;
		Const.HRATE = height / 480f;

		// Every launch starts logged out; the login dialog can prefill saved credentials, but the
		// user still has to confirm them.
		Const.hasLogin = false;

		if (!Check.checkSDcard())
			Toast.makeText(this, R.string.conNotFindSDCard, 1000).show();
		
		// This placeholder stays on screen while Init loads, and the overlay handlers return to it
		// while view is still null.
		welcomeRL = new RelativeLayout(this);
		welcomeRL.setBackgroundResource(R.drawable.about_background);
		this.setContentView(welcomeRL);
		
		Init init = new Init();
		init.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Each built page is asked to pause. If none of them returns true, the process is killed
		// right after super.onDestroy; otherwise the process is left running.
		boolean can_kill = false;
		for (int i = 0; i < pageNumber; i++) {
			if (pages != null && pages[i] != null) {
				if (pages[i].pause())
					can_kill = true;
			}
		}

		super.onDestroy();
		if (!can_kill)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The flipper exists only after Init has finished. Its third child, when present, is a
		// LyricList that is paused here, and the workspace stores its current screen before the
		// stop.
		if (flipper != null) {
			if (flipper.getChildAt(2) != null)
				((LyricList) flipper.getChildAt(2)).pause();
			workspace.saveCurrentScreen();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean overrided = false;
		// Back is resolved in priority order: more-apps page, about page, registration, then the
		// flipper's depth. The event is consumed in every case, even before Init has built the
		// flipper.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (moreApp) {
				if (view == null)
					setContentView(welcomeRL);
				else
					setContentView(view);
				moreApp = false;
			} else if (about) {
				if (view == null)
					setContentView(welcomeRL);
				else
					setContentView(view);
				about = false;
			} else if (register) {
				if (registerView != null) {
					// Child 0 leaves registration. Any other child steps back, from 1 to 0 and
					// from any higher child to 1. The backward animations are set only for this
					// move and are then restored to right-in/left-out for forward navigation.
					if (registerView.getCurrentChildId() == 0) {
						if (view == null)
							setContentView(welcomeRL);
						else
							setContentView(view);
						register = false;
					} else {
						registerView.vf.setInAnimation(AnimationLoader.leftin);
						registerView.vf
								.setOutAnimation(AnimationLoader.rightout);
						if (registerView.getCurrentChildId() == 1)
							registerView.vf.setDisplayedChild(0);
						else
							registerView.vf.setDisplayedChild(1);
						registerView.vf.setInAnimation(AnimationLoader.rightin);
						registerView.vf.setOutAnimation(AnimationLoader.leftout);
					}
				}
			} else if (flipper != null && flipper.getChildCount() == 1) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.sureQuit)
						.setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										finish();
									}
								}).setNegativeButton(R.string.Cancel, null)
						.show();
			} else if (flipper != null && flipper.getChildCount() == 2) {
				flipper.setInAnimation(AnimationLoader.leftin);
				flipper.setOutAnimation(AnimationLoader.rightout);
				flipper.showPrevious();
				flipper.removeViewAt(1);
			} else if (flipper != null && flipper.getChildCount() == 3) {
				((LyricList) flipper.getChildAt(2)).goBack();
			}
			overrided = true;
		} else {
			overrided = super.onKeyDown(keyCode, event);
		}
		return overrided;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so that VerifyThread and loginAfterRegister can retitle the item at
		// index 2, the login/logout entry, after a login.
		this.menu = menu;
		menu.add(0, 1, 1, "关于").setIcon(R.drawable.about);
		menu.add(0, 2, 2, "更多应用").setIcon(R.drawable.more_app);
		// The title of item 3 follows Const.hasLogin only when the menu is created; later login
		// changes edit the item directly.
		if (!Const.hasLogin)
			menu.add(0, 3, 3, "登录").setIcon(R.drawable.login_icon);
		else
			menu.add(0, 3, 3, "退出账户").setIcon(R.drawable.exit_menu);
		menu.add(0, 4, 4, "分享").setIcon(R.drawable.icon_share);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Any touch on the about page returns to the previous content and clears the flag.
			about = true;
			View view = View.inflate(getLibrary(), R.layout.about_us, null);
			setContentView(view);
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (Library.this.view == null)
						setContentView(welcomeRL);
					else
						setContentView(Library.this.view);
					about = false;
					return false;
				}
			});
			TextView copyright_version = (TextView) view
					.findViewById(R.id.copyright_version);
			PackageManager packageManager = getLibrary().getPackageManager();
			try {
				PackageInfo packInfo = packageManager.getPackageInfo(
						getLibrary().getPackageName(), 0);
				copyright_version.setText("版本：" + packInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) copyright_version
					.getLayoutParams();
			// The version text is placed at 17/40 of the screen height, which is 340 pixels on an
			// 800-pixel-tall screen.
			layoutParams.topMargin = height * 17 / 40;
			copyright_version.setLayoutParams(layoutParams);
			break;
		case 2:
			moreApp = true;
			// The recommendation page is inflated once and reused, but its list is fetched again
			// every time it is opened.
			if (recommendView == null) {
				recommendView = View.inflate(this, R.layout.recommend_more,
						null);
				listView = (ListView) recommendView
						.findViewById(R.id.recommend_listView);
				recommend_progressBar = (RelativeLayout) recommendView
						.findViewById(R.id.recommend_progressBar);
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				high_density = true;
			}
			// The fetch starts only when the network is available, but the page is shown either
			// way so that Back can leave it.
			boolean isOpened = Check.checkNet(this);
			if (isOpened) {
				GetAppThread getAppThread = new GetAppThread();
				getAppThread.execute();
			} else {
				Toast.makeText(this, R.string.netNotAvailable,
						Toast.LENGTH_SHORT).show();
			}
			setContentView(recommendView);
			break;
		case 3:
			// Logging out only clears Const.hasLogin and retitles the item; the saved user name,
			// id and password stay in the preferences.
			if (Const.hasLogin) {
				Toast.makeText(this, R.string.quitSuccess, Toast.LENGTH_SHORT)
						.show();
				item.setTitle("登录");
				item.setIcon(R.drawable.login_icon);
				Const.hasLogin = false;
			} else {
				showLoginDialog(null);
			}
			break;
		case 4:
			shareTo(getResources().getString(R.string.shareTo));
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The backdrop is scaled to full width and to the screen height minus the title bar (45/480 of
	 * it). The shelf strip is drawn six times: three columns at 3/80, 57/160 and 27/40 of the
	 * width, on two rows at height/9 and 2/5 of the height, each lowered by width *
	 * Const.BOOKHRATE. For width 480 the columns fall at x = 18, 171 and 324, and the strip is
	 * 132x26. Init calls this off the main thread.
	 */
	private Bitmap getBackground() {
		Bitmap library_back = ImgUtil.zoomBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.library_back), width, height
				- height * 45 / 480);
		Bitmap back = Bitmap.createBitmap(width, library_back.getHeight(),
				Bitmap.Config.ARGB_4444);
		Bitmap library_shelf = ImgUtil.zoomBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.library_shelf),
				width * 11 / 40, width * 11 / 200);
		Canvas canvas = new Canvas(back);
		Paint paint = new Paint();
		canvas.drawBitmap(library_shelf, width * 3 / 80, height / 9 + width
				* Const.BOOKHRATE, paint);
		canvas.drawBitmap(library_shelf, width * 57 / 160, height / 9 + width
				* Const.BOOKHRATE, paint);
		canvas.drawBitmap(library_shelf, width * 27 / 40, height / 9 + width
				* Const.BOOKHRATE, paint);
		canvas.drawBitmap(library_shelf, width * 3 / 80, height * 2 / 5 + width
				* Const.BOOKHRATE, paint);
		canvas.drawBitmap(library_shelf, width * 57 / 160, height * 2 / 5
				+ width * Const.BOOKHRATE, paint);
		canvas.drawBitmap(library_shelf, width * 27 / 40, height * 2 / 5 + width
				* Const.BOOKHRATE, paint);
		canvas.save(Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
		canvas.restore();
		return back;
	}

	/**
	 * This must run after Init has built pages. Each page becomes a full-screen workspace screen,
	 * the title bar is 45 * HRATE tall, and the progress bar is a 40 * WRATE square.
	 */
	private void initView(View library) {
		flipper = (ViewFlipper) library.findViewById(R.id.main_flipper);
		workspace = (WorkSpace) library.findViewById(R.id.library_workspace);
		RelativeLayout titleRL = (RelativeLayout) library
				.findViewById(R.id.library_title);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				(int) (45 * Const.HRATE));
		titleRL.setLayoutParams(layoutParams);
		for (int i = 0; i < pageNumber; i++)
			workspace.addView(pages[i], width, height);
		workspace
				.setOnWorkSpaceChangedListener(new WorkSpace.OnWorkSpaceChanged() {
					@Override
					public void onChanged(int current) {
						points[current]
								.setBackgroundResource(R.drawable.point_on);
						points[1 - current]
								.setBackgroundResource(R.drawable.point_off);
					}
				});
		ImageView back = (ImageView) library
				.findViewById(R.id.library_background);
		back.setImageBitmap(background);
		back.setBackgroundResource(R.drawable.library_back);
		points[0] = (ImageView) library.findViewById(R.id.library_point2);
		points[1] = (ImageView) library.findViewById(R.id.library_point3);
		// The first highlighted dot follows the workspace's current screen, which may be one
		// stored earlier through saveCurrentScreen.
		points[workspace.getCurScreen()]
				.setBackgroundResource(R.drawable.point_on);
		ProgressBar pb = (ProgressBar) library
				.findViewById(R.id.library_progressbar);
		layoutParams = (RelativeLayout.LayoutParams) pb.getLayoutParams();
		layoutParams.height = (int) (40 * Const.WRATE);
		layoutParams.width = (int) (40 * Const.WRATE);
		pb.setLayoutParams(layoutParams);

	}

	/**
	 * Reads the response line by line and parses it as a JSON array of objects with six string
	 * fields each. Any failure, whether network, a missing key or a body that is not an array,
	 * yields null, and onPostExecute reports that as the network being unavailable.
	 */
	private class GetAppThread extends AsyncTask<Void, Void, List<AppInfo>> {

		@Override
		protected List<AppInfo> doInBackground(Void... params) {

			List<AppInfo> appList = null;
			try {
				HttpResponse response = Check.postToApps("get_more_app");
				HttpEntity entity = response.getEntity();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				StringBuilder sb = new StringBuilder();
				try {
					String next;
					while ((next = reader.readLine()) != null)
						sb.append(next + "\n");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					reader.close();
				}
				String result = sb.toString();
				try {
					JSONObject jsonObject;
					JSONArray jsonArray = new JSONArray(result);
					appList = new ArrayList<AppInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						AppInfo appInfo = new AppInfo();
						jsonObject = jsonArray.getJSONObject(i);
						appInfo.setAppName(jsonObject.getString("appname"));
						appInfo.setAppIcon(jsonObject.getString("appicon"));
						appInfo.setDesc(jsonObject.getString("desc"));
						appInfo.setVer(jsonObject.getString("ver"));
						appInfo.setDownUrl(jsonObject.getString("downurl"));
						appInfo.setLinkUrl(jsonObject.getString("linkurl"));
						appList.add(appInfo);
					}
					// An empty array still returns an empty list, so the adapter is set and simply
					// shows no rows.
					return appList;
				} catch (JSONException e) {
					LogUtil.e("error", e.toString());
				} catch (Exception e) {
					LogUtil.e("error", e.toString());
				}
			} catch (Exception e) {
				LogUtil.e("error", e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			// The progress overlay is hidden whether the fetch succeeded or not.
			recommend_progressBar.setVisibility(View.GONE);
			if (result != null) {
				listView.setAdapter(new RecommendAdapter(Library.this, result,
						listView, high_density));
			} else {
				Toast.makeText(Library.this, R.string.netNotAvailable, 1000)
						.show();
			}

		}

		@Override
		protected void onPreExecute() {
			recommend_progressBar.setVisibility(View.VISIBLE);
		}

	}

	private Library getLibrary() {
		return this;
	}

	private void setRegisterState(boolean register) {
		this.register = register;
	}

	/**
	 * Returns true only when the archive parses, carries signatures, has this app's package name,
	 * and its signature array matches the installed one element by element in the same order. Any
	 * missing piece of information gives false.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the system chooser so the user can pick where the plain-text content is sent.
	 */
	private void shareTo(String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setType("text/plain");
		Intent chooser = Intent.createChooser(intent, "分享到哪里？");
		startActivity(chooser);
	}

	/**
	 * Sends the entered credentials from a worker thread, and onPostExecute turns the numeric
	 * outcome into a toast and menu changes.
	 */
	private class VerifyThread extends AsyncTask<String, Integer, Integer> {

		private VerifyThread(BookView bookview) {
			this.bookview = bookview;
		}

		BookView bookview;

		/**
		 * Posts uid and pwd as a UTF-8 form with 5-second connect and read timeouts. It returns
		 * the whole response body with its line breaks dropped; doInBackground treats an empty
		 * body as a failed login and any other body as the user id.
		 */
		private String verifyAccount(String user, String password)
				throws Exception {
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					5000);

			HttpPost post = new HttpPost("https://accounts.example/api/UserHandler.ashx?action=user.id");

			// 表单
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("uid", user);
			paramMap.put("pwd", password);

			List<NameValuePair> values = new ArrayList<NameValuePair>();
			for (Iterator<Map.Entry<String, String>> iterator = paramMap
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				values.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));

			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();
			StringBuffer stringBuffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
			}
			reader.close();
			inputStream.close();
			return stringBuffer.toString();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 1 means success, 0 means an empty body (wrong password), 2 means a
			// connect timeout, and 3 means any other exception.
			Integer result = 1; // login sucess
			String user = params[0];
			String password = params[1];
			String isRemember = params[2];
			try {
				String userId = verifyAccount(user, password);
				if (userId.equals("")) { // login failed
					result = 0;
				} else {
					SharedPreferences.Editor editor = context.getSharedPreferences(
							Const.DOWNLOAD_SETTING, MODE_PRIVATE).edit();
					// The password is stored AES-encrypted under Const.PASSWORD only when the
					// passed flag is "true"; when it is not, an earlier stored password is left as
					// it was. REMEMBER itself is read straight from the checkbox.
					if (isRemember.equals("true"))
						editor.putString(PASSWORD,
								AES.encryptHexStr(password, Const.PASSWORD));
					editor.putBoolean(REMEMBER, remember.isChecked());
					editor.putString(USER_NAME, user);
					editor.putString(USER_ID, userId);
					editor.commit();
					Const.hasLogin = true;
					// The statistics report runs on its own thread, so the login result does not
					// wait for that network call.
					new Thread() {
						public void run() {
							statistics();
						};
					}.start();

				}
			} catch (ConnectTimeoutException e) {
				result = 2; // timeout link
				e.printStackTrace();
			} catch (Exception e) {
				result = 3; // connect failed
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The progress bar that the login click showed is hidden whatever the outcome.
			getLibrary().findViewById(R.id.library_progressbar).setVisibility(
					View.INVISIBLE);
			switch (result) {
			case 0:
				Toast.makeText(context, R.string.passwordWrong, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (menu != null) {
					menu.getItem(2).setTitle("退出账户");
					menu.getItem(2).setIcon(R.drawable.exit_menu);
				}
				Toast.makeText(context, R.string.loginSuccess, Toast.LENGTH_SHORT).show();
				// If a book triggered the login, its buttons are hidden and its download starts
				// right away.
				if (bookview != null) {
					bookview.disappear(bookview.getButtonRL());
					bookview.download();
				}
				break;
			case 2:
				Toast.makeText(context, R.string.linkTimeOut, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(context, R.string.connectFailed, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 用户注册后调用
	 */
	public void loginAfterRegister(final String user) {
		// Returns to the library view and marks the user as logged in without a server check.
		// registerView is cleared so the next registration starts empty. The preferences keep only
		// the user name: id and password are cleared and remember is turned off, on a worker
		// thread that also sends the statistics report.
		setContentView(view);
		setRegisterState(false);
		registerView = null;// 下次注册时重新填写
		Const.hasLogin = true;
		if (menu != null) {
			menu.getItem(2).setTitle("退出账户");
			menu.getItem(2).setIcon(R.drawable.exit_menu);
		}
		Toast.makeText(context, R.string.loginSuccess, Toast.LENGTH_SHORT).show();
		new Thread() {
			public void run() {
				SharedPreferences.Editor editor = context.getSharedPreferences(
						Const.DOWNLOAD_SETTING, MODE_PRIVATE).edit();
				editor.putString(USER_NAME, user);
				editor.putString(USER_ID, null);
				editor.putBoolean(REMEMBER, false);
				editor.putString(PASSWORD, null);
				editor.commit();
				statistics();
			};
		}.start();
	}

	/**
	 * 显示登录或注册界面
	 */
	public void showLoginDialog(BookView bookview) {
		// The book is remembered so VerifyThread can resume its download; the menu passes null
		// here.
		this.bookview = bookview;
		SharedPreferences settings = context.getSharedPreferences(
				Const.DOWNLOAD_SETTING, MODE_PRIVATE);
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		View login = View.inflate(context, R.layout.login_dialog, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) (300 * Const.WRATE), (int) (300 * Const.HRATE));
		login.setLayoutParams(layoutParams);
		user = (EditText) login.findViewById(R.id.login_userid);
		pwd = (EditText) login.findViewById(R.id.login_password);
		remember = (CheckBox) login.findViewById(R.id.login_remember_info);
		dialog.setView(login);
		user.setText(settings.getString(USER_NAME, ""));
		// The saved password is decrypted and filled in only when REMEMBER is true.
		if (settings.getBoolean(REMEMBER, false)) {
			pwd.setText(AES.decryptHexStr(
					settings.getString(PASSWORD, ""), Const.PASSWORD));
			remember.setChecked(settings.getBoolean(REMEMBER, false));
		}
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back sets the dialog's shown flag to true again before dismiss(), so a dialog
				// kept open by the login button's handling can still be closed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					try {
						// 解锁，并修改可见性
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
				return false;
			}
		});
		// 当点击了登录
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "登录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The superclass's private mShowing field is set to false by reflection,
						// so the dialog stays open while empty-name or empty-password toasts are
						// shown.
						try {
							// 设置为不可见，使对话框不被关闭
							Field field = dialog.getClass()
									.getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						String strUser = user.getText().toString();
						String strPass = pwd.getText().toString();
						String strRemember = remember.isChecked() ? "true"
								: "false";
						// An empty name is checked before an empty password, so only one toast
						// appears per click.
						if (strUser.equals("")) {
							Toast.makeText(context, R.string.noUserName, Toast.LENGTH_SHORT)
									.show();// 用户名设为空时的动作
						} else {
							if (strPass.equals("")) {
								Toast.makeText(context, R.string.noPassword, Toast.LENGTH_SHORT)
										.show();// 密码设置为空时的动作
							} else {
								// The progress bar is shown and verification starts, then the flag
								// is restored and the dialog is dismissed. The dialog therefore
								// closes before the result arrives, and the result is reported
								// only by a toast.
								getLibrary().findViewById(
										R.id.library_progressbar)
										.setVisibility(View.VISIBLE);

								VerifyThread verifyThread = new VerifyThread(
										Library.this.bookview);
								verifyThread.execute(strUser, strPass,
										strRemember);

								// 重新设置可见状态
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}
					}
				});
		// 当点击了注册
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "注册",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An existing registerView is reused, so a half-filled form survives; the
						// register flag lets Back step through or leave it.
						if (registerView == null)
							registerView = new RegisterView(getLibrary());
						setContentView(registerView.getView());
						setRegisterState(true);
						try {
							// 解锁，并设置其为可见，以便dismiss对话框
							Field field = dialog.getClass()
									.getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Does network I/O and sends nothing without a connection. Its callers run it on worker
	 * threads: VerifyThread's thread, loginAfterRegister's thread and the Statistics task.
	 */
	private void statistics() {
		boolean isNet = Check.checkNet(getLibrary());
		if (isNet) { // 成功建立网络连接
			String macAddress = Check.getLocalMacAddress(this);
			String phoneName = Check.getSystemInfo();
			getHttpPostResponse(phoneName, macAddress);
		}
	}

	/**
	 * 记录用户使用网站信息
	 */
	private String getHttpPostResponse(String phoneName, String macAddress) {
		// Builds the form body in this order: rnd=1; user and userid when either one is stored;
		// mac, phonename, ostype=1, apptype and nettype. Only the user name is URL-encoded. A null
		// id is appended as the text "null", as happens after loginAfterRegister.
		try {
			SharedPreferences settings = context.getSharedPreferences(
					Const.DOWNLOAD_SETTING, MODE_PRIVATE);
			String user_name = settings.getString(USER_NAME, null);
			String user_id = settings.getString(USER_ID, null);
			StringBuilder params = new StringBuilder("rnd=1");
			if (user_name != null || user_id != null) {
				params.append("&user=");
				try {
					params.append(URLEncoder.encode(user_name, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					params.append(URLEncoder.encode(user_name));
				}
				params.append("&userid=");
				params.append(user_id);
			}
			params.append("&mac=");
			params.append(macAddress);
			params.append("&phonename=");
			params.append(phoneName);
			params.append("&ostype=");
			params.append(1);
			params.append("&apptype=");
			params.append(Const.APP_TYPE);
			params.append("&nettype=");
			params.append(Check.getNetType(context));
			String postLog = params.toString();
			LogUtil.i("postLog=========", postLog);

			try {
				URL url = new URL("http://apps.example/app/api/client_Utility.ashx?");
				HttpURLConnection hurlc = (HttpURLConnection) url
						.openConnection();

				hurlc.setDoOutput(true);
				hurlc.setDoInput(true);
				hurlc.setRequestMethod("POST");
				hurlc.setUseCaches(false);
				hurlc.setInstanceFollowRedirects(true);
				hurlc.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				hurlc.connect();
				DataOutputStream outStrm = new DataOutputStream(
						hurlc.getOutputStream());
				outStrm.writeBytes(postLog);
				outStrm.flush();
				outStrm.close();

				// The whole response is read into memory and only logged; the method returns null
				// on every path.
				InputStream in = hurlc.getInputStream();
				ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
				byte[] buf = new byte[16 * 1024];
				int count = 0;
				while ((count = in.read(buf)) != -1) {
					outBuf.write(buf, 0, count);
				}
				outBuf.close();
				in.close();
				byte[] data = outBuf.toByteArray();
				String value = new String(data);
				LogUtil.i("postLog=========", "value=" + value);

				hurlc.disconnect();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			LogUtil.e("error", e.toString());
		}
		return null;
	}

	private void checkErrorLog() {
		// Reads the whole error log file, deletes it in the finally block so it is removed even
		// when reading fails, and sends its content. When there is no file, a single space is
		// sent.
		File file = new File(SoftApplication.PATH_ERROR_LOG);
		String result = " ";
		FileInputStream in = null;
		try {
			if (file.exists()) {
				byte[] b = new byte[(int) file.length()];
				in = new FileInputStream(file);
				in.read(b);
				result = new String(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (file.exists())
					file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Check.sendErrorLog(result);
	}

	/**
	 * Downloads the update with FileDownloader into Const.resourceRoot when an SD card is present,
	 * and into the system download cache directory otherwise.
	 */
	private class UpdateThread extends AsyncTask<Void, Void, Integer> {

		String url;
		String output;
		int fileSize;
		File finished;
		FileDownloader downer;

		public UpdateThread(String url) {
			this.url = url;
		}

		int result = 0;

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (Check.checkSDcard())
					downer = new FileDownloader(context, url, new File(
							Const.resourceRoot), 3, 0);
				else
					downer = new FileDownloader(context, url, new File(
							Environment.getDownloadCacheDirectory().getPath()),
							3, 0);
				output = downer.getFilePath();
				fileSize = downer.getFileSize();
				downer.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(int size) {
						// The listener acts only once the reported size equals the full file size.
						// It then renames the working file by dropping the last four characters of
						// its path.
						if (fileSize == size) {
							File output = new File(UpdateThread.this.output);
							finished = new File(UpdateThread.this.output
									.substring(0,
											UpdateThread.this.output.length() - 4));
							output.renameTo(finished);
							// On a signature mismatch the file is deleted and finished is cleared,
							// so onPostExecute only hides the progress bar.
							if (hasSameSignature(finished)) {
								result = 1;
							} else {
								finished.delete();
								finished = null;
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * finished is null when the download failed, did not complete, or had the wrong signature;
		 * in each case no install prompt is shown.
		 */
		protected void onPostExecute(Integer result) {
			if (finished == null) {
				getLibrary().findViewById(R.id.library_progressbar)
						.setVisibility(View.INVISIBLE);
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getLibrary());
			builder.setMessage(getLibrary().getResources().getString(
					R.string.sureToUpdate));
			builder.setPositiveButton("安装更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Hands the APK to the system package installer in a new task.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(finished),
							"application/vnd.android.package-archive");
					getLibrary().startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getLibrary().findViewById(R.id.library_progressbar)
							.setVisibility(View.INVISIBLE);
				}
			});
			builder.show();
		}
	}

	/**
	 * Fetches the version info with a 3-second connect timeout and compares the server's "ver",
	 * parsed as a float, against the installed versionCode. For example, "12" against versionCode
	 * 11 shows the prompt. If the request fails, response stays empty, JSON parsing throws, and 0
	 * is returned, so nothing is shown.
	 */
	private class CheckUpdate extends AsyncTask<Void, Void, Integer> {
		float newVersion;
		float currentVersion;
		String downloadURL = "";

		@Override
		protected Integer doInBackground(Void... params) {
			URI url = null;
			try {
				URL updateURL = new URL("http://apps.example/app/api/mobile_Update.ashx?action=update&appname=android_en_zcbd");
				// The URI is rebuilt from the URL's parts so that characters not allowed in the
				// path or query are quoted.
				url = new URI(updateURL.getProtocol(), updateURL.getHost(),
						updateURL.getPath(), updateURL.getQuery(), null);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			HttpGet get = new HttpGet(url);
			String response = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse res = client.execute(get);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					response = EntityUtils.toString(res.getEntity());
				}
				PackageManager pm = getLibrary().getPackageManager();
				PackageInfo pInfo = pm.getPackageInfo(getLibrary()
						.getPackageName(), 0);
				// An exception thrown before this line leaves currentVersion at 0.
				currentVersion = pInfo.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				JSONObject obj = new JSONObject(response);
				newVersion = Float.parseFloat(obj.getString("ver"));
				downloadURL = obj.getString("url");
				return 1;
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0)
				return;
			// Only a strictly newer version prompts; an equal version does nothing.
			if (newVersion > currentVersion) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getLibrary());
				builder.setMessage(getLibrary().getResources().getString(
						R.string.findNewVersion));
				builder.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								getLibrary()
										.findViewById(R.id.library_progressbar)
										.setVisibility(View.VISIBLE);
								new UpdateThread(downloadURL).execute();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						});

				builder.show();
			}

		}
	}

	/**
	 * Sends the statistics report, then the error log when the network is up, and then counts
	 * launches in OPEN_TIMES. The launch that brings the count to 20 returns 1 without storing it,
	 * and onPostExecute offers sharing and resets the counter to 0. A stored 19 therefore becomes
	 * a prompt and then 0, so the stored value cycles through 0 to 19.
	 */
	private class Statistics extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			statistics();
			if (Check.checkNet(getLibrary())) {
				checkErrorLog();
			}
			SharedPreferences preferences = getLibrary()
					.getSharedPreferences(Const.DOWNLOAD_SETTING, MODE_PRIVATE);

			int new_openTimes = preferences.getInt(OPEN_TIMES, 0) + 1;

			// 启动次数达到20次时提示分享
			if (new_openTimes == 20)
				return 1;
			else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(OPEN_TIMES, new_openTimes);
				editor.commit();
			}
			return 0;
		}

		protected void onPostExecute(Integer result) {
			if (result == 1) {

				// The reset happens as the dialog is shown, whatever the user then chooses.
				SharedPreferences preferences = getLibrary()
						.getSharedPreferences(Const.DOWNLOAD_SETTING, MODE_PRIVATE);

				new AlertDialog.Builder(getLibrary())
						.setMessage("分享该应用给大家？")
						.setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										shareTo(getLibrary().getResources()
												.getString(R.string.shareTo));
									}
								}).setNegativeButton(R.string.Cancel, null)
						.show();

				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(OPEN_TIMES, 0);
				editor.commit();

			}
		};
	}

	private class Init extends AsyncTask<Void, Void, Integer> {

		ProgressDialog progressDialog;
		BookDB bookdb;
		LinkedList<BookInfo> books;

		@Override
		protected void onPreExecute() {
			// The database is read here on the main thread. The loading dialog appears only when
			// it is empty, and doInBackground then fills it through putData.
			bookdb = new BookDB(getLibrary());
			books = bookdb.read();
			if (books.size() == 0) {
				progressDialog = new ProgressDialog(getLibrary());
				progressDialog.setMessage("初次启动程序，正在加载中...");
				progressDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ImgUtil.loadNumbers(context, width, height);
			if (books.size() == 0) {
				books = bookdb.putData();
			}
			int total = books.size();
			// The page count is the ceiling of total/6: 14 books give 3 pages and 12 give 2.
			if (total % 6 == 0)
				pageNumber = total / 6;
			else
				pageNumber = (total / 6) + 1;
			pages = new Page[pageNumber];
			for (int i = 0; i < pageNumber; i++) {
				LinkedList<BookInfo> tmp = new LinkedList<BookInfo>();
				// Page i takes books i*6 through i*6+5, and the last page may be shorter; with 14
				// books the third page holds books 12 and 13.
				for (int j = i * 6; j < total && j < i * 6 + 6; j++)
					tmp.add(books.get(j));
				pages[i] = new Page(getLibrary(), null, tmp);
				// Covers are fetched in the background here; initView and setCover then apply them
				// on the main thread in onPostExecute.
				pages[i].getCover();
			}
			AnimationLoader.load(getLibrary());
			background = getBackground();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Swaps the welcome placeholder for the built library and then releases the images
			// ImgUtil loaded; from here on Back and the overlays return to view.
			view = View.inflate(getLibrary(), R.layout.library, null);
			initView(view);
			for (int i = 0; i < pageNumber; i++) {
				pages[i].initView();
				pages[i].setCover();
			}
			getLibrary().setContentView(view);
			ImgUtil.releaseImg();
			boolean isNet = Check.checkNet(getLibrary());
			if (isNet) { // 成功建立网络连接
				// The update check runs only with a network connection.
				CheckUpdate checkUpdate = new CheckUpdate();
				checkUpdate.execute();
			}
			if (progressDialog != null)
				progressDialog.dismiss();
			// Statistics always starts; statistics() and the error-log step check the network
			// themselves.
			new Statistics().execute();
		}
	}
}
