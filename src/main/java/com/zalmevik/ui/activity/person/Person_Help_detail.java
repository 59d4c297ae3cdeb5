/*
 * Shows a local help page whose title comes from the "type" extra, looked up in a fixed map of
 * five keys. Once the page calls onWebViewReady, the same type is sent to it as {"type": ...}
 * through BindData. The WebView's timers follow the activity's pause and resume, and the view is
 * destroyed with the activity.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.util.HashMap;

/**
 * 帮助界面
 *
 */
public class Person_Help_detail extends ZalmeVikActivity implements View.OnClickListener
{
	private NativeWebView webView;
	private FrameLayout web_LL;
	private boolean isReady = false;
	private String Tag = "Person_Help_detail ";
	private String type = null;
	/**
	 * Maps help type keys to screen titles. A type not in the map gives null, which leaves the
	 * title text empty.
	 */
	private HashMap<String, String> titles  = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Fills the map before super.onCreate. It only touches this field, so the order does not
		// matter.
		sethashMap();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null)
		{
			setType(bundle.getString("type"));
		}
		Log.i(Tag, "onCreate  "+getType());
		
		initView();
	}
	
	private void sethashMap()
	{
		titles.put("record", "编写游记");
		titles.put("article", "社区");
		titles.put("GPS", "导航");
		titles.put("team", "团队");
		titles.put("user", "个人主页");
		
	}
	private void initView()
	{
		
		TextView title = (TextView) findViewById(R.id.person_title);
		Log.i(Tag,"type "+type);
		if(type!=null)
		{
		title.setText(titles.get(type));
		}
		ImageView back = (ImageView)findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		initWebView();
		
	}
	
	private void initWebView()
	{
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath + "/html/user_travelCreateHelp.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	
	@JavascriptInterface
	public void onWebViewReady(String parm)
	{
		isReady = true;
		binddata();
	}
	
	/**
	 * 绑定数据
	 */
	private void binddata()
	{
		// Without a "type" extra, nothing is ever sent to the page.
		if(isReady == true && getType()!=null)
		{
			webView.callJs("BindData", Js_Native.StringTOJsonObject("type", getType()));
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.person_img_cancle:
			finish();
			break;

		default:
			break;
		}
	}
	
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
    
	@Override
	protected void onPause()
	{
		// pauseTimers pauses JavaScript timers for every WebView in the process, so resume must
		// mirror it.
		if(webView!=null)
		webView.pauseTimers();
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		if(webView!=null)
		webView.resumeTimers();
		
		super.onResume();
	}
	@Override
	protected void onDestroy()
	{
		if(webView!=null)
		{
			// Cleared after destroy so the null checks in the pause and resume methods skip it.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
