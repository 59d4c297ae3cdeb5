/*
 * Hosts a local HTML profile page in a NativeWebView and connects it to the server and to native
 * pickers. onCreate starts the "app/person/detail" request and builds the page. BindData is pushed
 * only after two things have happened: the JSON has been stored, and the page has called
 * onWebViewReady. Either may happen first. The complete button asks the page to run changeInfo;
 * getChangeInfo takes the edited JSON from the page, and completeEdite PUTs it, then uploads a
 * newly cropped picture if there is one before closing. The isFist and isCPIc flags decide whether
 * onResume fetches the profile again. The email and phone actions pick a dialog or screen based on
 * whether the other contact field is empty.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NaliLoadding;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.zalmevik.ui.ext.widgets.crop.CropImg;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Person_EditUserInfo extends ZalmeVikActivity implements View.OnClickListener
{
	private String Tag = "Person_EditUserInfo  ";
	private NativeWebView webview;
	private FrameLayout web_ll;
	/**
	 * Static crop output target. beginCrop sets it, and handleCrop reads it back to find the
	 * written file.
	 */
	public static Uri destination = null;
	private NaliLoadding loadding;
	/**
	 * The full detail response, "data" wrapper included, as a string. bindData sends it to the
	 * page, and the bind methods parse "data" out of it again.
	 */
	private String userInfo = null;
	/**
	 * Set on the UI thread once the page reports ready. It is the second half of bindData's guard.
	 */
	private boolean isReady = false;
	private int PersonId = -1;//个人的ID 
	/**
	 * Set when an image pick returns OK. Together with picImg it makes completeEdite upload the
	 * picture after the profile PUT.
	 */
	private Boolean checkPic =false;
	/**
	 * Path of the cropped image file. It is set only when the crop returns OK.
	 */
	private String picImg = null;
	private boolean isOtherAcctount = false;
	/**
	 * Cleared by the first onResume (onCreate already loads the profile) or when a country comes
	 * back from CountySelect. While it is true, onResume does not reload the profile.
	 */
	private boolean isFist = true;//是否是第一次加载
	/**
	 * The profile's account.type. It is forwarded to the bind-with-existing-account screens.
	 */
	private String otherType = null;
	/**
	 * Set before leaving for the image picker or country picker, so the onResume on return skips
	 * reloading and clears it. A reload would call BindData again and overwrite edits not yet
	 * saved in the page.
	 */
	private boolean isCPIc = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		MainApplication.getInstance().getUserInfo();
		Log.i(Tag, "修改用户数据");
		// The request is asynchronous, so starting it before the webview exists works: bindData in
		// its callback does nothing until the page has reported ready.
		loaddata();
		initview();
		
	}
	
	private void loaddata()
	{
		Log.i(Tag, "加载数据");
		// Gives the static HttpRestClient the current persistence key before the GET is issued.
		HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
		HttpRestClient.get("app/person/detail",
				null, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if(errorResponse!=null)
						Log.i(Tag, ""+errorResponse.toString());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						
						Log.i(Tag, " "+response.toString());
						if(Utiles.ResponseIsSuccessd(response))
						{
							// Stored before parsing so that bindData below has something to send
							// even if reading "data" fails.
							setUserInfo(response.toString());
							JSONObject data = null;
							try
							{
								data = response.getJSONObject("data");
								getOtherType(data);
								
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							// Runs even when "data" or its account could not be parsed, because
							// the raw response is already stored.
							bindData();
						}
						
						
					}
				});
	}
	
	/**
	 * Reads data.account.type. If account or type is missing, otherType keeps its current value:
	 * null on first load, or the value from an earlier reload.
	 */
	private void getOtherType(JSONObject response)
	{
		JSONObject account = null;
		try
		{
			account = response.getJSONObject("account");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		if(account!=null)
		{
		try
		{
			otherType = account.getString("type");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		}
	}
	
	private void completeEdite(String data)
	{
		// The loading dialog stays up until one of the branches below dismisses it.
		showLoad();
		HttpRestClient http = new HttpRestClient(this);
		http.putJSON("app/person", data, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				dimissLoad();
				if(errorResponse!=null)
				{
					Log.i(Tag, " errorResponse "+errorResponse.toString());
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(Tag, " response " + response.toString());
				
				
				if(Utiles.ResponseIsSuccessd(response))
				{
					// Refreshes the login state first, on every successful save, whether or not a
					// picture upload follows.
					loging();
					JSONObject data = null;
					try
					{
						data = response.getJSONObject("data");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// With a new cropped picture, the loading dialog stays up until imageUpload
					// finishes. If id is missing, nothing dismisses it.
					if(checkPic && picImg != null)
					{
					// -1 stands for an unreadable id. Only a real id leads to the upload.
					int id = -1;
					try
					{
						id = data.getInt("id");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					if(id!=-1 && picImg != null)
					{
						Log.i(Tag,"上传用户头像--"+id);
						imageUpload("app/personPic/upload");
					}
					}
					else
					{
						dimissLoad();
						Utiles.ShowToast(Person_EditUserInfo.this, "修改成功");
						// No picture path: tell the page and refresh login, then finish the
						// activity.
						webview.setUserInfo();
						Utiles.login(MainApplication.getInstance().getPersistenceKey(),Person_EditUserInfo.this);
						Close();
					}
				}
				else
				{
					dimissLoad();
					// optString yields an empty toast when the server sends no errorReason.
					Utiles.ShowToast(Person_EditUserInfo.this, response.optString("errorReason"));
				}
			}
		});
	}
	@JavascriptInterface
	public void getCountry(String parm)
	{
		// Set before leaving so the onResume on return skips reloading. The chosen country comes
		// back under request code 5 in onActivityResult.
		isCPIc = true;
		Log.i(Tag, "getCountry   ");
		Intent intent = new Intent();
		intent.setClass(this, CountySelect.class);
		startActivityForResult(intent, 5);
	}
	
	
	public void setCode(String info)
	{
		// Passes the country JSON built in onActivityResult to the page's setCountry.
		if(webview!=null)
		webview.callJs("setCountry", info);
		isFist = false;
	}
	
	
	public void Close()
	{
		Person_EditUserInfo.this.finish();
	}
	
	/**
	 * 刷新登陆状态
	 */
	public synchronized void loging()
	{
		Utiles.login(MainApplication.getInstance().getPersistenceKey(),Person_EditUserInfo.this);
	}
	
	/**
	 * Shows the close and complete buttons, hides the settings icon and sets the title, then
	 * builds the webview into the layout's container.
	 */
	private void initview()
	{
		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView settingImg = (ImageView) findViewById(R.id.person_img_setting);
		
		ImageView close = (ImageView)findViewById(R.id.person_img_cancle);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(this);
		settingImg.setVisibility(View.GONE);
		TextView complete = (TextView)findViewById(R.id.person_text_complete);
		complete.setVisibility(View.VISIBLE);
		complete.setOnClickListener(this);
		title.setText("个人资料");
		initWebView();
	}
	
	private void initWebView()
	{
		web_ll = (FrameLayout) findViewById(R.id.web_container_person);
		webview = new NativeWebView(this);
		web_ll.addView(webview);
		// The bridge is registered before load, so the page can reach onWebViewReady and the other
		// annotated methods under the name "android".
		webview.addJavascriptInterface(this, "android");
		webview.load("file://"+UpdateServices.localStoragePath+"/html/user_info.html");
	}
	/**
	 * 页面初始化完成后回回调这里
	 * @param parm
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm)
	{
		// Bridge methods are called on a WebView background thread, so the state change and the
		// callJs are moved onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isReady = true;
				bindData();
			}
		});
	}
	/**
	 * 修改用户头像
	 * @param parm
	 */
	@JavascriptInterface
	public void editHeadPortrait(String parm)
	{
		Log.i(Tag, "editHeadPortrait "+parm);
		isCPIc = true;
		// The picked image returns under CropImg.REQUEST_PICK and then goes through beginCrop.
		CropImg.pickImage(this);
	}
	/**
	 * 保存用户数据
	 * @param parm
	 */
	@JavascriptInterface
	public void getChangeInfo(final String parm)
	{
		Log.i(Tag, "getChangeInfo "+parm);
		// isFastClick drops rapid repeats. The save is posted to the UI thread because
		// completeEdite shows a dialog.
		if (!Utiles.isFastClick())
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					completeEdite(parm);
				}
			});
		}
	}
	
	private void bindData()
	{
		// Called both from the detail callback and from onWebViewReady. For example, if the
		// response arrives first, isReady is still false and nothing is sent; the later
		// onWebViewReady call then pushes the data.
		if(isReady && getUserInfo()!=null)
		webview.callJs("BindData", getUserInfo());
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.person_img_cancle:
				Log.i(Tag, "点了退出");
				finish();
				break;
				/**
				 * 完成编辑
				 */
			case R.id.person_text_complete:
				
				// Saving starts in the page; this only triggers its changeInfo with an empty
				// argument.
				webview.callJs("changeInfo", "");
				
				break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(Tag, "requestCode  "+requestCode+" resultCode "+resultCode+"  data "+data);
		switch (requestCode)
		{
			case CropImg.REQUEST_PICK:
				// A cancelled pick leaves checkPic and picImg as they were.
				if (resultCode == RESULT_OK)
				{
					checkPic = true;
					beginCrop(data.getData());
				}
				break;
			// Crop result. Request code 6709 matches the one used in beginCrop. The crop is
			// another picker return, so the next onResume skips reloading too.
			case 6709:
				// The existing comment says why this is set; handleCrop then does the work.
				isCPIc = true;
				handleCrop(resultCode, data);
				break;
				case 5:
					// Only the RESULT_COUNTRY result is handled. A missing intent or missing
					// extras ends the method with nothing sent to the page.
					if(resultCode == CountySelect.RESULT_COUNTRY)
					{
						if(data == null)
						{
							Log.i(Tag," 返回别的为空 ");
							return;
						}
						Bundle bundle = data.getExtras();
						
						if(bundle ==null)
						{
							Log.i(Tag," 返回别的为空 ");
							return;
						}
						// Builds {"zoneCode", "name_ch", "name_en"} from the extras "code",
						// "chName" and "enName". Each put has its own try so that one failure does
						// not drop the others.
						JSONObject object = new JSONObject();
						try
						{
							object.put("zoneCode", bundle.getString("code"));
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
						try
						{
							object.put("name_ch", bundle.getString("chName"));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						try
						{
							object.put("name_en", bundle.getString("enName"));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						setCode(object.toString());
					}
					break;
			default:
				break;
		}
		
		
	}
	/**
	 * 裁剪 头像
	 * @param source
	 */
	private void beginCrop(Uri source) 
	{
		// Makes sure the dropImg folder exists, then names the output "<current millis>.jpg" so
		// that each crop gets a new file.
		String sdPath = UpdateServices.localStoragePath + "/dropImg";
		File file = new File(sdPath);
		if (!file.exists())
		{
			HttpRestClient.makeDir(file);
		}
		sdPath = sdPath + "/" + System.currentTimeMillis() + ".jpg";
		Log.i("sdPath", "sdPath=" + sdPath);
		destination = Uri.fromFile(new File(sdPath));
		// Requests a square (1:1) circle crop from the system crop action, written to destination,
		// under request code 6709.
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        startActivityForResult(intent, 6709);
	}
	private void handleCrop(final int resultCode, Intent result)
	{
		// A failed or cancelled crop leaves picImg unchanged.
		if (resultCode == RESULT_OK)
		{
			File file = new File(destination.getPath());
			try
			{
				Log.i("crop", "" + file.getCanonicalPath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				// Shows the new picture in the page at once as {"coverUrl": absolute path}. Upload
				// waits until the profile is saved.
				webview.callJs("setHeadPortrait",
						Js_Native.StringTOJsonObject("coverUrl",
								file.getAbsolutePath()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			 picImg = file.getPath();
		}
	}
	
	private void imageUpload(String url)
	{
		String key = MainApplication.getInstance().getPersistenceKey();
		// The key is applied only when present; otherwise any key set earlier stays in effect.
		if(key!=null)
		HttpRestClient.setPersistenceKey(key);
		HttpRestClient http = new HttpRestClient(this);
		http.fileUpload(url, picImg,new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Every outcome dismisses the dialog. Only a successful response closes the
				// activity; a non-success body just logs.
				dimissLoad();
				Log.i(Tag, "  "+response.toString());
				if(Utiles.ResponseIsSuccessd(response))
				{
					Log.i(" ----  ", response.toString());
					Utiles.ShowToast(Person_EditUserInfo.this, "修改成功");
					Close();
				}
				else
				{
					Log.i(" ===  ", response.toString());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				dimissLoad();
				if(errorResponse!=null)
				{
					try
					{
						Utiles.ShowToast(Person_EditUserInfo.this, errorResponse.getString("errorReason"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					Log.i(Tag,"errorResponse  "+errorResponse.toString());
				}
			}
		});
	}
	/**
	 * 绑定邮箱
	 * @param parm
	 */
	@JavascriptInterface
	public void bindOrChangeEmail(String parm)
	{
		// isBind "true" means the email is not yet bound. Any other value offers only the change
		// flow.
		if(!Utiles.isFastClick())
		{
			Log.i(Tag, "bindOrChangeEmail  "+parm);
			String type = Js_Native.getJSONString(parm,"isBind");
			JSONObject object = null;
			try
			{
				// Re-parses the stored response. If no profile has loaded yet or it cannot be
				// parsed, the exception is caught and the method returns.
				object = new JSONObject(getUserInfo()).getJSONObject("data");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(object == null)
			{
				return;
			}
			String phone = null;
			
			try
			{
				phone = object.getString("mobile");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			Log.i(Tag, " phone "+phone);
			if(type.equals("true"))
			{
				// No mobile on the account (null, empty, or the text "null"): offer binding to an
				// existing account, with otherType passed on, or registering a new email user.
				// Otherwise it opens the email binding screen directly.
				if(phone== null || phone.equals("") || phone.equals("null"))
				{
					new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true)
					.addSheetItem("使用已有帐号绑定", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

						@Override
						public void onClick(int which) {
							Intent intent = new Intent();
							intent.setClass(Person_EditUserInfo.this, Person_Other_Bind_Email.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("isChange", false);
							bundle.putString("otherType", otherType);
							intent.putExtras(bundle);
							startActivity(intent);						
						}
					}).addSheetItem("注册邮箱用户", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						
						@Override
						public void onClick(int which) {
							Intent intent = new Intent();
							intent.setClass(Person_EditUserInfo.this, Person_Other_RE_Email.class);
							startActivity(intent);						
						}
					}).show();
				}
				else
				{
					Log.i(Tag, "直接绑定");
					Intent intent = new Intent();
					intent.setClass(this, Person_changeEmail.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isChange", false);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			else
			{
				// The email is already bound: one sheet item opens the change screen with isChange
				// and isM both true.
				new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true)
				.addSheetItem("更改", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					
					@Override
					public void onClick(int which) {
						Intent intent = new Intent();
						intent.setClass(Person_EditUserInfo.this, Person_changeEmail.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("isChange", true);
						bundle.putBoolean("isM", true);
						intent.putExtras(bundle);
						startActivity(intent);						
					}
				}).show();
			}
		}
	}
	/**
	 * 绑定手机号
	 * @param parm
	 */
	@JavascriptInterface
	public void bindOrChangePhone(String parm)
	{
		// Mirrors bindOrChangeEmail with the roles swapped: here the email field decides between
		// the two binding paths.
		if(!Utiles.isFastClick())
		{
			Log.i(Tag, "bindOrChangePhone  "+parm);
			String type = Js_Native.getJSONString(parm,"isBind");
			JSONObject object = null;
			try
			{
				object = new JSONObject(getUserInfo()).getJSONObject("data");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(object == null)
			{
				return;
			}
			String email = null;
			try
			{
				email = object.getString("email");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			Log.i(Tag, " email "+email);
			if(type.equals("true"))
			{
				Log.i(Tag,"---  "+email);
				// Same emptiness test as for mobile: null, empty, or the literal text "null".
				if(email== null || email.equals("" ) ||email.equals("null"))
				{
					Log.i(Tag,"   bindOrChangePhone  没有任何绑定 ");
					new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true)
					.addSheetItem("使用已有帐号绑定", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

						@Override
						public void onClick(int which) {
							Intent intent = new Intent();
							intent.setClass(Person_EditUserInfo.this, Person_Other_Bind_PhoneNum.class);
							Bundle bundle = new Bundle();
							bundle.putString("otherType", otherType);
							intent.putExtras(bundle);
							startActivity(intent);						
						}
					}).addSheetItem("注册手机用户", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						
						@Override
						public void onClick(int which) {
							Intent intent = new Intent();
							intent.setClass(Person_EditUserInfo.this, Person_Other_RE_PhoneNum.class);
							startActivity(intent);						
						}
					}).show();
				}
				else
				{
					Log.i(Tag,"   bindOrChangePhone  有email ");
					Intent intent = new Intent();
					intent.setClass(this, Person_changePhoneNum.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isChange", false);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			else
			{
				new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true)
				.addSheetItem("更改", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					
					@Override
					public void onClick(int which) {
						Intent intent = new Intent();
						intent.setClass(Person_EditUserInfo.this, Person_changePhoneNum.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("isChange", true);
						bundle.putBoolean("isM", true);
						intent.putExtras(bundle);
						startActivity(intent);						
					}
				}).show();
			}
		}
	}
	public String getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(String userInfo)
	{
		this.userInfo = userInfo;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Examples: the first resume after onCreate has isFist true, so no reload. Returning from
		// a picker has isCPIc true, so no reload. Returning from a bind screen has both false, so
		// the profile is fetched again to show the new binding. Both flags are cleared every time.
		if(!isFist && !isCPIc)
		{
			loaddata();
		}
		isFist = false;
		isCPIc = false;
	}
    
	public void showLoad()
	{
		// Creates one dialog on first use and reuses it after that.
		if(loadding==null)
		{
			loadding = new NaliLoadding(this);
			loadding.show();
		}
		else
		{
			loadding.show();
		}
	}
	
	public void dimissLoad()
	{
		// Does nothing if showLoad was never called.
		if(loadding!=null)
		{
			loadding.dismissWithSuccess();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
