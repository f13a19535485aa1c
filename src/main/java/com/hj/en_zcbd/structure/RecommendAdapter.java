/*
 * Fills a ListView with recommended apps, each row showing an icon, title and description. Icons
 * come from AsyncImageLoader, with a cached copy or a default image shown in the meantime. Each
 * row keeps its link in a ViewHolder stored on the row view, and a click opens that link, falling
 * back to a second link if the first fails.
 */
package com.hj.en_zcbd.structure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.en_zcbd.R;
import com.hj.en_zcbd.download.AsyncImageLoader;
import com.hj.en_zcbd.utils.LogUtil;

import java.util.List;

public class RecommendAdapter extends ArrayAdapter<AppInfo> {
	//应用列表
	private  List<AppInfo> list;
	//应用内图片异步加载对象
    private AsyncImageLoader asyncImageLoader;
    //界面ListView
	private ListView listView;
	//上下文
	private Context context;
	//图片是否高像素
	private boolean high_density;
	
	public RecommendAdapter(Activity activity, List<AppInfo> objects,
			ListView listView, boolean high_density) {
		super(activity, 0, objects);
		this.listView=listView;
		asyncImageLoader = new AsyncImageLoader();
		this.list=objects;
		context=activity;
		this.high_density=high_density;
	}

	/**
	 * Counts the same list that was passed to the superclass, so calling upDateAdapter after
	 * changing that list refreshes the rows.
	 */
	public int getCount() {
		return list.size();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		//取出当前位置的AppInfo实体类
		final AppInfo appInfo = list.get(position);
		//装载listView要布局的View
		ViewHolder vh = null;
		if (view == null) {
			vh = new ViewHolder();//用ViewHolder替代原view
			//布局器从布局文件中加载一个view
			view = ((Activity)getContext()).getLayoutInflater().inflate(
					R.layout.recommend_item, null);
			vh.image = (ImageView)view.findViewById(R.id.recommend_image_icon);
			vh.recommend_text_title=(TextView)view.findViewById(R.id.recommend_text_title);
			vh.recommend_text_desc=(TextView)view.findViewById(R.id.recommend_text_desc);
		} else {
			// A recycled row still carries its holder as its tag, which is set at the end of every
			// call.
			vh = (ViewHolder) view.getTag();
		}
		
		String icon = appInfo.getAppIcon();
		//添加一个对Image的tag标记，下面实现异步加载就用到
		if(high_density) {
			//取出后缀为120的图片
			icon = icon.replace(".gif", "_120.gif");
		}
		// The image is tagged with the final URL ("a.gif" becomes "a_120.gif" on high density),
		// and the load callback finds the view by that tag. A row recycled for another app has a
		// different tag, so a late image is not drawn into it.
		vh.image.setTag(icon);
		//这里利用了异步加载器来填充ListView的每一项，利用异步加载器需要
		//注意一点：需要重写其回调方法
		Drawable cachedImage = asyncImageLoader.loadDrawable(
				icon, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						//从listview中通过tag找到装载该图片的imageview控件
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							//为imageviewbyTag设置图片
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		//如果获取不到图像那么显示默认图像
		if (cachedImage == null) {
			// No cached image yet, so the default is shown until the callback sets the loaded one.
			vh.image.setImageResource(R.drawable.hj);
		} else {
			vh.image.setImageDrawable(cachedImage);
		}

		vh.recommend_text_title.setText(appInfo.getAppName());
		vh.recommend_text_desc.setText(appInfo.getDesc());
		// Updated on every bind so that a recycled row opens its current app's link.
		vh.linkUrl = appInfo.getLinkUrl();
		view.setTag(vh);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder vh=(ViewHolder)v.getTag();
				// Limit 2 splits at the first "|" only: "a|b|c" gives "a" and "b|c".
				String []urls=vh.linkUrl.split("\\|",2);
				try {
					Uri uri = Uri.parse(urls[0]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.e("error", e.toString());
					//只有存在备用地址时才尝试打开
					if (urls.length > 1) {
						Uri uri = Uri.parse(urls[1]);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
				}
			}
		});
		return view;
	}
	//用ViewHolder替代原view
	public class ViewHolder {
		ImageView image;
		TextView recommend_text_title,recommend_text_desc;
		String linkUrl="";
	}
	
	public void upDateAdapter() {
		this.notifyDataSetChanged();//更新数据
	}
	
}
