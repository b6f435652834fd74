/*
 * Shows a paged list of downloadable apps and, above it, a pager of promoted apps shown two per
 * page, both filled from the same web request. request() fetches PAGE_SIZE entries from
 * startPosition and posts the result to the main thread through handler. There the entries are
 * appended to downloadApks and promoApks, pager pages are added and the offset advances. The
 * footer NetWorkView shows progress and doubles as a "load more" button that calls request()
 * again. Tapping an app opens it if possible, otherwise downloads it directly on Wi-Fi or after a
 * confirmation dialog. free() cancels the pending request, drops posted callbacks and clears the
 * lists.
 */
package com.cyveren.abiteofchina2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.ApkBeanList;
import com.cyveren.common.RecipeCommon;
import com.cyveren.common.Tool;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PairPagerItem;
import com.cyveren.recipe.widget.PairViewPager;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;
import java.util.ArrayList;

public class RecommendAppsActivity extends BaseActivity{
	/**
	 * Offset of the next page to request; after each successful result it grows by PAGE_SIZE, so
	 * it is 0, 15, 30 and so on.
	 */
	private int startPosition =0;
	private final int PAGE_SIZE = 15;
	
	private ListView listView;
	/**
	 * Apps shown in the pager, appended on every result and never trimmed until free().
	 */
	private ArrayList<ApkBeanList.ApkBean> promoApks = new ArrayList<ApkBeanList.ApkBean>();
	/**
	 * Apps backing the list adapter; the adapter reads it by row position.
	 */
	private ArrayList<ApkBeanList.ApkBean> downloadApks = new ArrayList<ApkBeanList.ApkBean>();
	/**
	 * One page per pair of promo apps: page p shows promoApks[2p] and promoApks[2p+1].
	 */
	private ArrayList<AppImageView> listPages = new ArrayList<AppImageView>();
	private PairViewPager pairViewPager;
	private Protocol protocol;
	private Handler handler = new Handler();
	public NetWorkView footer;
	private BaseAdapter appAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recommend_apps);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView textView = (TextView) View.inflate(applicationContext,R.layout.v_title_text_back, null);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(textView);
		textView = (TextView) View.inflate(applicationContext, R.layout.v_title_text,	null);
		textView.setText("应用推荐");
		titleBar.addLeftView(textView);
		
		// initUI must run before request(), because request() uses listView, footer and
		// appAdapter.
		initUI();
		pairViewPager = (PairViewPager) findViewById(R.id.pair_pager);
		myPagerAdapter = new MyPagerAdapter();
		pairViewPager.setAdapter(myPagerAdapter, 280, 140);
		request();
	}
	private void initUI(){
		appAdapter  =new BaseAdapter()
        {
            public int getCount()
            {
                // Only the apps are counted; the footer is managed by the ListView itself.
                return downloadApks.size();
            }
            public Object getItem(int position)
            {
                return null;
            }

            public long getItemId(int position)
            {
                return 0;
            }
            public View getView(final int position, View convertView, ViewGroup parent) {
            	final AppViewHolder holder;
            	// Rows are recycled: a new row stores its looked-up child views in an
            	// AppViewHolder tag, and a reused row reads them back instead of searching again.
            	if(convertView == null){
            		convertView = View.inflate(applicationContext, R.layout.v_app_list_item, null);
            		holder = new AppViewHolder();
            		convertView.setTag(holder);
            		holder.appName = (TextView)convertView.findViewById(R.id.app_name);
            		holder.appImage = (ImageView)convertView.findViewById(R.id.app_image);
            		holder.introducTextView = (TextView)convertView.findViewById(R.id.app_introduction);
            		holder.downloadButton = (TextView)convertView.findViewById(R.id.app_btndownload);
            	}else{
            		holder = (AppViewHolder)convertView.getTag();
            	}
            	final ApkBeanList.ApkBean apkBean = downloadApks.get(position);
            	holder.appName.setText(apkBean.name);
            	holder.introducTextView.setText(apkBean.content);
            	imageViewHolder.request(holder.appImage, R.drawable.icon_bg, apkBean.icon);
            	// The listener is replaced on every bind, so a recycled row acts on its current
            	// position and not on the one it first showed.
            	holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // If the app cannot be opened, it falls back to downloading it.
						 if(!Tool.openApp(activityContext, apkBean.app_open_url) ){
		                        // On Wi-Fi the download URL opens straight away with ACTION_VIEW;
		                        // on other networks the user must confirm first.
		                        if(RecipeCommon.isWifi(getApplicationContext())){
		                            Uri u = Uri.parse(downloadApks.get(position).download_url.trim());
		                            Intent intent = new Intent(Intent.ACTION_VIEW, u);
		                            startActivity(intent);
		                        }else{
		                            // The confirmation opens the URL inside WebViewActivity
		                            // instead, passing the URL and the app name as the page title.
		                            DialogInterface.OnClickListener listener =new DialogInterface.OnClickListener(){
		                                        
		                                        @Override
		                                        public void onClick(DialogInterface dialog, int which) {
		                                            try {
		                                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		                                                intent.putExtra("web_view_url", downloadApks.get(position).download_url.trim());
		                                                intent.putExtra("web_view_title", downloadApks.get(position).name);
		                                                startActivity(intent);
		                                            } catch (Exception e) {
		                                                Logger.w(e);
		                                            }
		                                        }
		                                    };
		                                    RecipeCommon.builder(activityContext)
		                                    .setTitle("提示")
		                                    .setMessage("确认下载" + downloadApks.get(position).name +"？")
		                                    .setNegativeButton("取消", null)
		                                    .setPositiveButton("确定",listener).show();
		                        }
		                    }
					}
				});
            	return convertView;
            }
            
        };
        listView = (ListView)findViewById(R.id.app_list);
        // The footer starts in "more" mode; clicking it loads the next page.
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				request();
			}
		});
        // request() adds the footer again if an earlier result removed it.
        listView.addFooterView(footer);
        listView.setAdapter(appAdapter);
	}
	
	private class AppViewHolder{
		
		private TextView downloadButton;

		private TextView  appName ;

		private ImageView appImage;

		private TextView introducTextView;
	}
	
	/**
	 * Hides the pager when there are no promo apps. Otherwise it adds pages only for promo apps
	 * not yet covered. Example: 2 pages cover 4 apps; with 7 promo apps the loop starts at i=4,
	 * runs for i=4 and 6, and adds 2 pages, giving 4 pages for indices 0–7.
	 */
	private void initPages(){
		if (promoApks.size() == 0) {
			pairViewPager.setVisibility(View.GONE);
		}else {
			pairViewPager.setVisibility(View.VISIBLE);
			// one page holds two promoted apps
			for (int i=listPages.size() * 2; i < promoApks.size(); i = i + 2) {
				AppImageView appImageV = new AppImageView(applicationContext);
				listPages.add(appImageV);
			}
		}
	}
	private void request() {
		// The footer may have been removed by an earlier result or error, so it is restored before
		// progress is shown.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}
		footer.showProgress();
		listView.setVisibility(View.VISIBLE);
		// The protocol is kept so that free() can cancel it.
		protocol = WebAPI.getExchangeApkBean(applicationContext,startPosition, PAGE_SIZE);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {
			@Override
			public void onResult(final Bean result) {
				// The result is handled on the handler's thread, so list and pager updates happen
				// there. isDestory() skips the work if the activity has already been torn down.
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						try{
							if (isDestory()) {
								return;
							}
							// 显示数据
							ApkBeanList apkBeanList = (ApkBeanList) result;
							// Apps are appended, not replaced, so pages build up as the user loads
							// more.
							downloadApks.addAll(apkBeanList.beans);
							appAdapter.notifyDataSetChanged();
							promoApks.addAll(apkBeanList.promoBeans);
							// Pages are rebuilt only when this response brought new promo apps.
							if(apkBeanList.promoBeans.size() != 0){
								initPages();
							}
							startPosition = startPosition +PAGE_SIZE;
							// No apps at all hides the list and footer. A short page means the end
							// has been reached, for example 9 of 15 shows the ending state. A full
							// page of 15 keeps "load more".
							if (downloadApks.isEmpty()) {
								listView.setVisibility(View.GONE);
								listView.removeFooterView(footer);
							} else if (apkBeanList.beans.size() != PAGE_SIZE) {
								footer.showEnding();
							} else {
								footer.showMoreItem();
							}
							pairViewPager.update();
							
						}catch(Exception e){
							Logger.w(e);
						}
						
					}
				});
				
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						
						try{
							if (isDestory()) {
								return;
							}
							// An I/O failure hides the list and footer and shows a long toast.
							// Other errors hide the list if it is empty, or else remove the footer
							// so no further load is offered.
							if (e instanceof IOException) {
								listView.setVisibility(View.GONE);
								listView.removeFooterView(footer);
								RecipeCommon.showToast(activityContext, getString(R.string.IOExceptionPoint), Toast.LENGTH_LONG);
							} else {
								if(downloadApks.isEmpty()){
									listView.setVisibility(View.GONE);
								}else{
									listView.removeFooterView(footer);
								}
							}
							new MyPagerAdapter().notifyDataSetChanged();
							appAdapter.notifyDataSetChanged();
						}catch(Exception ex){
							Logger.w(ex);
						}
						
					}
				});
			}
		});
	}
	/**
	 * Serves listPages to the pager. instantiateItem binds a page to its two promo apps and adds
	 * its view. destroyItem removes the view again. Because instantiateItem returns the page view
	 * itself, isViewFromObject is a plain identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View view, int position, Object object) {
			// free() clears listPages, so a late destroy call can refer to a page that no longer
			// exists.
			if(position < listPages.size()){
				AppImageView slide = listPages.get(position);
				((ViewPager) view).removeView(slide.pageView);
				slide.free(position);
			}
		}

		// 必要的函数。
		@Override
		public void finishUpdate(View arg0) {
		}

		// 必要的函数。
		@Override
		public int getCount() {
			return listPages.size();
		}

		// 必要的函数。 初始化页面。
		@Override
		public Object instantiateItem(View view, int position) {
			// Binding happens every time the page is created, so a page re-created after
			// destruction loads its images again.
			AppImageView appImage = listPages.get(position);
			appImage.request(position);
			View parent = appImage.pageView;

			((ViewPager) view).addView(parent, 0);
			return parent;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getShowChildEdgeWidth() {
			return 0;
		}
	}
	private MyPagerAdapter myPagerAdapter;
	
	/**
	 * Pager page showing two promo apps in its inherited left and right press layouts.
	 */
	public class AppImageView extends PairPagerItem {

		public AppImageView(Context context) {
			super(context, 280, 140);

		}
		/**
		 * Same open, direct-download or confirm-then-WebView flow as a list row, but applied to
		 * promoApks[index].
		 */
		private void dialog(final int index) {
			//尝试自动打开；
			ApkBeanList.ApkBean bean  = promoApks.get(index);
			if(!Tool.openApp(activityContext, bean.app_open_url) ){
				if(RecipeCommon.isWifi(getApplicationContext())){
					Uri u = Uri.parse(promoApks.get(index).download_url.trim());
					Intent intent = new Intent(Intent.ACTION_VIEW, u);
					startActivity(intent);
				}else{
					
					DialogInterface.OnClickListener listener =new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
							intent.putExtra("web_view_url", promoApks.get(index).download_url.trim());
							intent.putExtra("web_view_title", promoApks.get(index).name);
							startActivity(intent);
						}
					};
					RecipeCommon.builder(activityContext)
					.setTitle("提示")
					.setMessage("确认安装" + promoApks.get(index).name +"？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定",listener).show();
				}
			}
		}

		@Override
		public void request(final int curPage) {
			// Page 3 maps to promo apps 6 and 7. Each half is bound only if that app exists and
			// has a non-empty icon, so the right half of a last page with an odd count stays
			// unbound.
			final int index = 2 * curPage;
			if(index < promoApks.size() && !Tools.isEmptyString(promoApks.get(index).icon)) {
				
				imageViewHolder.request((ImageView)leftPressLayout.findViewById(R.id.pair_image), R.drawable.image_default_color
						, promoApks.get(index).icon);
				leftPressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog(index);
					}
				});
			}
			if(index+1 < promoApks.size() && !Tools.isEmptyString(promoApks.get(index+1).icon)) {
				imageViewHolder.request((ImageView)rightPressLayout.findViewById(R.id.pair_image), R.drawable.image_default_color
						, promoApks.get(index+1).icon);
				rightPressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog(index+1);
					}
				});
			}

		}

		@Override
		public void free(int curPage) {
		}


	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any exception thrown while saving state is printed and swallowed rather than crashing
		// the activity.
		try{
			super.onSaveInstanceState(outState);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void free() {
		imageViewHolder.free();
		if (listPages != null) {
			for (int i = 0; i < listPages.size(); i++) {
				if (listPages.get(i) != null) {
					unbindDrawables(listPages.get(i).pageView);
				}
			}
			listPages.clear();
		}
		if(protocol!=null){
			protocol.cancel();
			protocol=null;
		}
		// With a null token every pending post from the request callbacks is removed, so none of
		// them runs after teardown.
		handler.removeCallbacksAndMessages(null);
		downloadApks.clear();
		promoApks.clear();
	}

}
