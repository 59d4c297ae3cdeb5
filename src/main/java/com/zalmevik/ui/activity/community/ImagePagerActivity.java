/*
 * Shows a swipeable full-screen gallery with a like box, like and comment counts, a link to the
 * comment page, and saving of the current image to the DCIM folder. The intent carries a URL array
 * and a JSON list of image records, and both are read by the same index. The record for the page
 * shown becomes thisIMG. Its details are requested from the server and written back into it before
 * the controls are redrawn. Likes, settled swipes and each resume after a pause start a new
 * details request, and replies for an image that is no longer current are dropped.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.domain.article.mImages;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.fragment.ImageDetailFragment;
import com.zalmevik.ui.activity.team.dataWeight.PopWindowMenu;
import com.zalmevik.ui.ext.widgets.crop.CircleIndicator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image pager activity.
 */
public class ImagePagerActivity extends ZalmeVikActivity implements
		View.OnClickListener {
	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private HackyViewPager mPager;
	private CheckBox img_P_zan;
	private LinearLayout img_P_ping, zan_P_ll;
	private TextView img_P_ping_count, img_p_praiseCount;
	/**
	 * Id of the image whose details were last shown; while it is 0, a comment click does not open
	 * the comment page.
	 */
	private int imgId;
	private int pagerPosition;
	/**
	 * Nonzero means the image is liked; ImgPraise also sends this same value as the id of the like
	 * to delete.
	 */
	private int isPraise;
	private CircleIndicator indicator;
	private RelativeLayout cancel;
	/**
	 * URL of the page last reached by a settled swipe, or of the first page; imgSave works from
	 * it.
	 */
	private String imgUrl;
	private List<mImages> images;
	/**
	 * Entry of images for the current page; parsedData writes into it, so returning to a page
	 * shows its refreshed values from the list.
	 */
	private mImages thisIMG;
	private String personId;
	/**
	 * True skips the reload in onResume; onPause clears it, so only resumes that follow a pause
	 * request details again.
	 */
	private boolean isFastLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// A restored position replaces the intent index, for the page shown and for its data.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		String[] urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		final String data = getIntent().getStringExtra("imagesData");
		// urls and the parsed images list are indexed by the same position, so both need an entry
		// at pagerPosition; an index past either end throws.
		imgUrl = urls[pagerPosition];
		personId = getIntent().getStringExtra("personId");
		mPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(
				getSupportFragmentManager(), urls);
		mPager.setAdapter(mAdapter);

		indicator = (CircleIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		img_P_zan = (CheckBox) findViewById(R.id.img_P_zan);
		img_P_ping = (LinearLayout) findViewById(R.id.img_P_ping);
		img_P_ping_count = (TextView) img_P_ping
				.findViewById(R.id.img_P_ping_count);
		img_p_praiseCount = (TextView) findViewById(R.id.img_p_praiseCount);
		zan_P_ll = (LinearLayout) findViewById(R.id.zan_P_ll);
		zan_P_ll.setOnClickListener(this);
		Log.i("图片的Data", "  " + data);
		// The first details request and the like/comment counts use the page shown first.
		FastparsedData(data);

		img_P_zan.setOnClickListener(this);
		img_P_ping.setOnClickListener(this);
		img_P_ping_count.setOnClickListener(this);
		cancel = (RelativeLayout) findViewById(R.id.close_rl);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utiles.isFastClick())
					ImagePagerActivity.this.finish();
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 0, the idle state, so the setCurrentItem call below does not count as a
			// settled swipe and sends no request.
			int scrollState;

			@Override
			public void onPageSelected(int position) {
				Log.i("arg0 ", " " + position);
				// only reload when the page was reached by a settling scroll
				if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
					thisIMG = images.get(position);
					loadData(thisIMG.id + "");
					Log.i("images  " + images.size(), "urls  " + urls.length);
					imgUrl = urls[position];
					Log.i("images ", "" + images.size());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				scrollState = state;
			}
		});

		// FastparsedData has already requested this page, and the idle scrollState keeps this jump
		// from requesting it a second time.
		mPager.setCurrentItem(pagerPosition);

	}

	/**
	 * 数据展示
	 * 
	 * @param img
	 */
	public void setImgData(mImages img) {
		// onClick and ImgPraise read these fields, so the like box and both counts are redrawn
		// from the same entry.
		imgId = img.id;
		Log.i("img.id ", "" + img.id);
		isPraise = img.isPraise;
		if (isPraise != 0) {
			img_P_zan.setChecked(true);
		} else
			img_P_zan.setChecked(false);
		img_p_praiseCount.setText(String.valueOf(img.praiseCount));
		img_P_ping_count.setText(String.valueOf(img.commentCount));
	}

	private void FastparsedData(String data) {
		images = GsonAnalize.getJsonParseList(data, mImages.class);
		thisIMG = images.get(pagerPosition);
		// The cached record is shown at once, and the reply to loadData replaces it through
		// parsedData when it arrives.
		loadData(thisIMG.id + "");
		setImgData(thisIMG);
	}

	private void parsedData(String data) {
		// The reply's data object is mapped onto ImgData and each field is copied into the shared
		// thisIMG, so the images list keeps the newer values.
		ImgData imgData = GsonAnalize.getJsonParseBean(data, ImgData.class);
		thisIMG.id = imgData.id;
		thisIMG.isPraise = imgData.isPraise;
		thisIMG.praiseCount = imgData.praiseCount;
		thisIMG.commentCount = imgData.commentCount;
		thisIMG.path = imgData.path;
		thisIMG.resourceId = imgData.resourceId;
		setImgData(thisIMG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this back and uses it in place of the intent index.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public String[] fileList;

		public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A null array gives an empty pager instead of an exception.
			return fileList == null ? 0 : fileList.length;
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList[position];
			// FragmentStatePagerAdapter can drop offscreen fragments and rebuild them later
			// through this call, so each one is built only from its URL.
			return ImageDetailFragment.newInstance(url);
		}

	}

	/**
	 * Target shape for the data object of the details reply; Gson fills the fields by name.
	 */
	public class ImgData {
		public int commentCount;
		public int id;
		public int isPraise;
		public int praiseCount;
		public int resourceId;
		public String path;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_P_zan:
		case R.id.zan_P_ll:
			// Checked means the image is already liked, so this click sends an unlike. A tap on the
			// box itself has toggled it already, so its state before the tap is the opposite.
			boolean zan = v.getId() == R.id.img_P_zan ? !img_P_zan.isChecked() : img_P_zan.isChecked();
			Log.i(" 点赞 ", " " + img_P_zan.isChecked());
			// Without a login no request is sent, and the box is set back to its state before the
			// tap.
			if (Utiles.checkLogin()) {
				if (zan) {
					// The box flips at once, before the server answers; the counts change only
					// when the follow-up details load returns.
					ImgPraise(false);
					img_P_zan.setChecked(false);
				} else {
					ImgPraise(true);
					img_P_zan.setChecked(true);
				}
			} else {
				img_P_zan.setChecked(zan);
				Utiles.ShowToast(this, "请先登录");
			}

			break;

		case R.id.img_P_ping:
		case R.id.img_P_ping_count:
			Intent intent = new Intent(getApplicationContext(),
					ImagePraisesPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			Bundle bundle = new Bundle();
			Log.i("跳转带的 ", imgId + "");
			// An id of 0 means no details have been shown yet, so the click does nothing.
			if (imgId != 0) {
				bundle.putString("imgId", imgId + "");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 图片点赞或者取消点赞
	 * 
	 * @param BPraise
	 */
	private void ImgPraise(Boolean BPraise) {
		if (BPraise) {
			// A like posts the image id; on success the details are reloaded, which refreshes the
			// counts and isPraise.
			HttpRestClient client = new HttpRestClient(this);
			client.postJSON("app/imagePraise",
					Js_Native.StringTOJsonObject("imageId", imgId + ""),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (Utiles.ResponseIsSuccessd(response)) {
								Log.i("图片预览界面", "点赞成功   " + response.toString());
								try {
									loadData(imgId + "");
									response.getJSONObject("data");
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								try {
									Utiles.ShowToast(ImagePagerActivity.this,
											errorResponse.getString("errorReason"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} else {
			Log.i("", "取消点赞界面");
			// An unlike sends isPraise as the id query; when it is 0, no request goes out and only
			// the box changes.
			if (isPraise != 0) {
				HttpRestClient client = new HttpRestClient(this);
				client.delete("app/imagePraise?id=" + isPraise, null,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								if (Utiles.ResponseIsSuccessd(response)) {
									loadData(imgId + "");
									Log.i("图片预览界面取消赞", " " + response.toString());
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								if (errorResponse != null) {
									try {
										Utiles.ShowToast(
												ImagePagerActivity.this,
												errorResponse
														.getString("errorReason"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						});

			}

		}

	}

	/**
	 * 打开确认菜单，结果在 onActivityResult 中处理
	 */
	public void openConfirmWindow() {
		Intent intent = new Intent();
		intent.setClass(this, PopWindowMenu.class);
		startActivityForResult(intent, 1);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 8 is handled, whatever the request code; a state of ok saves the image,
		// and cancle or any other value does nothing.
		if (resultCode == 8) {
			String state = data.getExtras().getString("state");
			switch (state) {
			case "ok":
				Log.i("回掉", "ok");
				imgSave();
				break;
			case "cancle":
				Log.i("回掉", "cancle");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 保存图片至本地
	 */
	private void imgSave() {
		Log.i("imgUrl   ", imgUrl);
		String path = HttpRestClient.getPathFromURL(imgUrl);
		// The file name is the text after the last slash, so a path ending in pics/a.jpg gives
		// a.jpg, which is copied to DCIM/a.jpg on external storage; a path with no slash gives
		// index -1 + 1 = 0, the whole string.
		String oldUrl = path.substring(path.lastIndexOf("/") + 1, path.length());
		Log.i("path   ", path);
		String newFilePath = Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DCIM + "/" + oldUrl;
		Log.i("图片新地址  ", " " + newFilePath);
		File oldFile = new File(path);
		File newFile = new File(newFilePath);
		Log.i("图片新地址  ", " " + oldFile.isFile());
		// When the local file is missing, the copy and the toast are skipped, but the media scan
		// below still runs.
		if (oldFile.isFile()) {
			try {
				Log.i("copy", "开始");
				FileUtils.copyFile(oldFile, newFile);
				Utiles.ShowToast(this, "图片保存在：" + newFile);
				Log.i("copy", "完成");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The media scanner is asked to index the copied file so it shows up in gallery apps.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[] {
				Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getPath()
						+ "/" + oldUrl }, null, null);
	}

	/**
	 * 方法描述：加载网络数据
	 * */
	private void loadData(final String imgId) {
		RequestParams rp = new RequestParams();

		Log.i("", "请求的Id  " + imgId + "  " + personId);
		// personId from the intent is sent with every details request, along with the image id.
		HttpRestClient.get("app/articleChapter/image?id=" + imgId + "&personId="
				+ personId, rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i("请求的图片详情  ", " " + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					JSONObject obj = null;
					try {
						obj = response.getJSONObject("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A reply for an image no longer shown is dropped, so it cannot overwrite the
					// entry of the image the user has moved on to.
					if (obj != null && imgId.equals(thisIMG.id + "")) {
						parsedData(obj.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i("图片 预览", errorResponse.toString());
				}
				Log.i("图片预览界面数据请求", "请求失败");
			}

		});

	}

	@Override
	protected void onDestroy() {
		mPager = null;
		// The layout is swapped only after the pager reference is dropped, and imgUrl is emptied
		// so it names no image.
		setContentView(R.layout.null_layout);
		imgUrl = "";
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only on resumes that follow onPause, such as a return from the comment page, so
		// counts changed elsewhere are fetched; the first resume after onCreate skips it because
		// FastparsedData already sent that request.
		if (isFastLoad == false) {
			loadData(imgId + "");
			isFastLoad = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFastLoad = false;
	}

}
