/*
 * Lists the user's location-sharing members in a local HTML page and lets the user add a member by
 * phone number and area code. The list is fetched only once, in onCreate, and kept as the raw
 * reply string. It is sent to the page's BindData when the page has reported ready, a reply is
 * stored and the WebView exists. The page calls back through the "android" bridge to open a
 * member's location, to pick a country code (returned to the page through setAreaNum), or to
 * submit a number. A submitted number is compared with the logged-in user's own number before it
 * is posted, and the new member from the server reply goes to the page's addMember.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.zalmevik.ui.activity.team.Team_SeeOneLocation;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员位置共享
 */
public class Person_addShareLocation extends ZalmeVikActivity implements View.OnClickListener {
	
	private NativeWebView  webView;//有css代码表现webview
	/**
	 * Full server reply as a string; null until a successful fetch.
	 */
	private String data;//json对象 共享位置列表
	private boolean isReady = false;//html 页面是否就绪
	private ImageView addpeople;//添加成员
	private TextView editButton;
	private String Tag ="Person_addShareLocation  ";
	private FrameLayout web_LL;//承载webview的容器
	private boolean isAddPeople = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		// The request starts before the WebView exists, so binddata also checks webView for null.
		initData();
		initView();
	}

	private void initData(){
		// Called only from onCreate, so the list is not refetched on resume.
		HttpRestClient.get("app/sharePosition", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag," response "+response.toString());
				if(Utiles.ResponseIsSuccessd(response)){
					setData(response.toString());
					binddata();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if(errorResponse!=null){
					Log.i(Tag," errorResponse"+errorResponse.toString());
				}
			}
		});
	}
	
	private void initView(){
		TextView  title = (TextView)findViewById(R.id.person_title);
		title.setText("位置共享");// 标题
		 editButton =  (TextView)findViewById(R.id.person_text_complete);
		 editButton.setText("完成");
		 ImageView back = (ImageView)findViewById(R.id.person_img_cancle);
		 addpeople = (ImageView)findViewById(R.id.person_img_setting);
		 // The layout's settings image slot is reused as the add-member button.
		 addpeople.setImageResource(R.drawable.add_loaction_ico);
		 addpeople.setVisibility(View.VISIBLE);
		addpeople.setOnClickListener(this);
		 editButton.setOnClickListener(this);
		 back.setVisibility(View.VISIBLE);
		 back.setOnClickListener(this);
		 initWebView();
	}
	
	/**
	 * 初始化webview
	 */
	private void initWebView(){
		web_LL = (FrameLayout)findViewById(R.id.web_container_person);								
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/user_addShareLocal.html");
		// The page calls the @JavascriptInterface methods below under the name "android".
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	
	/**
	 * 接收web页面准备完毕提示
	 * @param parm 变量，可以为空
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm){
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		this.isReady = true;
		binddata();
	}
	
	/**
	 * web端 成员点击事件 
	 * @param parm  json，id 为点击的成员对应后台返回过来的成员id
	 */
	@JavascriptInterface
	public void clickMember(String parm){
		Log.i(Tag,"clickMember  "+parm);
		String id = Js_Native.getJSONString(parm, "id");	
		// A null id is ignored; the member id and the "type" value "two" are passed to the
		// single-location screen.
		if(id!=null){//有效(有点有信息)
			Intent intent = new Intent();
	    	Bundle bundle = new Bundle();
	    	bundle.putString("oneMemberId", id);
	    	bundle.putString("type", "two");
	    		intent.putExtras(bundle);
			intent.setClass(this, Team_SeeOneLocation.class);	
			startActivity(intent);
		}
	}
	
	/**
	 * web端 获取区号列表
	 * @param parm  未使用
	 */
	@JavascriptInterface
	public void getCountry(String parm){
		// Request code 111 has to match the check in onActivityResult.
		Intent intnt = new Intent(this,CountySelect.class);//启动国家列表
		startActivityForResult(intnt, 111);
	}

	private void binddata(){
		if(isReady && getData()!=null && webView!=null){
			webView.callJs("BindData", getData());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 111 returning CountySelect.RESULT_COUNTRY is handled. The bundle's code,
		// chName and enName become {"zoneCode","name_ch","name_en"} for the page's setAreaNum.
		if(requestCode==111 && resultCode == CountySelect.RESULT_COUNTRY){
			if(data!=null){
				Bundle bundle = data.getExtras();
				if(bundle!=null){//位置共享 
					JSONObject object = new JSONObject();
					try {
						object.put("zoneCode", bundle.getString("code"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						object.put("name_ch", bundle.getString("chName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						object.put("name_en", bundle.getString("enName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Callweb("setAreaNum",object.toString());
				}else{
					Log.i(Tag," 返回别的为空 ");
				}
			}else{
				Log.i(Tag," 返回别的为空 ");
			}
		}
	}
	
	/**
	 * Skips the call when the WebView reference is null.
	 */
	private void Callweb(String function, String argument){
		if(webView!=null)
			webView.callJs(function, argument);
	}
	
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.person_img_cancle://	返回
			finish();
			break;
		case R.id.person_text_complete://完成
			// Leaves add mode: shows the add button again and tells the page, through addSuccess,
			// to reset its member states.
			editButton.setVisibility(View.GONE);
			addpeople.setVisibility(View.VISIBLE);
			webView.callJs("addSuccess", "");//重置所有成员状态（js）
			break;
		case R.id.person_img_setting://添加  弹出添加弹出框
			// Enters add mode: the page shows its add form and the complete button takes the add
			// button's place.
			webView.callJs("addShareLocal", "");
			addpeople.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * 添加团队成员成功后回调（把成员添加进列表）
	 */
	@JavascriptInterface
	public void addShareMemberSuccess(String parm){
		// Reads the user's own areaMobile and mobile from the user info. When both equal the
		// submitted area and phone, a toast is shown and no request is sent.
		String ph = Js_Native.getJSONString(parm, "phone");
		String area = Js_Native.getJSONString(parm, "areaNum");
		JSONObject object = MainApplication.getInstance().getUserInfo();
		String mArea = null;
		String mMobile = null;
		try {
			mArea = object.getString("areaMobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			mMobile = object.getString("mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mArea.equals(area) && mMobile.equals(ph)){
			Utiles.ShowToast(this, "无法与自己共享位置");
		}else{
			AddMember(ph,area);
		}
	}
	
	public void toggleAddMode(){
		if(isAddPeople){
			webView.callJs("addSuccess", "");
			editButton.setVisibility(View.GONE);
			addpeople.setVisibility(View.VISIBLE);
			isAddPeople = false;
		}else{
			addpeople.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			webView.callJs("addShareLocal", "");
			isAddPeople = true;
		}
	}
	
	/**
	 * 添加成员 
	 * @param phnum   电话号码
	 * @param areanum  电话区号
	 */
	private void AddMember(String phnum,String areanum ){
		// Sends phone and area as query parameters with a null body. Only a reply that
		// ResponseIsSuccessd accepts reaches the page; other successful replies are dropped, and
		// transport failures show errorReason when an error body came back.
		HttpRestClient.post("app/sharePosition?mobile="+phnum+"&"+"area="+areanum, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag,"  "+ response.toString());
				if(Utiles.ResponseIsSuccessd(response)){//成功添加
					Callweb("addMember", response.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if(errorResponse!=null){
					Log.i(Tag,"errorResponse  "+ errorResponse.toString());
					try {
						Utiles.ShowToast(Person_addShareLocation.this, errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Pausing stops WebView timers for the whole process, so onResume must resume them.
		if(webView!=null){
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(webView!=null){
			webView.resumeTimers();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(webView!=null){
			webView = null;
		}
		super.onDestroy();
	}
}
