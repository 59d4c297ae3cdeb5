/*
 * Shows an emergency phone help page and feeds it consulate and emergency numbers for a chosen
 * country. selectPosition opens CountySelect, and the returned names and alarm/sos numbers are
 * copied into a CountryBean. loadCountryNum then asks app/consulate for that country, merges the
 * bean's fields into the response and stores it. binddata sends the stored JSON to the page's
 * BindCountry once onWebViewReady has set isReady. The three call methods dial the "mobile" value
 * from the page's JSON directly.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.domain.Bean.CountryBean;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：电话求助
 */

public class Person_help_Call extends ZalmeVikActivity implements View.OnClickListener{
     
	/**
	 * Set by onWebViewReady; binddata sends nothing until it is true.
	 */
	private boolean isReady =false;
	/**
	 * Merged consulate and country JSON; cleared at the start of each loadCountryNum so an earlier
	 * country's data is not bound.
	 */
	private String data;
	private String Tag="Person_help_Call  ";
	
	private FrameLayout web_LL;
	private NativeWebView webView;
	private String countryName="新加坡";
	/**
	 * The country last returned by CountySelect, rebuilt on every accepted result.
	 */
	private CountryBean  contry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		initView();
	}
	

	

	private void initView() {
		TextView title=(TextView)findViewById(R.id.person_title);
		ImageView back=(ImageView)findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		title.setVisibility(View.GONE);
		initWebView();

	}

	private void initWebView() {
		web_LL=(FrameLayout)findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/user_phoneHelp.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	

	@JavascriptInterface
	public void  onWebViewReady(String parm){
		Log.i(Tag, "浏览器准备完毕");
		isReady=true;
		// Covers a country chosen before the page finished loading; if nothing was chosen yet,
		// data is null and nothing is sent.
		binddata();
	}
	
	@JavascriptInterface
	public void callPolice(String parm){
		Log.i(Tag,"callPolice  "+parm);
		String num=Js_Native.getJSONString(parm, "mobile");
		// A missing or empty "mobile" places no call.
		if (num!=null&&!num.equals("")) {
			Intent intent =new Intent();
			intent.setAction(Intent.ACTION_CALL);
			// For example a "mobile" of "999" becomes tel:999. ACTION_CALL dials at once instead
			// of opening the dialer, which needs the CALL_PHONE permission.
			intent.setData(Uri.parse("tel:"+num));
			startActivity(intent);
		}
		
	}
	
	@JavascriptInterface
	public void callEmergency(String parm){
		Log.i(Tag,"callEmergency  "+parm);
		String num=Js_Native.getJSONString(parm, "mobile");
		if (num!=null&&!num.equals("")) {
			Intent intent =new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+num));
			startActivity(intent);
		}
		
	}
	
	@JavascriptInterface
	public void callConsulate(String parm){
		Log.i(Tag,"callEmergency  "+parm);
        String num=Js_Native.getJSONString(parm, "mobile");
		// "——" marks a consulate without a phone number
		if (num!=null&&!num.equals("——")) {
			Intent intent =new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+num));
			startActivity(intent);
		}
	}
	
	@JavascriptInterface
	public void selectPosition(String parm){
		Log.i(Tag,"callEmergency  "+parm);
		Intent intent=new Intent();
		intent.setClass(this, CountySelect.class);
		Bundle bundle =new Bundle();
		// CountySelect receives isAreaCode false, and its result comes back under request code
		// 789.
		bundle.putBoolean("isAreaCode", false);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivityForResult(intent, 789);
	}

	private void  binddata(){
		if (isReady) {
			if (getData()!=null) {
				Log.i(Tag, "BindCountry  "+getData());
				webView.callJs("BindCountry", getData());
			}	
		}
	}
	

	public String getData() {
		return data;
	}



	public void setData(String data) {
		this.data = data;
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_img_cancle:
			finish();
			break;
		
		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 789 that ends with RESULT_COUNTRY is handled; other results are ignored.
		if (requestCode==789) {
			if (CountySelect.RESULT_COUNTRY == resultCode) {
				Bundle bundle=data.getExtras();
				if (bundle!=null) {
					contry =new CountryBean();
					// Copies the extras under the keys chName, enName, alarm and sos.
					contry.name_ch=bundle.getString("chName");
					contry.name_en=bundle.getString("enName");
					contry.alarm=bundle.getString("alarm");
					contry.sos=bundle.getString("sos");
					if (contry!=null) {
						loadCountryNum(contry);
					}
				}	
			}
		}
	}
	
	private void loadCountryNum(final CountryBean contry){
		setData(null);
		// The Chinese country name goes into the query string as it is and is the only lookup key.
		HttpRestClient.get("app/consulate?name="+contry.name_ch, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag,"response  "+response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					try {
						// Each field is added in its own try. The page then receives the consulate
						// data and the country's names, alarm and sos numbers in one BindCountry
						// call.
						response.put("name_ch", contry.name_ch);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						response.put("name_en", contry.name_en);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						response.put("sos", contry.sos);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						response.put("alarm", contry.alarm);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setData(response.toString());
					// If the page is not ready yet this does nothing, and onWebViewReady binds the
					// stored data later.
					binddata();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if (errorResponse!=null) {
					// On failure data stays null from the reset above, so nothing new is bound and
					// the page keeps what it showed.
					Log.i(Tag, "获取领事馆信息错误"+errorResponse.toString());
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		if (webView != null) {
			// pauseTimers pauses timers for all WebViews in the process; onResume restarts them.
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			// Nulled after destroy so the lifecycle checks above skip the destroyed view.
			webView = null;
		}
		super.onDestroy();
	}
	

}
