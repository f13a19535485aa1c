/*
 * Wraps the inflated lessonlist layout, which shows one row per entry of Const.titleList inside
 * the flipper of the Library activity. setData stores the part in Const.part, reloads the titles
 * and rebinds the adapter. A row click stores the position in Const.position and runs Init, which
 * loads a LyricList in the background and, when loadData returns non-zero, adds it to the flipper
 * and slides to it. The back button slides the other way and removes the flipper child at index 1.
 */
package com.hj.en_zcbd.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.en_zcbd.Library;
import com.hj.en_zcbd.R;
import com.hj.en_zcbd.utils.AnimationLoader;
import com.hj.en_zcbd.utils.ButtonSelector;
import com.hj.en_zcbd.utils.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonList {
	private ListView list;
	private LinearLayout titleLL;
	private LessonListAdapter adapter;
	private Library library;
	private View view;

	public LessonList(Context context) {
		// The context must be a Library; any other context fails this cast.
		library = (Library) context;
		view = View.inflate(context, R.layout.lessonlist, null);
		list = (ListView) view.findViewById(R.id.lesson_list);
		titleLL = (LinearLayout) view.findViewById(R.id.lessonlist_title);
		// Title bar spans the screen; its height is 45 scaled by HRATE.
		titleLL.setLayoutParams(new LinearLayout.LayoutParams(Const.width, (int) (45 * Const.HRATE)));
		Button back = (Button) view.findViewById(R.id.lessonlist_back);
		back.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.go_back, R.drawable.go_back2));
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				library.flipper.setInAnimation(AnimationLoader.leftin);
				library.flipper.setOutAnimation(AnimationLoader.rightout);
				library.flipper.showPrevious();
				library.flipper.removeViewAt(1);
			}
		});
		LinearLayout.LayoutParams backLp = (LinearLayout.LayoutParams)back.getLayoutParams();
		// Square button: 45 scaled by WRATE, with the width copied from the height.
		backLp.height = (int) (45 * Const.WRATE);
		backLp.width = backLp.height;
		back.setLayoutParams(backLp);

		adapter = new LessonListAdapter();
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setBackgroundColor(context.getResources().getColor(R.color.white));
		list.setDivider(library.getResources().getDrawable(R.drawable.line));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// doInBackground ignores its argument, so the position reaches the lesson only
				// through Const.position.
				Const.position = position;
				new Init().execute(position);
			}
		});
	}

	public void setData(int part) {
		// Set before setTitles, which then reads Const.titleList.
		Const.part = part;
		adapter.setTitles();
		list.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
	}

	public View getView() {
		return view;
	}

	public class LessonListAdapter extends BaseAdapter {
		JSONArray json;

		public void setTitles() {
			json = Const.titleList;
			// With no titles a toast appears and getCount yields zero rows.
			if (json == null) {
				Toast.makeText(library, R.string.fileIsDamaged, Toast.LENGTH_SHORT).show();
			}
		}

		public int getCount() {
			return json != null ? json.length() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a new row on every call and ignores convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl = new RelativeLayout(library);
			rl.setBackgroundDrawable(library.getResources().getDrawable(R.drawable.listview_bg));
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(Const.width * 4 / 5, RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView text = new TextView(library);

			tvlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			tvlp.leftMargin = Const.width / 30;

			// Arrow icon is 1/12 of screen height, pinned to the right.
			RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Const.height / 12);
			ivlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			ivlp.rightMargin = Const.width / 50;
			ImageView icon = new ImageView(library);
			icon.setImageResource(R.drawable.towards);

			text.setTextSize(11 * Const.WRATE);
			text.setHeight(Const.height / 10);
			text.setTextColor(library.getResources().getColor(R.color.textcolor));
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setLineSpacing(10, 1);
			try {
				JSONObject j = (JSONObject) json.get(position);
				// Label is prefixed by Const.from and position, followed by the entry's title.
				text.setText(Const.from + position + " . " + j.getString("title"));
			} catch (JSONException e) {
				// A malformed entry leaves the row without text.
				e.printStackTrace();
			}

			rl.addView(text, tvlp);
			rl.addView(icon, ivlp);
			return rl;
		}
	}

	public class Init extends AsyncTask<Integer, Void, Integer> {
		private LyricList lyriclist;
		private ProgressDialog progressDialog;

		@Override
		protected Integer doInBackground(Integer... arg0) {

			lyriclist = new LyricList(library, null);
			// Animations for a forward slide are prepared before the new page is shown.
			library.flipper.setInAnimation(AnimationLoader.rightin);
			library.flipper.setOutAnimation(AnimationLoader.leftout);
			// onPostExecute treats 0 as a damaged file.
			return lyriclist.loadData();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(library);
			progressDialog.setMessage(library.getText(R.string.loading));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				progressDialog.dismiss();
				Toast.makeText(library, R.string.fileIsDamaged, Toast.LENGTH_SHORT).show();
			} else {
				// The page is filled and added before showNext, so it is the next child when the
				// flipper advances.
				lyriclist.initView();
				lyriclist.setData();
				library.flipper.addView(lyriclist);
				library.flipper.showNext();
				// The progress dialog is closed only after the new page is shown.
				progressDialog.dismiss();
			}
		}
	}
}
