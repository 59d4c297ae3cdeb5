/*
 * Shows a local share page in a web view and posts the share through the Umeng social controller.
 * onCreate copies the intent extras into one JSON object and sets the share text and the optional
 * image. The page calls onWebViewReady to receive that JSON through BindData, then calls share
 * with a platform name. A share reported with code 200 closes the screen; any other code only
 * shows a toast.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享游记到微信、朋友圈、QQ、新浪微博。extras：id、title、owned（"1" 为自己的游记）、type、picPath
 */
public class CommunityShareActivity extends ZalmeVikActivity implements View.OnClickListener {
	private NativeWebView webView;
	/**
	 * The text and image set in onCreate are stored on this controller, and postShare then sends
	 * them.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private JSONObject data = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing extra is put as null, which JSONObject treats as removing the key, so
			// optString later returns an empty string for it.
			for (String key : new String[] { "id", "title", "owned", "type", "picPath" }) {
				try {
					data.put(key, bundle.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String title = data.optString("title");
		// Only owned "1" selects the "my journal" wording. Any other value, including a missing
		// one, selects the recommendation wording.
		mController.setShareContent("1".equals(data.optString("owned")) ? "我的游记《" + title + "》"
				: "推荐一篇游记《" + title + "》");
		// An image is attached only when picPath is non-empty.
		if (data.optString("picPath").length() > 0) {
			mController.setShareImage(new UMImage(this, data.optString("picPath")));
		}
		((TextView) findViewById(R.id.person_title)).setText("分享");
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/community_share.html");
		// Registered under "android", so the page calls onWebViewReady and share as window.android
		// methods.
		webView.addJavascriptInterface(this, "android");
		((FrameLayout) findViewById(R.id.web_container_person)).addView(webView);
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// The page's argument is ignored, and the same JSON is sent on every call.
		webView.callJs("BindData", data.toString());
	}

	/** {platform:"weixin"|"weixin_circle"|"qq"|"sina"} */
	@JavascriptInterface
	public void share(String parm) {
		String platform = Js_Native.getJSONString(parm, "platform");
		SHARE_MEDIA media = SHARE_MEDIA.WEIXIN;
		// Matches the enum's toString against the page's value. An unknown or missing platform
		// keeps the WEIXIN default.
		for (SHARE_MEDIA m : SHARE_MEDIA.values()) {
			if (m.toString().equals(platform)) {
				media = m;
			}
		}
		mController.postShare(this, media, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				// Only 200 counts as success and closes the screen; other codes leave it open for
				// another try.
				if (eCode == 200) {
					Utiles.ShowToast(CommunityShareActivity.this, "分享成功");
					finish();
				} else {
					Utiles.ShowToast(CommunityShareActivity.this, "分享失败");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
