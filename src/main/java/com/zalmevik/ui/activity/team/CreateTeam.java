/*
 * Drives the team create-or-edit web page. The page sends the form to createTeam, asks for a cover
 * through onSelectCover, and opens member adding through addMember. In edit mode the team detail
 * is fetched and pushed with BindData once the page is ready. Saving takes two steps: first the
 * form (POST for a new team, PUT for an existing one), then the upload of any picked cover, and
 * the success toast comes only after the last step. After a create, the screen switches to edit
 * mode with the new id, so a second save updates rather than creates again.
 */
package com.zalmevik.ui.activity.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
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
import com.zalmevik.ui.ext.widgets.crop.CropImg;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 创建团队（名称、出发日期、天数、封面），创建后可用手机号添加成员；
 * 带 teamId 和 editTeam="true" 时编辑该团队。
 */
public class CreateTeam extends ZalmeVikActivity implements View.OnClickListener {
	private static final int REQUEST_ADD_MEMBER = 101;
	private NativeWebView webView;
	private boolean isReady = false;
	private boolean isEdit = false;
	/**
	 * -1 until known. It is set from the extras in edit mode or from the create response.
	 */
	private int teamId = -1;
	private String data;
	/**
	 * Local path of a picked cover that has not been uploaded yet. It is cleared after a
	 * successful upload so later saves don't send it again.
	 */
	private String coverPath;
	/**
	 * Name of the page function that receives the picked cover. It is kept until the picker result
	 * returns.
	 */
	private String callBackName;
	private String Tag = "CreateTeam  ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Edit mode needs the string "true"; any other value or a missing extra means create.
			isEdit = "true".equals(bundle.getString("editTeam"));
			teamId = bundle.getInt("teamId", -1);
		}
		((TextView) findViewById(R.id.title)).setText(isEdit ? "编辑团队" : "创建团队");
		findViewById(R.id.cancel).setOnClickListener(this);
		TextView complete = (TextView) findViewById(R.id.complete);
		complete.setVisibility(View.VISIBLE);
		complete.setOnClickListener(this);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/team_create.html");
		webView.addJavascriptInterface(this, "android");
		((FrameLayout) findViewById(R.id.web_container)).addView(webView);
		if (isEdit) {
			HttpRestClient.get("app/team/detail?id=" + teamId, null, new Reply() {
				@Override
				void done(JSONObject response) {
					data = response.toString();
					binddata();
				}
			});
		}
	}

	private void binddata() {
		if (isReady && data != null) {
			webView.callJs("BindData", data);
		}
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		binddata();
	}

	/** 选择封面 {callback} → callback({coverUrl}) */
	@JavascriptInterface
	public void onSelectCover(String parm) {
		// Stored now because the picked image arrives later, in onActivityResult.
		callBackName = Js_Native.getJSONString(parm, "callback");
		CropImg.pickImage(this);
	}

	/** 保存 {name,startTime,days,...}：新建 POST app/team，编辑 PUT app/team?id= */
	@JavascriptInterface
	public void createTeam(String parm) {
		HttpRestClient client = new HttpRestClient(this);
		if (isEdit) {
			client.putJSON("app/team?id=" + teamId, parm, new Reply() {
				@Override
				void done(JSONObject response) {
					uploadCover("保存成功");
				}
			});
		} else {
			client.postJSON("app/team", parm, new Reply() {
				@Override
				void done(JSONObject response) {
					// The new id is read from data.id in the response. It is used by the cover
					// upload and by addMember, and is also stored in MainApplication.
					teamId = response.optJSONObject("data").optInt("id");
					// 创建者即领队
					MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_LEADER);
					MainApplication.getInstance().setTeamId(teamId);
					Utiles.login(MainApplication.getInstance().getPersistenceKey(), CreateTeam.this);
					// From here, another createTeam call takes the PUT branch with this id.
					isEdit = true;
					webView.callJs("createSuccess", response.toString());
					// uploadCover shows this text either immediately or after the upload finishes.
					uploadCover("创建成功");
				}
			});
		}
	}

	private void uploadCover(final String okText) {
		// With no cover picked, the form save alone completes the operation.
		if (coverPath == null) {
			Utiles.ShowToast(this, okText);
			return;
		}
		new HttpRestClient(this).fileUpload("app/team/upload?id=" + teamId, coverPath, new Reply() {
			@Override
			void done(JSONObject response) {
				// Cleared only on success, so a failed upload is retried on the next save.
				coverPath = null;
				Utiles.ShowToast(CreateTeam.this, okText);
			}
		});
	}

	/** 用手机号添加成员，AddMember_phone 完成邀请后以结果码 2 返回 data */
	@JavascriptInterface
	public void addMember(String parm) {
		Intent intent = new Intent(this, AddMember_phone.class);
		// Passes the current teamId along with the isCreateTteam flag.
		intent.putExtra("teamId", teamId);
		intent.putExtra("isCreateTteam", true);
		startActivityForResult(intent, REQUEST_ADD_MEMBER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A pick is used only when it returns RESULT_OK with a Uri. The path resolved from it is
		// both kept for upload and sent to the page under coverUrl.
		if (requestCode == CropImg.REQUEST_PICK && resultCode == Activity.RESULT_OK
				&& intent != null && intent.getData() != null) {
			coverPath = Utiles.getImagePath(this, intent.getData());
			webView.callJs(callBackName, Js_Native.StringTOJsonObject("coverUrl", coverPath));
		} else if (requestCode == REQUEST_ADD_MEMBER && resultCode == 2 && intent != null) {
			// The member list from the add screen is passed unchanged to the page's AddMemberList.
			webView.callJs("AddMemberList", intent.getStringExtra("data"));
		}
	}

	private abstract class Reply extends JsonHttpResponseHandler {
		abstract void done(JSONObject response);

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Every response is logged before the success check.
			Log.i(Tag, " " + response);
			if (Utiles.ResponseIsSuccessd(response)) {
				done(response);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// A failure with no JSON body, or with no errorReason in it, is silent.
			if (errorResponse != null && errorResponse.has("errorReason")) {
				Utiles.ShowToast(CreateTeam.this, errorResponse.optString("errorReason"));
			}
		}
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
