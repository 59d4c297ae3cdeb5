/*
 * Fragment that shows a pull-to-refresh article list with a swiping banner header, plus a
 * drop-down menu that switches between three feeds fetched over HTTP. Each request callback hands
 * the JSON to GsonData, which parses it into mdbList or bannerData and posts a message code to
 * handler; handler then drives the list view and adapter. currentIndex picks which endpoint
 * refresh and load-more use, lastId is the paging cursor sent with load-more, and isLoadmore
 * decides whether parsed rows are appended or replace the list. The views are found through the
 * inflated root, so onCreateView must inflate it before initMview runs.
 */
package com.zalmevik.ui.activity.community;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.domain.ImageWithCheck;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.mAdapter.MainPagerListAdapter;
import com.zalmevik.ui.activity.community.waterRefresh.view.WaterDropListView;
import com.zalmevik.ui.bean.MainDataBean;
import com.zalmevik.ui.bean.MainPagerBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class Mainpager_community extends ZalmeVikFragment implements View.OnClickListener, ImageWithCheck.OnClickCallback, WaterDropListView.IWaterDropListViewListener {
	private String Tag = "Mainpager_community";
	 /**
	  * Static root view assigned in onCreateView; every findViewById in initMview,
	  * initRefreshLayout and initMenu goes through it, so it must be set before they run.
	  */
	 private static View commnunitypPager;
	 private WaterDropListView listView;
	 private TextView main_centerText;
	 private RectImageView menu, search;
	 public TextView title;
	 public static boolean isFirstVisit = true;
	 public List<ImageWithCheck> titleMore = new ArrayList<ImageWithCheck>();
	 private RelativeLayout menuviewlayout;
	 private View Headview;
	 private RectImageView hot_handpick, newest_footmark, mine_attention;
	 /**
	  * Message codes posted to handler; -2 and -1 stop the refresh and load-more indicators, 0
	  * pushes mdbList to the adapter, 1 builds the banner header, so the four must stay distinct.
	  */
	 public final int REFRESH_ENDREFRES = -2, REFRESH_ENDLOADMROE = -1;
	 public final int MAIN_DATASUCCESS = 0, BANNER_DATASUCCESS = 1;
	 /**
	  * Type keys for GsonData: MAINDATA parses into the article list, BANNERDATA into bannerData.
	  */
	 public final String MAINDATA = "maindata", BANNERDATA="bannerdata";
	 private List<MainDataBean> mdbList=new ArrayList<MainDataBean>();
	 private MainPagerListAdapter mplAdapter=null;
	 private ProgressDialog mprogressDilog;
	 /**
	  * Id of the last row loaded, sent as the lastId query parameter by LoadMroeFunction;
	  * onLoadMore refuses to page while it is 0 (never loaded) or -1 (reset by RemoveStatu).
	  */
	 private int lastId;
	 /**
	  * Selected feed: 0 hot picks, 1 newest footmarks, 2 my attention; onRefresh, onLoadMore and
	  * the empty-result text in GsonData all branch on it.
	  */
	 private int currentIndex=0;
	 private boolean isLoadmore=false;
	 private List<MainDataBean> bannerData=new ArrayList<MainDataBean>();
	 /**
	  * Passed to the adapter with each list in upData; the hot feed uses MAINDATA, the other two
	  * FOOTDATA.
	  */
	 private int DataType=MainPagerListAdapter.MAINDATA;
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("Mainpager_community","Mainpager_community event onCreateView");
		commnunitypPager = inflater.inflate(R.layout.mainpager_fragment_community, container,false);
		initMview();
		// First load is the hot feed, matching currentIndex's initial 0.
		LoadData("app/data/article");
		return commnunitypPager;
	}
	 
	 private void initBannerData() {
		 
		 // Banner request; its success path reaches handler's BANNER_DATASUCCESS, which adds the
		 // header to the list.
		 HttpRestClient.get("app/data/activity", null, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Log.i(Tag, " bannerData  " + response.toString());
					if (Utiles.ResponseIsSuccessd(response)) {
						GsonData(response.toString(),BANNERDATA);
					}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i(Tag, "--" + errorResponse.toString());
				}
			}
		});
	}
	 
	@SuppressWarnings("deprecation")
	private void initMview() {
		initRefreshLayout();
		menu = (RectImageView) commnunitypPager.findViewById(R.id.TopBar_recommend);
		search = (RectImageView) commnunitypPager.findViewById(R.id.TopBar_search);
		title = (TextView) commnunitypPager.findViewById(R.id.TopBar_title);
		title.setText("那里精选");
		menu.setOnClickListener(this);
		search.setOnClickListener(this);
		main_centerText=(TextView)commnunitypPager.findViewById(R.id.main_centerText);
		mprogressDilog=new ProgressDialog(Main.activity);
		mprogressDilog.setCanceledOnTouchOutside(false);
		mprogressDilog.setMessage("数据加载中...");
		initMenu();
	}
	
	private void initRefreshLayout() {
		initBannerData();
		listView=(WaterDropListView)commnunitypPager.findViewById(R.id.MainList);
		listView.setWaterDropListViewListener(this);
		listView.HideFootView();
		listView.setDivider(null);
		// The adapter is created empty; rows reach it only through handler's MAIN_DATASUCCESS.
		mplAdapter=new MainPagerListAdapter(Main.activity, getActivity().getWindowManager());
		listView.setAdapter(mplAdapter);
	}
	 
	 private void initData() {
		 // Cleared before the request goes out, so the failure callback sees false and stops the
		 // refresh indicator unless other code sets the flag back to true meanwhile.
		 isFirstVisit = false;
		 HttpRestClient.get("app/data/article", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i(Tag, "--"+response.toString());
				// Stopping the refresh indicator only when rows already exist separates a
				// pull-to-refresh from a first load into an empty list.
				if(mdbList.size()>0&&listView!=null)
					handler.sendEmptyMessage(REFRESH_ENDREFRES);
				if (Utiles.ResponseIsSuccessd(response)) {
					GsonData(response.toString(),MAINDATA);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				if(!isFirstVisit)
					handler.sendEmptyMessage(REFRESH_ENDREFRES);
				if (errorResponse != null) {
					Utiles.ShowToast(getActivity(), "加载出错！");
					Log.i(Tag, "--" + errorResponse.toString());
				}
			}
		});
	}
	 
	 private void GsonData(String json,String type) {
		 // isLoadmore is set by onLoadMore and cleared when that load-more ends, whatever its
		 // outcome, so a later refresh replaces the list instead of appending to it.
		 if(isLoadmore){
			 Log.i(Tag, "加载更多解析数据");
			 // Load-more branch: the rows are appended and lastId advances to the last new row,
			 // e.g. a page with ids 56 down to 47 after lastId 57 sets lastId to 47, and the next
			 // page request carries lastId=47.
			 List<MainDataBean> list=GsonAnalize.getJsonParseBean(json, MainPagerBean.class).data;
			 int listSize=list.size();
			 if(list.size()>0){
				 lastId=list.get(listSize-1).id;
				 Log.i(Tag, "取出的id "+lastId);
				 for(int i=0;i<listSize;i++){
					 mdbList.add(list.get(i));
				 }
				 handler.sendEmptyMessage(MAIN_DATASUCCESS);
				 isLoadmore=false;
			 }else{
				 Utiles.ShowToast(getActivity(), "没有更多了");
				 handler.sendEmptyMessage(REFRESH_ENDLOADMROE);
			 }
		 }else{
			 switch (type) {
			 case MAINDATA:
				 // Replaces the list reference with the parsed list, so rows from the previous
				 // feed are dropped rather than merged.
				 mdbList=GsonAnalize.getJsonParseBean(json, MainPagerBean.class).data;
					if (mdbList!=null&&mdbList.size()!=0) {
						Log.i(Tag, " 初次加载 数据集合大小  "+mdbList.size());
						listView.setVisibility(View.VISIBLE);
						lastId=mdbList.get(mdbList.size()-1).id;
						handler.sendEmptyMessage(MAIN_DATASUCCESS);
					} else {
						// An empty result on the attention feed means nothing is followed; on any
						// other feed the centre text becomes clickable, and onClick then calls
						// initData, which reloads the hot feed whatever currentIndex is.
						if(currentIndex==2){
							listView.setVisibility(View.GONE);
							main_centerText.setText("您还没有关注！");
							main_centerText.setVisibility(View.VISIBLE);
						}else{
							listView.setVisibility(View.GONE);
							main_centerText.setText("点击刷新");
							main_centerText.setVisibility(View.VISIBLE);
							main_centerText.setOnClickListener(this);
						}
					}
				break;
			 case BANNERDATA:
				 Log.i(Tag,"加载了广告-");
				 bannerData=GsonAnalize.getJsonParseBean(json, MainPagerBean.class).data;
				 if(bannerData!=null&&bannerData.size()>0){
					 handler.sendEmptyMessage(BANNER_DATASUCCESS);
				 }
				 break;
			 }
		 }
	 }
	 
	 /**
	  * Builds a fresh header view with one page per bannerData entry; each page's root from
	  * headviewpager_item is cast to ImageView for Glide to load picPath into, so that layout's
	  * root must be an ImageView.
	  */
	 private View getBannerView(){
		 Log.i(Tag, "设置了Banner");
		 Headview=View.inflate(Main.activity, R.layout.main_listview_head, null);
		 BGABanner banner=(BGABanner)Headview.findViewById(R.id.banner_splash_pager);
		 banner.setTransitionEffect(BGABanner.TransitionEffect.Default);
		 banner.setPageChangeDuration(3000);
		 final int size=bannerData.size();
		 Log.i(Tag, "banner数据大小"+bannerData.size());
		final List<View> views=new ArrayList<View>();
		 for (int i = 0; i < size; i++) {
			 views.add(View.inflate(getActivity(), R.layout.headviewpager_item, null));
			 // A final local per iteration lets each click listener open the detail page for its
			 // own banner entry's id.
			 final MainDataBean bannerD=bannerData.get(i);
			 Glide.with(Main.activity).load(bannerD.picPath).placeholder(R.drawable.loadingimg)
			 .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().crossFade().into((ImageView) views.get(i));
			 views.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JumpPage(bannerD.id);
				}
			});
		 }
		 Log.i(Tag, "banner的大小"+views.size());
		  banner.setViews(views);
		  return Headview;
		}
	 
	 public void JumpPage(int id) {
		 // The int id becomes a string, so the null-or-empty check in toRecommend always passes on
		 // this path.
		 toRecommend(""+id);
	}
	 
	 public void LoadMroeFunction(String url) {
		 Log.i(Tag, "加载更多网络请求");
		 // The cursor goes in the query string, e.g. app/data/article with lastId 47 requests
		 // app/data/article?lastId=47.
		 HttpRestClient.get(url+"?lastId="+lastId, null, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Log.i(Tag, "--"+response.toString());
					// Closes the load-more footer before parsing; GsonData runs while isLoadmore
					// is still true, so it takes the append branch.
					handler.sendEmptyMessage(REFRESH_ENDLOADMROE);
					if (Utiles.ResponseIsSuccessd(response)) {
						GsonData(response.toString(),MAINDATA);
					}
					// Cleared after GsonData so the next refresh or feed switch replaces the list
					// instead of appending.
					isLoadmore=false;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					handler.sendEmptyMessage(REFRESH_ENDLOADMROE);
					isLoadmore=false;
					if (errorResponse != null) {
						Log.i(Tag, "--" + errorResponse.toString());
					}
				}
			});
		}
	 
	 public void toRecommend(String id) {
		 Log.i(Tag, "  toRecommend  "+ id);
		 if(id !=null&&!id.equals("")) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			// Opens Community_recommend with the id in the bundle under the key "id".
			intent.setClass(getActivity(), Community_recommend.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	 
	 public boolean checkUser() {
		 Log.i(Tag,"检查了用户");
		 String userAuthKey = MainApplication.getInstance().getPersistenceKey();
		 // A missing key, an empty one and the literal text "null" all count as logged out.
		 if (TextUtils.isEmpty(userAuthKey) || "null".equals(userAuthKey)) {
			 return false;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) 
	{
		
		switch (v.getId()) {
		case R.id.TopBar_recommend:
		// The top-bar button and a tap on the open menu overlay itself both toggle the menu.
		case R.id.hide_MenuVIew:

			if (menuviewlayout.getVisibility() == View.GONE) {
				menuviewlayout.setVisibility(View.VISIBLE);
			} else {
				menuviewlayout.setVisibility(View.GONE);
			}
			break;
		case R.id.TopBar_search:
			startActivity(new Intent(getActivity(), CommunitySearchActivity.class));
			break;
		case R.id.main_centerText:
			initData();
			break;
		// Tapping a menu row routes to isChecked with that row's image, the same path its image
		// callback takes.
		case R.id.hot_handPick_ll:
			isChecked(hot_handpick, true);
			break;
		case R.id.newest_footmark_ll:
			isChecked(newest_footmark, true);
			break;
		case R.id.mine_attention_ll:
			isChecked(mine_attention, true);
			break;
		}
	}

	public void initMenu() {
		menuviewlayout = (RelativeLayout) commnunitypPager.findViewById(R.id.hide_MenuVIew);
		menuviewlayout.setOnClickListener(this);
		hot_handpick = (RectImageView) menuviewlayout.findViewById(R.id.hot_handpick);
		newest_footmark = (RectImageView) menuviewlayout.findViewById(R.id.newest_footmark);
		mine_attention = (RectImageView) menuviewlayout.findViewById(R.id.mine_attention);

		RelativeLayout hot_handPick_ll = (RelativeLayout) menuviewlayout.findViewById(R.id.hot_handPick_ll);
		RelativeLayout newest_footmark_ll = (RelativeLayout) menuviewlayout.findViewById(R.id.newest_footmark_ll);
		RelativeLayout mine_attention_ll = (RelativeLayout) menuviewlayout.findViewById(R.id.mine_attention_ll);
		
		// Hot picks start checked and active, matching the hot feed loaded in onCreateView.
		hot_handpick.setChecked(true);

		hot_handPick_ll.setOnClickListener(this);
		newest_footmark_ll.setOnClickListener(this);
		mine_attention_ll.setOnClickListener(this);

		hot_handpick.setIfActive(true);
		// titleMore holds all three menu images so RemoveStatu can deactivate them before
		// isChecked activates the chosen one.
		titleMore.add(hot_handpick);
		titleMore.add(newest_footmark);
		titleMore.add(mine_attention);

		hot_handpick.setOnClickCallBack(this);
		newest_footmark.setOnClickCallBack(this);
		mine_attention.setOnClickCallBack(this);
		
		
	}

	public void RemoveStatu() {
		// Setting -1 makes onLoadMore refuse to page until a new feed's first load sets lastId
		// again; pull-up loading stays off until handler's MAIN_DATASUCCESS turns it back on.
		lastId=-1;
		listView.setPullLoadEnable(false);
		for (ImageWithCheck rv : titleMore) {
			rv.setIfActive(false);
		}
	}

	@Override
	public void isChecked(ImageWithCheck imageWithCheck, boolean isChecked) {
		switch (imageWithCheck.getId()) {
		case R.id.hot_handpick:
			RemoveStatu();
			if(listView.getVisibility()==View.GONE)
				listView.setVisibility(View.VISIBLE);
			menuviewlayout.setVisibility(View.GONE);
			currentIndex=0;
			// With the list empty, the success callback skips REFRESH_ENDREFRES and treats the
			// response as a first load of the new feed.
			mdbList.clear();
			DataType=MainPagerListAdapter.MAINDATA;
			initData();
			title.setText("那里精选");
			imageWithCheck.setIfActive(true);
			((Main) getActivity()).moreView(false);
			// The banner header is added back only if banner data has arrived; the other two lists
			// remove it, and so does this one first when it is already shown.
			listView.removeHeaderView(Headview);
			// The header is added back only when banner data has arrived; the same Headview
			// instance is reused.
			if(bannerData.size()>0)
			 listView.addHeaderView(Headview);
			 main_centerText.setVisibility(View.GONE);
			break;
		case R.id.newest_footmark:
			RemoveStatu();
			if(listView.getVisibility()==View.GONE)
				listView.setVisibility(View.VISIBLE);
			menuviewlayout.setVisibility(View.GONE);
			mdbList.clear();
			DataType=MainPagerListAdapter.FOOTDATA;
			// LoadData runs asynchronously, so setting currentIndex right after it still takes
			// effect before the response is handled.
			LoadData("app/articleChapter/foot");
			currentIndex=1;
			title.setText("最新足迹");
			imageWithCheck.setIfActive(true);
			((Main) getActivity()).moreView(false);
			listView.removeHeaderView(Headview);
			main_centerText.setVisibility(View.GONE);
			break;
		case R.id.mine_attention:
			RemoveStatu();
			mdbList.clear();
			menuviewlayout.setVisibility(View.GONE);
			DataType=MainPagerListAdapter.FOOTDATA;
			// When not logged in, no request is made, currentIndex stays at the previous feed's
			// value, and the list is replaced by the not-logged-in text.
			if(checkUser()){
				LoadData("app/attention");
				currentIndex=2;
			}else{
				listView.setVisibility(View.GONE);
				main_centerText.setText("您还没有登录！");
				main_centerText.setVisibility(View.VISIBLE);
			}
			title.setText("我的关注");
			imageWithCheck.setIfActive(true);
			((Main) getActivity()).moreView(false);
			listView.removeHeaderView(Headview);
			break;
		}
	}
	
	 public void CloseTopLeft(){
		menuviewlayout.setVisibility(View.GONE);
	}
	 
	/**
	 * Shared loader for a feed's first page: the response always goes through GsonData as
	 * MAINDATA, and on failure the toast shows the server's errorReason field; if that field is
	 * missing, the JSONException is caught and only printed.
	 */
	private void LoadData(String url) {
		if (url != null) {
			HttpRestClient.get(url, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) 
				{
					Log.d(Tag, " LoadData " + response.toString());
					if(mdbList.size()>0)
					handler.sendEmptyMessage(REFRESH_ENDREFRES);
					if (Utiles.ResponseIsSuccessd(response)) {
						GsonData(response.toString(),MAINDATA);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable,JSONObject errorResponse) {
					if(mdbList.size()>0)
					handler.sendEmptyMessage(REFRESH_ENDREFRES);
					if (errorResponse != null) {
						try {
							Utiles.ShowToast(getActivity(),	errorResponse.getString("errorReason"));
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/** 监听刷新 */
	@Override
	public void onRefresh() {
		// Each feed index maps to its endpoint; on the attention feed a logged-out user gets no
		// request.
		switch (currentIndex) {
		case 0:
			LoadData("app/data/article");
			break;
		case 1:
			LoadData("app/articleChapter/foot");
			break;
		case 2:
			if(checkUser())
	            LoadData("app/attention");
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * All view and adapter changes from the HTTP callbacks go through this handler, which is bound
	 * to the looper of the thread that creates the fragment.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_ENDREFRES:
				Log.i(Tag, "关闭刷新");
				listView.stopRefresh();
				break;
			case REFRESH_ENDLOADMROE:
				Log.i(Tag, "关闭加载更多");
				listView.stopLoadMore();
				break;
			case MAIN_DATASUCCESS:
				Log.i(Tag, "设置适配器");
				// Pull-up loading and the footer are enabled only once a page of rows has reached
				// the adapter.
				listView.setPullLoadEnable(true);
				listView.showFootView();
				mplAdapter.upData(mdbList,DataType);
				break;
			case BANNER_DATASUCCESS:
				// A new header view is built from the current bannerData each time this message
				// arrives.
				Headview = getBannerView();
				listView.addHeaderView(Headview);
				break;
			}
		}
	};

	@Override
	public void onLoadMore() {
		Log.i(Tag, "加载更多数据方法");
		// Set before the request so the response goes to GsonData's append branch; it is cleared
		// again here when there is no cursor to page from.
		isLoadmore=true;
		Log.i(Tag, "lastId  "+lastId);
		if(lastId>0){
			switch (currentIndex) {
			case 0:
				LoadMroeFunction("app/data/article");
				break;
			case 1:
				LoadMroeFunction("app/articleChapter/foot");
				break;
			case 2:
				LoadMroeFunction("app/attention");
				break;
			}
		}else{
			isLoadmore=false;
			handler.sendEmptyMessage(REFRESH_ENDLOADMROE);
			Utiles.ShowToast(getActivity(), "没有更多了");
		}
	}
}
