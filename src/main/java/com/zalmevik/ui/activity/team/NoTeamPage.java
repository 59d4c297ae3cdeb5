/*
 * Shows the team screen for a user who is not in a team and leads them to create, join or search
 * for one. The create and join buttons, the JavaScript bridge methods called by the page in the
 * web container, and a scanned team code all open native screens. The code only goes ahead once
 * the user is logged in and their profile has a name and mobile number. search() runs when Main
 * reports a centre-button click: it sends the trimmed query to the server and swaps the web
 * container for a result list. A successful search keeps the response in searchDetail, and
 * onWebViewReady passes it to the page once the page reports it is ready. The inflated root is
 * kept in a static field, and every view lookup goes through it, so views can only be found after
 * onCreateView has run.
 */
package com.zalmevik.ui.activity.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.QRScan.QRScan;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Person_EditUserInfo;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.team.javaBean.Root;
import com.zalmevik.ui.ext.widgets.cancelableEditText.ClearableEditText;
import com.zalmevik.ui.ext.widgets.cancelableEditText.ClearableEditTextCallBack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NoTeamPage extends ZalmeVikFragment implements View.OnClickListener, Main.CenterClickEvent {
	/**
	 * Set only by onWebViewReady, when the page calls into the bridge.
	 */
	private boolean isReady = false;

	/**
	 * Static, so the value is shared by every instance; it is cleared the first time the fragment
	 * is hidden while a web view exists, and onResume rebuilds the views only after that.
	 */
	public static boolean isFirstVisit = true;
	private ImageView home_create;
	private ImageView home_join;

	/**
	 * 左侧图标
	 */
	private RectImageView TopBar_search;
	private TextView searchBar_cancle;
	private RectImageView magnifier;
	private ListView lv_search;
	/**
	 * 当前搜索结果项
	 */
	Root.datas datas;
	private ClearableEditText search_content;

	private NativeWebView webView;
	/**
	 * Static and replaced by each onCreateView; initView and initWebView find all child views
	 * through it.
	 */
	private static View teamPager;
	/** WebView 容器 */
	private FrameLayout webview_ll;

	@Override
	public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be inflated before initView, which reads every view from teamPager; the fragment
		// then registers itself with Main through setFragment.
		teamPager = inflater.inflate(R.layout.mainpager_fragment_team, container, false);
		initView();
		((Main) getActivity()).setFragment(this);
		return teamPager;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Empties the container and drops webView, so that onViewStateRestored and onResume see
		// null and rebuild the views.
		super.onDestroyView();
		if (this.webView != null) {
			webview_ll.removeAllViews();
			webView = null;
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A null webView is the sign that the views were torn down and must be found and wired
		// again.
		if (this.webView == null) {
			initView();
			((Main) getActivity()).setFragment(this);
			setHasOptionsMenu(true);
		}
	}

	private synchronized void initView() {

		new MysharedPre(getActivity().getApplicationContext());
		LinearLayout titlebaer = (LinearLayout) teamPager.findViewById(R.id.search_title_Team);
		webview_ll = (FrameLayout) teamPager.findViewById(R.id.webview_ll);
		initWebView();
		search_content = (ClearableEditText) teamPager.findViewById(R.id.search_title_Team)
				.findViewById(R.id.search_content);

		TopBar_search = (RectImageView) titlebaer.findViewById(R.id.TopBar_search);
		magnifier = (RectImageView) titlebaer.findViewById(R.id.magnifier);
		searchBar_cancle = (TextView) titlebaer.findViewById(R.id.searchBar_cancle);

		// The left icon and the magnifier are hidden on this screen, leaving only the text field
		// and the cancel control.
		TopBar_search.setVisibility(View.GONE);
		searchBar_cancle.setOnClickListener(this);
		magnifier.setVisibility(View.GONE);
		search_content.setHint("输入团队名或者领队名...");

		// 取消 软键盘 展示内容
		searchBar_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchOfDialogForSearch();
				searchBar_cancle.setVisibility(View.INVISIBLE);
			}
		});

		// Clearing the field has the same effect as cancel: the web container comes back and
		// cancel is hidden.
		search_content.setClearableEditTextCallBack(new ClearableEditTextCallBack() {
			@Override
			public void onDidClear() {
				Log.i("onDidClear", "onDidClear procesing");
				switchOfDialogForSearch();
				searchBar_cancle.setVisibility(View.INVISIBLE);
			}
		});

		hintKbTwo();
	}
	/**
	 * JSON text of the last successful search response; it stays null until a search succeeds.
	 */
	private String searchDetail;
	/**
	 * The web container and the result list share space and are swapped by visibility; INVISIBLE
	 * keeps the list's layout space reserved.
	 */
	private void switchOfDialogForSearch() {
		webview_ll.setVisibility(View.VISIBLE);
		lv_search.setVisibility(View.INVISIBLE);
	}

	public synchronized void initWebView() {
		// A failure while finding or wiring a view is printed and swallowed, so any later fields
		// in this block stay unset.
		try {
			webview_ll = (FrameLayout) teamPager.findViewById(R.id.webview_ll);
			home_create = (ImageView) teamPager.findViewById(R.id.home_create);
			home_join = (ImageView) teamPager.findViewById(R.id.home_join);
			lv_search = (ListView) teamPager.findViewById(R.id.lv_search);

			home_create.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The empty argument is never read by createTeam or joinTeam.
					createTeam("");
				}
			});
			home_join.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					joinTeam("");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		Log.e("调用了 resume", "");
		// Views are rebuilt on resume only after a first hide has cleared isFirstVisit and only if
		// the earlier teardown dropped webView.
		if (!isFirstVisit && webView == null) {
			initView();
			((Main) getActivity()).setFragment(this);
			setHasOptionsMenu(true);
		}
		if (!(webView == null)) {
			webView.resumeTimers();
			webView.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// When hidden, the web view's timers are paused; when shown again they resume and any
		// earlier search text is cleared.
		if (hidden) {
			//隐藏
			if (webView != null) {
				webView.pauseTimers();
				webView.setVisibility(View.GONE);
				isFirstVisit = false;
			}
		} else {
			//显示时刷新
			if (webView != null) {
				webView.resumeTimers();
				webView.setVisibility(View.VISIBLE);
			}
			if(search_content !=null)
			search_content.setText("");
		}
	}

	@Override
	public void onPause() {
		Log.i("team", "team onPause");
		//父类的方法不调用会报错！！！！！
		super.onPause();
	}

	// ============ JS Native Action =============== //
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// Bridge calls arrive off the UI thread, so callJs is posted to the view; data is bound
		// only if a search has already succeeded.
		isReady = true;

		if (searchDetail != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.callJs("BindData", searchDetail);
				}
			});
		}
	}

	@JavascriptInterface
	public void createTeam(String parm) {
		Log.i("createTeam", "本地");
		// A page call arrives on the bridge thread; the dialogs are built and shown on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Utiles.checkLogin()) {
					if (CheckUserinfo()) {
						Intent intent = new Intent();
						intent.setClass(getActivity().getApplicationContext(),
								CreateTeam.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					} else {
						new AlertDialog(getActivity()).builder()
								.setTitle("提示")
								.setMsg("请先设置真实姓名和手机号，才可使用团队功能。")
								.setPositiveButton("暂不设置", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								})
								.setNegativeButton("前往设置", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										startActivity(new Intent(getActivity(),
												Person_EditUserInfo.class));
									}
								}).show();
					}
				} else {
					showTokenDialog();
				}
			}
		});
	}

	/**
	 * Both fields must be non-empty and not the literal text "null"; a missing key throws, is
	 * logged and leaves that value null. For example, {"name":"A","mobile":"null"} gives false.
	 */
	private boolean CheckUserinfo() {
		boolean result = false;
		JSONObject object = MainApplication.getInstance().getUserInfo();
		String name = null;
		try {
			name = object.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String mobile = null;
		try {
			mobile = object.getString("mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(name) && !"null".equals(name)&&!TextUtils.isEmpty(mobile) && !"null".equals(mobile) ) {
			result = true;
		}
		return result;
	}

	/**
	 * 跳转到他人主页
	 */
	@JavascriptInterface
	public void toHisHome(String parm) {
		// Opens the other person's homepage unless the id is the logged-in user's own; with no
		// person id stored, it always opens.
		String id = Js_Native.getJSONString(parm, "personId");
		String pid = Utiles.GetPersonId();
		if (pid == null || !id.equals(pid)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), Person_OtherHomepage.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent, such as a cancelled scan, is ignored.
		super.onActivityResult(requestCode, resultCode, data);
//data 为null 报错
		if(data!=null) {

			switch (requestCode) {
				case IntentIntegrator.REQUEST_CODE:

					Log.i("扫码返回", "" + getGetIdFromQRScan());
					// The held scan id is cleared before and after the result is handled, so an
					// earlier value is not reused.
					this.setGetIdFromQRScan(null);
					String scanResult = data.getStringExtra("SCAN_RESULT");
					// processMsg gives a type and an id, or null for a code that is none of the
					// app's; only the type "team", matched without regard to case, leads to a join.
					String[] results = this.processMsg(scanResult);
					if (results != null && results[0].equalsIgnoreCase("team")) {
						JoinTeam(results[1]);
					}
					this.setGetIdFromQRScan(null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Starts the join screen with source APPLY_QR, then resets the page to the team home.
	 */
	public void JoinTeam(String teamID) {
		Log.i(" noTeamPage  ", " JoinTeam  teamID  " + teamID);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("teamId", teamID);
		bundle.putString("type", "APPLY_QR"); // 申请来源，SEARCH_APPLY(搜索申请)，NEARBY_APPLY(附近的团)，APPLY_QR(二维码)
		intent.putExtras(bundle);
		intent.setClass(getActivity(), Team_Join.class);
		startActivity(intent);
		setNotTeam();
	}

	/**
	 * Applies the same login and profile checks as createTeam but runs on the calling thread; the
	 * two-item sheet cannot be dismissed by the back key or a tap outside.
	 */
	public void joinTeam(String parm) {
		if (Utiles.checkLogin()) {
			if (CheckUserinfo()) {
				new ActionSheetDialog(getActivity()).builder()
						.setCancelable(false).setCanceledOnTouchOutside(false)
						.addSheetItem("扫团队二维码",
								ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										scanQR();
									}
								})
						.addSheetItem("扫附近的团",
								ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										Intent intent = new Intent();
										intent.setClass(getActivity(), Team_Nearby_Mission.class);
										startActivity(intent);
									}
								}).show();
			} else {
				new AlertDialog(getActivity()).builder()
						.setTitle("提示")
						.setMsg("请先设置真实姓名和手机号，才可使用团队功能。")
						.setPositiveButton("暂不设置", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						})
						.setNegativeButton("前往设置", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(),
										Person_EditUserInfo.class));
							}
						}).show();
			}
		} else {
			showTokenDialog();
		}
	}

	private void scanQR() {
		// Opens the QRScan capture screen with orientation unlocked; the result comes back through
		// onActivityResult under IntentIntegrator.REQUEST_CODE.
		IntentIntegrator integrator = new IntentIntegrator(getActivity());
		integrator.setCaptureActivity(QRScan.class);
		integrator.setOrientationLocked(false);
		integrator.initiateScan();
		Main.qrFragment = this;
	}


	public void search() {
		// The list and cancel button are shown before the request returns, so the old results stay
		// visible until a success rebinds the list.
		String text = search_content.getText().toString().trim();
		Log.i("calling search", "with content is " + text);
		lv_search.setVisibility(View.VISIBLE);
		searchBar_cancle.setVisibility(View.VISIBLE);
		webview_ll.setVisibility(View.INVISIBLE);
		RequestParams rp = new RequestParams();
		String query;
		try {
			// The name goes into the query string, so it is UTF-8 URL-encoded; for example "a b"
			// becomes "a+b". If the encoding is unsupported, the raw text is used.
			query = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			query = text;
		}
		HttpRestClient.get("app/team/search?name="+ query, rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("搜索 ", " " + response.toString());
				// Only a response the server marks as successful loads the search page, stores the
				// JSON text and rebinds the list from the Gson-parsed Root.
				if (Utiles.ResponseIsSuccessd(response)) {
					showSearchDetails();
					try {
						response.getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					searchDetail = response.toString();
					Gson gson = new Gson();
					Root root = gson.fromJson(searchDetail, Root.class);
					List<Root.datas> list = root.getData();
					lv_search.setAdapter(new myadapter(list));
					lv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// 取被点击的那一项，而不是最后绑定的那一项
							datas = (Root.datas) parent.getItemAtPosition(position);
							toTeam(Js_Native.StringTOJsonObject("teamId", String.valueOf(datas.getId())));
						}
					});
					Log.i("GSON：" , root.getData().toString());
				}
			}

		@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The error body can be null, and then nothing is logged; a failure leaves the
				// views as search() set them.
				if (errorResponse != null) {
					Log.i("搜索errorResponse ", " " + errorResponse.toString());
				}
			}
		});
	}

	@JavascriptInterface
	public void toTeam(String parm) {
		Log.i("parm",parm);
		String teamId = Js_Native.getJSONString(parm, "teamId");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("teamId", teamId);// 要加入的团队的id
		bundle.putString("type", "SEARCH_APPLY"); // 申请来源，SEARCH_APPLY(搜索申请)，NEARBY_APPLY(附近的团)，APPLY_QR(二维码)
		intent.setClass(getActivity(), Team_Join.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void showSearchDetails() {

		if (this.webView != null) {

			// Loading this page later leads it to call onWebViewReady, which hands it
			// searchDetail.
			this.webView.loadUrl("file://" + UpdateServices.localStoragePath
					+ "/html/team_search.html");
		}
	}


	@Override
	public void onClick(View v) {
		// Only the cancel control's id is handled here.
		switch (v.getId()) {
			case R.id.searchBar_cancle:
				setNotTeam();
		}
	}

	public void setNotTeam() {
		// Returns the web container to the local team home page, hides cancel and closes the
		// keyboard.
		if (this.webView != null) {
			this.webView.loadUrl("file://" + UpdateServices.localStoragePath
					+ "/html/team_home.html");
		}
		searchBar_cancle.setVisibility(View.INVISIBLE);
		hintKbTwo();
	}

	private void hintKbTwo() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active and a focused view with a
		// window token exists; HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
		if (imm.isActive() && getActivity().getCurrentFocus() != null) {
			if (getActivity().getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
								.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public void showTokenDialog() {
		// "OK" opens the login screen, and "Cancel" only closes the dialog.
		new AlertDialog(getActivity()).builder().setTitle("提示")
				.setMsg("是否跳转到登录？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), LoginPager.class));
					}
				})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	@Override
	public void centerClickEvent() {
		Log.i("调用方法", "centerClickEvent + search()");
		search();

	}

	@Override
	public void onDestroy() {
		Log.i("NoTeamPage", "NoTeamPage---");
		// Repeats the onDestroyView teardown and also drops the container reference.
		if (this.webView != null) {
			webview_ll.removeAllViews();
			webView = null;
		}
		webview_ll = null;
		super.onDestroy();
	}

	/**
	 * Binds search results to rows; each item id is its position, and each row's ViewHolder is
	 * kept in the view's tag.
	 */
	class myadapter extends BaseAdapter {
		List<Root.datas> list;
		private ViewHolder holder;

		public myadapter(List list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Root.datas getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A row is inflated and its holder filled only when no recycled view is passed in.
				view = View.inflate(getActivity(), R.layout.item_team_search, null);
				holder = new ViewHolder();
				holder.civ_icon = (ImageView) view.findViewById(R.id.civ_icon);
				holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder.tv_leader = (TextView) view.findViewById(R.id.tv_leader);
				holder.tv_data = (TextView) view.findViewById(R.id.tv_data);
				holder.tv_day = (TextView) view.findViewById(R.id.tv_day);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			datas = getItem(i);

			holder.tv_name.setText(datas.getName());
			holder.tv_leader.setText("领队：" + datas.getLeader());
			holder.tv_data.setText("发团日：" + datas.getStartTime());
			// The day count gets a "天" suffix, so 3 days is shown as "3天".
			holder.tv_day.setText(datas.getDays() + "天");
			String url = datas.getUserPic();
			// Loads the leader's picture with the default portrait as a placeholder, keeps every
			// cached version on disk, and crops it to fill the view.
			Glide
					.with(getActivity())
					.load(url)
					.asBitmap()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.defaultportrait)
					.centerCrop()
					.into(holder.civ_icon);
			return view;
		}

		/**
		 * View 复用
		 */
		private class ViewHolder {
			ImageView civ_icon;
			TextView tv_name;
			TextView tv_leader;
			TextView tv_data;
			TextView tv_day;
		}
	}
}
