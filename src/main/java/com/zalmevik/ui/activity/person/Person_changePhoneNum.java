/*
 * Hosts a local HTML page for binding or changing the account phone number and answers its
 * JavaScript calls. getCountry opens CountySelect for a result, and the chosen zone code and names
 * are packed into JSON and pushed back to the page through setCountry. getVerificationCode and
 * registerPhone forward the page's JSON first to an SMS endpoint and then to a bind or change
 * endpoint. The isChange extra picks both endpoints, the title and the success message.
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
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：绑定手机号与更换手机号
 */

public class Person_changePhoneNum extends ZalmeVikActivity implements View.OnClickListener{

	/**
	 * Stays false when the intent has no extras, so the screen defaults to binding.
	 */
	private boolean isChange=false;
	private String Tag="Person_changePhoneNum  ";
	
	private FrameLayout web_LL;
	private NativeWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle=getIntent().getExtras();
		if (bundle!=null) {
			isChange=bundle.getBoolean("isChange", false);
		}
		initWeb();
	}
	

	
	private void initWeb() {
		TextView title=(TextView)findViewById(R.id.person_title);
		if (isChange) {
			title.setText("更改手机号");
		}else{
			title.setText("绑定手机号");
		}
		ImageView back=(ImageView)findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		web_LL=(FrameLayout)findViewById(R.id.web_container_person);
		initWebView();

	}

	private void initWebView() {
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/user_bindOrChangePhone.html");
		// The page reaches getCountry, getVerificationCode and registerPhone as
		// android.<name>(...).
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);

	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@JavascriptInterface
	public void getCountry(String parm){
		Intent intent =new Intent();
		intent.setClass(this, CountySelect.class);
		// Request code 5 is what onActivityResult matches; parm is not used.
		startActivityForResult(intent, 5);
	}

	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with any other request code or result code are ignored.
		if (requestCode==5&&resultCode == CountySelect.RESULT_COUNTRY) {
			if (data==null)
			{
				Log.i(Tag, " 返回别的为空 ");return;
			}
			Bundle bundle =data.getExtras();
			if (bundle==null) {
				Log.i(Tag, " 返回别的为空 ");return;
			}		
			// Each put has its own try, so one failing key does not drop the others; a null extra
			// passed to put removes that key, leaving it out of the JSON.
			JSONObject json =new JSONObject();
			try {
				json.put("zoneCode", bundle.getString("code"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("name_ch", bundle.getString("chName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("name_en", bundle.getString("enName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// For example code "65" with its two names becomes
			// {"zoneCode":"65","name_ch":...,"name_en":...} and is passed to the page.
			setCode(json.toString());
		}
	}
	
	public void setCode(String countryJson){
		// If the WebView is gone the country is dropped silently.
		if (webView!=null) {
			webView.callJs("setCountry", countryJson);
		}
	}
	
	@JavascriptInterface
	public void getVerificationCode(String parm){
		// The SMS endpoint is chosen the same way as the registration endpoint, so the code is
		// requested for the same action.
		String url="app/sendSMS/bind";
		if (isChange) {
			url="app/sendSMS/change";
		}
		HttpRestClient httpRestClient=new HttpRestClient(this);
		httpRestClient.postJSON(url, parm,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, "response  "+response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					// Success only shows a toast; the screen stays open so the code can be
					// entered.
					Utiles.ShowToast(Person_changePhoneNum.this, "申请验证码成功！");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if (errorResponse!=null) {
					Log.i(Tag, "errorResponse "+errorResponse.toString());
					try {
						// The failure toast prefixes the server's errorReason; a missing key is
						// only logged.
						Utiles.ShowToast(Person_changePhoneNum.this, "发送失败  "+errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void registerPhone(String parm){
		Log.i(Tag, " registerPhone "+parm);
		// parm, which includes the entered code, is forwarded unchanged to the bind or change
		// endpoint.
		String url="app/account/bind/mobile";
		if (isChange) {
			url="app/account/change/mobile";
		}
		HttpRestClient httpRestClient=new HttpRestClient(this);
		httpRestClient.postJSON(url, parm, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
				if (Utiles.ResponseIsSuccessd(response)) {
					// After a change the toast tells the user to log in with the new number next
					// time.
					if (isChange) {
						Utiles.ShowToast(Person_changePhoneNum.this, "更改成功，下次请用新账号登录");
					}else{
						Utiles.ShowToast(Person_changePhoneNum.this, "操作成功");
					}
					
					// The screen closes only after an accepted response; failures keep it open for
					// another try.
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if (errorResponse!=null) {
					try {
						Utiles.ShowToast(Person_changePhoneNum.this, errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
	}

}
