/*
 * Lets the user bind an existing email account, or change the bound email, through the local page
 * user_otherBindEmail.html. The page submits its form to region over the "android" bridge. The
 * "bindEmail" extra chooses the endpoint and the title, and the "otherType" extra is added to the
 * payload when binding. A successful response shows a toast and closes the activity, while a
 * failure with a JSON body shows its errorReason.
 */
package com.zalmevik.ui.activity.person;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 绑定已有邮箱.
 *
 */ 
public class Person_Other_Bind_Email extends ZalmeVikActivity implements View.OnClickListener{
	private NativeWebView webView;//浏览器
	private FrameLayout web_LL;//容器
	/**
	 * Read from the "bindEmail" extra; stays false when no extras are passed.
	 */
	private boolean isChange = false;
	private String Tag = "Person_Other_RE_Email  ";
	/**
	 * Copied into the "type" field of the bind request; stays null without extras.
	 */
	private String otherType = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			isChange = bundle.getBoolean("bindEmail");
			otherType = bundle.getString("otherType");
		}
		initWeb();
	}
	
	private void initWeb(){
		TextView title = (TextView) this.findViewById(R.id.person_title);
		if(isChange){
			title.setText("更改邮箱帐号");	
		}else{
			title.setText("使用已有邮箱绑定");	
		}
		
		ImageView back =  (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		//容器
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		initWebView();
	}
	
	 //初始化浏览器
   private void initWebView() {
		// 网页浏览器容器
       webView = new NativeWebView(this);
       webView.load("file://" + UpdateServices.localStoragePath + "/html/user_otherBindEmail.html");
       webView.addJavascriptInterface(this, "android");
       web_LL.addView(webView);
   }
   
   
   @JavascriptInterface
   public void region(String parm) {
	   HttpRestClient httpRest;
	   String url = null;
	   // isChange comes from the "bindEmail" extra; true posts the page's payload unchanged to the
	   // change endpoint, false adds "type" and posts to the bind endpoint.
	   if(isChange){
		   url = "app/sendEmail/change";  
	   }else{
		   url = "app/account/binding/exist";
		   JSONObject json=null;
			try {
				json = new JSONObject(parm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		   try {
			   // Adds "type" to the page's fields, e.g. {"k":"v"} with otherType "x" becomes
			   // {"k":"v","type":"x"}.
			   json.put("type", otherType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		   parm = json.toString();
	   }
	   Log.i(Tag, "  "+parm);
	   httpRest = new HttpRestClient(Person_Other_Bind_Email.this);
	   // A new HttpRestClient is built with this activity as context for each submission.
	   httpRest.postJSON(url, parm, new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				Log.i(Tag, "  "+response.toString());
				// The toast and finish happen only when Utiles.ResponseIsSuccessd accepts the
				// body; otherwise the page stays open without a message.
				if (Utiles.ResponseIsSuccessd(response)) {
					   Utiles.ShowToast(Person_Other_Bind_Email.this, "绑定成功，下次即可用邮箱账户登录");
					   Person_Other_Bind_Email.this.finish();
				}
			}
			public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
				// A failure without a JSON body shows nothing to the user; a body without
				// errorReason only logs the exception.
				if (errorResponse != null) {
					Log.i(Tag, "  "+errorResponse.toString());
						try {
							Utiles.ShowToast(Person_Other_Bind_Email.this, errorResponse.getString("errorReason"));
		      			 } catch (JSONException e) {
		      				e.printStackTrace();
		      			}
				      }
			}
		   });
   }


	@Override
	public void onClick(View v) {
        // Only the back image registers this listener, so any click closes the screen.
        Person_Other_Bind_Email.this.finish();
	}
}
