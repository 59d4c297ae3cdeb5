/*
 * Shows an AMap map with local HTML pages in web views, in one of three modes picked from intent
 * extras: adding or editing a team gather point, showing every member and gather point of a team,
 * or showing one member. onCreate reads the flags and initMapView builds the map, starts the HTTP
 * loads for the chosen mode and wires the reverse geocoder and map taps. Both the load callbacks
 * and the page's onWebViewReady call binddata, which sends JSON to the page only once the page is
 * ready and data has arrived, so either may come first. In point mode, location fixes, map taps
 * and the place picker fill pold; putData merges the page's form fields and pold into pointData,
 * and upData posts or puts it to the server.
 */
package com.zalmevik.ui.activity.team;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.domain.article.LocationData;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.map.golderMap.GolderMapMarker;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.team.dataWeight.WheelWidgetsMenu;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集合点选择
 */
public class TeamMap extends ZalmeVikActivity implements LocationSource,
		AMapLocationListener, View.OnClickListener, AMap.OnMapClickListener,
		GeocodeSearch.OnGeocodeSearchListener {
	/*
	 * 添加集合点通过传递 pointData
	 */

	private String Tag = "Team Map  ";
	/**
	 * map_LL holds the MapView created in code; all_web_ab holds the member-list web view and is
	 * shown or hidden by showAllLocationWeb.
	 */
	private LinearLayout map_LL, all_web_ab;
	private TextView title, complete;
	private RelativeLayout addPoitn;
	private TextView loaction_name;
	private RectImageView cancle;

	/**
	 * webview is the point form page, created only in point mode; naWebview is the member-list
	 * page, created only in all-locations mode. The one for the other mode stays null.
	 */
	private NativeWebView webview, naWebview;
	private LinearLayout web_ll;
	/**
	 * Assigned only in showTeamDetailLocation for a leader who is not viewing a single member, so
	 * it is null in every other case.
	 */
	private LinearLayout bottomBarButton;

	/*
	 * 集合点、成员位置共享信息
	 */
	private MapView mapView;
	/**
	 * Fetched once from mapView; the null check in initMapView keeps setMapAttribute from running
	 * twice.
	 */
	private AMap aMap;
	/**
	 * Created by activate and destroyed and nulled by deactivate, so each activate after a pause
	 * builds a fresh manager.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Callback handed in by the map's location layer through activate; fixes are forwarded only
	 * while it is non-null.
	 */
	private OnLocationChangedListener mListener;
	private GeocodeSearch geocoderSearch;
	/**
	 * Holds the geocoded address with its suffix only for the span of onRegeocodeSearched; it is
	 * cleared there and again in onPause.
	 */
	private String addressName = null;
	/**
	 * Stays -1 without extras; with extras but no "teamId" key, getInt yields 0, which
	 * initAlllocationdata only logs.
	 */
	private int teamId = -1;
	private boolean isTeamAllLoaction = false;// 是否是显示队伍的所有位置
	private boolean isPoint = false;// 是否是添加集合点
	private boolean isDefaultAddress = false;
	private boolean isReady = false;
	/**
	 * Whole edit-mode load response as text; binddata sends it to the form page.
	 */
	private String pointInfo = null;
	/**
	 * Boxed Boolean, unboxed in each if; it starts false and takes getBoolean's result, so it is
	 * never null.
	 */
	private Boolean isEditPoint = false;
	private String pointId = null;
	/**
	 * Whole all-locations response; binddata sends it to the member-list page and putPoint writes
	 * the first fix into it.
	 */
	private JSONObject AlllocationData = null;

	/**
	 * gatherTime of the point being edited; setPointDate compares a newly picked time against it.
	 */
	private String oldTime = null;
	/**
	 * Static, so one dialog is shared by every instance; showWaitingDialog creates one only when
	 * none exists.
	 */
	private static ProgressDialog dialog;
	private boolean isFirstFix = true;
	private boolean isSeeOneLocation = false;
	/**
	 * Marker helper bound to aMap; it must be built after getMap has returned the map.
	 */
	private GolderMapMarker marker;
	private String OneMemberID = "0";
	private boolean isLerder = false;
	/**
	 * Set by setPointDate once the time picker has answered; putData then keeps that gatherTime
	 * instead of the page's pointTime.
	 */
	private boolean isEditTiem = false;// 本次操作是否编辑了时间
	private boolean isPointAddress = true;
	/**
	 * Coordinates of the first fix after each resume, read by putPoint.
	 */
	private LatLng ll;
	/**
	 * Place chosen for the point as strings (name, latitude, longitude); created only in point
	 * mode and copied into pointData by PointPutData.
	 */
	private LocationData pold = null;
	/**
	 * Request body built up field by field and sent by upData.
	 */
	private JSONObject pointData;
	/**
	 * Location of the point being edited; putData restores pold from it when the user picked no
	 * new place.
	 */
	private LocationData oldPotionData = null;
	/**
	 * Set once the user chooses a place in point mode, by tapping the map or with the place
	 * picker; later location fixes then leave the chosen place alone.
	 */
	private boolean isCheckPoint = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.golder_map_location_fragment);

		// Bundle.getBoolean returns false for a missing key, so without extras every mode flag
		// stays false and only the bare map is set up.
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			isPoint = bundle.getBoolean("addPoint");
			isEditPoint = bundle.getBoolean("editPoint");
			teamId = bundle.getInt("teamId");
			if (isEditPoint) {
				pointId = bundle.getString("pointId");
				Log.i("设置pointId", "");
			}
			isLerder = bundle.getBoolean("isLerder");
			isTeamAllLoaction = bundle.getBoolean("isAllLocation");
			isSeeOneLocation = bundle.getBoolean("one");
			OneMemberID = bundle.getString("oneMemberId");
		}

		// Passes null rather than savedInstanceState, so the MapView never restores saved state.
		initMapView(null);
	}

	private void initMapView(Bundle savedInstanceState) {
		if (isSeeOneLocation) {
			loadOnePointData();
		}
		map_LL = (LinearLayout) findViewById(R.id.map_LL);
		// Built with the application context and added in code; its lifecycle calls are forwarded
		// from onResume, onPause and onDestroy.
		mapView = new MapView(getApplicationContext());
		map_LL.addView(mapView);
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
			setMapAttribute();
		}
		// Needs aMap, so it is built only after setMapAttribute; the edit and all-locations loads
		// below add their markers through it.
		marker = new GolderMapMarker(aMap, TeamMap.this);
		if (isEditPoint) {
			LoadPointData();
		}
		cancle = (RectImageView) findViewById(R.id.cancel);
		cancle.setOnClickListener(this);
		// pold and pointData are created before the form view so that location fixes arriving in
		// point mode have somewhere to write.
		if (isPoint) {
			pold = new LocationData();
			pointData = new JSONObject();
			addpointInitView();
		}
		if (isTeamAllLoaction) {
			showTeamDetailLocation();
		}
		// The geocoder is wired last; getAddress, called from fixes and map taps, depends on it.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		aMap.setOnMapClickListener(this);
	}

	private void loadOnePointData() {
		// Fetches one member's location by id and hands the response's data object to
		// addOneLocation; failures are only logged.
		HttpRestClient.get("app/personLocation/person/get?personId="
				+ OneMemberID, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(Tag, "  " + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					try {
						addOneLocation(response.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (null != errorResponse) {
					Log.i("" + Tag, "  " + errorResponse.toString());
				}
			}
		});

	}

	/**
	 * Each field is read in its own try, so a missing field keeps its default of 0 or null and the
	 * rest still parse. gpsX is used as latitude and gpsY as longitude.
	 */
	private void addOneLocation(JSONObject object) {
		if (null != object) {
			double GpsX = 0;
			double GpsY = 0;
			try {
				GpsX = object.getDouble("gpsX");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				GpsY = object.getDouble("gpsY");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String name = null;
			try {
				name = object.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A zero in either coordinate means no marker; for example
			// {"gpsX":30.5,"gpsY":114.3,"name":"A"} gives a marker labelled A at latitude 30.5,
			// while a missing gpsY gives none.
			if (GpsX != 0 && GpsY != 0) {
				Log.i(Tag, "解析到的个人位置  " + GpsY + "  " + GpsX);
				marker.addMarker(new LatLng(GpsX, GpsY), name);
			}
		}
	}

	private void LoadPointData() {
		// Created before the request so putData can read it later; its fields stay unset if the
		// response lacks a location.
		oldPotionData = new LocationData();
		RequestParams rp = new RequestParams();
		Log.i("加载集合点数据", "");
		// On success keeps the whole response for the form page, stores gatherTime in oldTime and
		// the location in oldPotionData, then calls binddata.
		HttpRestClient.get("app/gatherPoint?id=" + pointId, rp,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("加载集合点", response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							pointInfo = response.toString();
							JSONObject dataobj = null;
							try {
								dataobj = response.getJSONObject("data");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The previous-position marker is added only when edit mode is
							// combined with the all-locations flag.
							if (isTeamAllLoaction) {
								getPoint(dataobj);
							}
							try {
								oldTime = dataobj.getString("gatherTime");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							JSONObject oldp = null;
							try {
								oldp = dataobj.getJSONObject("location");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (oldp != null) {

								try {
									// Coordinates are stored as text, matching how pold and
									// pointData carry them.
									oldPotionData.setLatitude(""
											+ oldp.getDouble("gpsX"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									oldPotionData.setLongitude(""
											+ oldp.getDouble("gpsY"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									oldPotionData.setLocationName(oldp
											.getString("address"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							binddata();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (null != errorResponse) {
							Log.i("加载集合点errorResponse",
									errorResponse.toString());
						}
					}
				});
	}

	/*
	 * 添加所有成员页面
	 */
	private void showTeamDetailLocation() {
		// Switches the layout to the all-locations view: the title bar is hidden, the top bar
		// shown, and the member-list panel starts hidden until the toggle image is tapped.
		ImageView point_member_close = (ImageView) findViewById(R.id.point_member_close);
		point_member_close.setOnClickListener(this);
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.TeamMap_titlebar);
		titlebar.setVisibility(View.GONE);
		ImageView image = (ImageView) findViewById(R.id.all_taemMember_location);

		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.TeamLoaction_TopBar);
		// Viewing a single member also hides the flag and the panel toggle image.
		if (isSeeOneLocation) {
			ImageView flag = (ImageView) findViewById(R.id.team_map_falg);
			flag.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
		}
		topBar.setVisibility(View.VISIBLE);
		if (isLerder && !isSeeOneLocation) {
			bottomBarButton = (LinearLayout) findViewById(R.id.TeamLoaction_buttomBar);
			bottomBarButton.setVisibility(View.VISIBLE);
		}
		all_web_ab = (LinearLayout) findViewById(R.id.all_web_ab);
		all_web_ab.setVisibility(View.GONE);
		// naWebview is made with the activity context and placed inside the hidden panel.
		naWebview = new NativeWebView(TeamMap.this);
		all_web_ab.addView(naWebview, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		inintNaliweb();
		image.setOnClickListener(this);
		// The dialog is shown before the request; binddata, run from the success path, schedules
		// its dismissal.
		showWaitingDialog();
		initAlllocationdata();
	}

	/*
	 * 请求数据
	 */
	private void initAlllocationdata() {
		// A teamId of 0 is only logged; the request is still sent with it.
		if (teamId == 0) {
			Log.i("teamId", "为空");
		}

		HttpRestClient.get("app/personLocation?teamId=" + teamId, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag + "请求位置", " " + response.toString());
						// Cleared first, so a response without success status leaves nothing
						// cached for binddata to send.
						AlllocationData = null;
						if (Utiles.ResponseIsSuccessd(response)) {
							AlllocationData = response;
							JSONObject object2 = null;
							try {
								object2 = response.getJSONObject("data");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (null != object2) {
								addMemberLoaction(object2);
							}
							// binddata runs after the markers are added and sends the whole
							// response, not just the data object.
							binddata();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (null != errorResponse) {
							Log.i("请求团员位置errorResponse",
									" " + errorResponse.toString());
						}
					}
				});
	}

	/*
	 * 对获取的团员位置数据和集合点位置数据 进行解析 并添加标志
	 */
	private void addMemberLoaction(JSONObject object) {

		// personLocations and gatherPoints are read independently, so a missing array skips only
		// its own markers.
		Log.i(Tag, "开始解析位置数据……");
		JSONArray array = null;
		JSONArray point = null;
		try {
			array = object.getJSONArray("personLocations");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (array != null) {

			setMemberLocation(array);
		}
		try {
			point = object.getJSONArray("gatherPoints");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (point != null) {

			setPointLocation(point);
		}

	}

	/*
	 * 解析并设置集合点位置标记
	 */
	public void setPointLocation(JSONArray array) {
		// For each gather point, reads location.gpsX and location.gpsY and adds a fixed
		// rally-point marker when both are non-zero; an empty array adds nothing.
		int size;
		size = array.length();
		if (size == 0) {

		} else {
			JSONObject Point = null;
			for (int i = 0; i < size; i++) {
				try {
					Point = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject location = null;
				try {
					location = Point.getJSONObject("location");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				double GpsX = 0;
				double GpsY = 0;
				try {
					GpsX = location.getDouble("gpsX");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					GpsY = location.getDouble("gpsY");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (GpsX != 0 && GpsY != 0) {
					Log.i(Tag, "解析到的集合点坐标 开始添加 marker  " + GpsY + "  " + GpsX);
					MarkerOptions options = new MarkerOptions();
					options.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_rally_point));
					options.position(new LatLng(GpsX, GpsY));
					options.draggable(false);
					marker.addMarker(options);
				}

			}
		}
	}

	/*
	 * 解析并设置成员、领队位置标记
	 */
	public void setMemberLocation(JSONArray array) {
		// For each entry, the label comes from personView.nickName while the coordinates sit at
		// the top level of the entry; a marker is added only when both are non-zero.
		int size;
		size = array.length();
		if (size == 0) {
		} else {
			JSONObject memberLO = null;
			for (int i = 0; i < size; i++) {
				try {
					memberLO = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject memberData = null;
				try {
					memberData = memberLO.getJSONObject("personView");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String name = null;
				try {
					name = memberData.getString("nickName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					memberData.getString("userPic");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(Tag, "解析到的数据  " + memberLO.toString());

				double GpsX = 0;
				double GpsY = 0;
				try {
					GpsX = memberLO.getDouble("gpsX");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					GpsY = memberLO.getDouble("gpsY");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (GpsX != 0 && GpsY != 0) {
					marker.addMarker(new LatLng(GpsX, GpsY), name);
					Log.i(Tag, "解析到团员/领队的坐标 开始添加 marker  " + GpsY + "  "
							+ GpsX);

				}
			}
		}

	}

	private void setCenTextView() {

	}

	/*
	 * 修改当前位置
	 */
	public void putPoint() {
		// Writes the first-fix coordinates into the top level of the cached response under "gspX"
		// and "gspY" when both exist, then resends through binddata.
		Log.i("修改了数据", "");
		if (AlllocationData != null) {
			if (ll != null) {
				try {
					AlllocationData.put("gspX", ll.latitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					AlllocationData.put("gspY", ll.longitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		binddata();

	}

	/*
	 * 解析成员位置列表
	 */
	private void getAlllocationList(JSONObject response) {
		// Parses data.personLocations into a list of MemberLocationData through GsonAnalize and
		// logs its size.
		if (response != null) {
			JSONObject data = null;
			try {
				data = response.getJSONObject("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray personLocation = null;
			try {
				personLocation = data.getJSONArray("personLocations");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<MemberLocationData> memlocdataList = null;
			memlocdataList = GsonAnalize
					.getJsonParseList(personLocation.toString(),
							MemberLocationData.class);
			Log.i(Tag + "成员位置集合大小", "  " + memlocdataList.size());
		}

	}

	/*
	 * webview
	 */
	private void inintNaliweb() {

		// The load is posted to the view's queue, while the interface below is registered at once,
		// so the "android" bridge exists before the page loads.
		naWebview.post(new Runnable() {
			public void run() {
				naWebview.load("file://" + UpdateServices.localStoragePath
						+ "/html/team_memberList.html");
			}
		});
		naWebview.addJavascriptInterface(this, "android");
	}

	/**
	 * Called by page script through the "android" bridge; it marks the page ready and retries the
	 * send.
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		binddata();
	}

	/**
	 * Called from the load callbacks, putPoint and onWebViewReady; whichever of page-ready and
	 * data-arrived comes last delivers the data. Edit mode sends pointInfo to the form page, other
	 * modes the cached response to the member list. The dialog dismissal is scheduled on every
	 * call.
	 */
	private void binddata() {
		Log.i(Tag, "绑定数据 ");
		dismissWaitingDialog();
		if (isEditPoint) {
			if (isReady && pointInfo != null) {
				Log.i(Tag, "绑定数据 " + pointInfo);
				webview.callJs("BindData", pointInfo);
			}
		} else {
			if (isReady && AlllocationData != null) {
				Log.i(Tag, "设置团员位置 " + AlllocationData.toString());
				naWebview.callJs("BindData", AlllocationData.toString());
			}
		}

	}

	/*
	 * 添加集合点view
	 */
	public void addpointInitView() {
		// Sets up the form bar: the title depends on isEditPoint, the complete button is shown,
		// and the right-hand image opens the place picker.
		addPoitn = (RelativeLayout) findViewById(R.id.addPoitn);
		ImageView toBigMap = (ImageView) findViewById(R.id.rightTExt);
		title = (TextView) findViewById(R.id.title);
		if (isEditPoint) {
			title.setText("修改集合点");
		} else {
			title.setText("添加集合点");
		}
		complete = (TextView) findViewById(R.id.complete);
		complete.setVisibility(View.VISIBLE);
		complete.setOnClickListener(this);
		web_ll = (LinearLayout) findViewById(R.id.webview_ll);
		web_ll.setVisibility(View.VISIBLE);
		// The form web view is made with the application context and added to web_ll.
		webview = new NativeWebView(getApplicationContext());
		web_ll.addView(webview);
		loaction_name = (TextView) findViewById(R.id.team_loaction_name);
		toBigMap.setOnClickListener(this);
		initwebview();
	}

	@JavascriptInterface
	private void initwebview() {
		// The bridge is registered before the load; if localStoragePath is null or empty, no page
		// is loaded.
		webview.addJavascriptInterface(this, "android");
		if (UpdateServices.localStoragePath != null
				&& !"".equals(UpdateServices.localStoragePath)) {
			webview.post(new Runnable() {
				@Override
				public void run() {

					webview.load("file://" + UpdateServices.localStoragePath
							+ "/html/team_addLocal.html");
				}
			});
		}

	}

	/*
	 * 设置地图
	 */
	private void setMapAttribute() {
		// setMyLocationEnabled(true) below makes the map call activate on this LocationSource,
		// which starts the fixes; zoom level 15 is set once.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.getUiSettings().setScaleControlsEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));

		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mListener = onLocationChangedListener;
		// The manager is built only when none exists, so repeated activate calls do not register
		// twice.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
			// 注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
			if (isPoint) {
				// Point mode asks with interval -1 and distance 5; other modes ask for updates
				// every 10000 ms or 10 m.
				mAMapLocationManager.requestLocationData("lbs", -1, 5, this);
			} else {
				mAMapLocationManager.requestLocationData("lbs", 10000, 10, this);
			}
		}
	}

	@Override
	public void deactivate() {
		// Also run from onPause, so fixes stop while the activity is in the background.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes with no listener or a non-zero error code are dropped; accepted ones move the
		// map's location dot.
		if (mListener != null && aMapLocation != null
				&& aMapLocation.getAMapException().getErrorCode() == 0) {

			mListener.onLocationChanged(aMapLocation);
			// Until the user chooses a place, each fix reverse-geocodes and overwrites pold and
			// the coordinates in pointData.
			if (isPoint && !isCheckPoint) {
				getAddress(new LatLonPoint(aMapLocation.getLatitude(),
						aMapLocation.getLongitude()));
				pold.setLatitude("" + aMapLocation.getLatitude());
				pold.setLongitude("" + aMapLocation.getLongitude());
				try {
					pointData.put("gpsX", "" + aMapLocation.getLatitude());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					pointData
							.put("gpsY", "" + aMapLocation.getLongitude());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// isFirstFix is reset to true in onPause, so the first fix after each resume is pushed once
			// through putPoint.
			if (isFirstFix) {
				Log.i("设置新数据", "");
				ll = new LatLng(aMapLocation.getLatitude(),
						aMapLocation.getLongitude());
				putPoint();
				isFirstFix = false;
			}
		}
	}

	/**
	 * Only the AMapLocation overload does work; the platform listener callbacks are left empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens SelectLocation with getLocation=true; its answer is handled in onActivityResult by
		// result code 2, not by request code 999.
		case R.id.rightTExt:
			Log.i(" = ", "跳转到导航");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("getLocation", true);
			intent.putExtras(bundle);
			intent.setClass(TeamMap.this, SelectLocation.class);
			startActivityForResult(intent, 999);
			break;
		case R.id.TeamLoaction_cententText:
			Log.i("跳导航界面", "");
			break;
		case R.id.TeamLoaction_bottomText:
			Log.i("跳导航界面", "");
			break;
		// Close and cancel both go through back, which ignores clicks that come too fast.
		case R.id.point_member_close:
			back();
			break;

		// The panel and the toggle image both flip the member-list panel.
		case R.id.all_web_ab:
			showAllLocationWeb();
			break;
		case R.id.all_taemMember_location:
			showAllLocationWeb();
			break;
		case R.id.cancel:
			Log.i("", "取消");
			back();
			break;
		// Asks the form page for its data; saving goes on only if the page answers through
		// putData.
		case R.id.complete:
			Log.i("", "完成");
			webview.callJs("getData", "");
			break;

		default:
			break;
		}
	}

	private void showAllLocationWeb() {
		if (all_web_ab.getVisibility() == View.VISIBLE) {
			all_web_ab.setVisibility(View.GONE);
		} else {
			all_web_ab.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set by selectTime and read by setPointDate to choose the page function and the key that
	 * receive the picked time.
	 */
	private String functionName;
	private String valueName;

	/**
	 * Runs on the bridge thread when the page returns its form. isRepeat and introduce are copied
	 * into pointData.
	 */
	@JavascriptInterface
	public void putData(String parm) {// 从js接收到的数据马上存储
		showWaitingDialog();

		Log.i("put来的数据", "" + parm);
		JSONObject object = Js_Native.getJSONObject(parm);
		try {
			pointData.put("isRepeat", object.getBoolean("isRepeat"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			pointData.put("introduce", object.getString("introduce"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String timeData = null;
		try {
			timeData = object.getString("remindMinute");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Everything below, including the upload, runs only when the page supplied remindMinute.
		if (timeData != null) {
			try {

				// NumGet strips the unit; 1, 2 and 4 count as hours and become minutes, any other
				// number is kept. For example "2小时" gives 2 and then "120"; "30分钟" gives "30".
				int remind = Integer.valueOf(NumGet(timeData));
				switch (remind) {
				case 1:
				case 2:
				case 4:
					pointData.put("remindMinute", "" + (remind * 60));
					break;
				case 15:
				case 30:
					pointData.put("remindMinute", "" + remind);
					break;

				default:
					pointData.put("remindMinute", "" + remind);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String PointTime = null;
			// A time from the picker, already written by setPointDate, wins over the page's
			// pointTime.
			if (isEditTiem) {

			} else {
				try {
					PointTime = object.getString("pointTime");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					pointData.put("gatherTime", PointTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Editing without a new place keeps the stored location, so the update does not move
			// the point to the latest fix.
			if (isEditPoint) {
				if (!isCheckPoint) {
					pold.setLatitude(oldPotionData.getLatitude());
					pold.setLongitude(oldPotionData.getLongitude());
					pold.setLocationName(oldPotionData.getLocationName());
				}
			}
			// pold is copied into pointData before the upload so the chosen place is sent.
			PointPutData();
			upData();
		}
	}

	private void upData() {
		// A new point is posted under the team; on success the response goes back in the
		// "pointData" extra with result code 7 and the activity finishes.
		if (!isEditPoint) {

			new HttpRestClient(TeamMap.this).postJSON("app/gatherPoint?teamId="
					+ teamId, pointData.toString(),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i("创建集合点", " " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								Log.i("保存成功     ", "" + response.toString());

								Bundle bundle = new Bundle();
								bundle.putString("pointData",
										response.toString());
								Intent intent = new Intent();
								intent.putExtras(bundle);
								dismissWaitingDialog();
								setResult(7, intent);
								finish();

							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (null != errorResponse) {
								Log.i("创建集合点", " " + errorResponse.toString());
							}
						}
					});

		} else {
			// An edit is sent by point id with PUT; success shows a toast and finishes, failure
			// shows a toast and stays.
			new HttpRestClient(getApplicationContext()).putJSON(
					"app/gatherPoint?id=" + pointId, pointData.toString(),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {

							if (null != response) {
								Log.i(" 保存消息", "  " + response.toString());
							}
							if (Utiles.ResponseIsSuccessd(response)) {
								Utiles.ShowToast(TeamMap.this, "修改成功");
								finish();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {

							if (null != errorResponse) {
								Log.i(" 保存消息errorResponse",
										"  " + errorResponse.toString());
							}

							Utiles.ShowToast(TeamMap.this, "修改失败");
						}
					});
		}
	}

	private void back() {
		// isFastClick guards against finishing twice on a double tap.
		if (!Utiles.isFastClick()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mapView is resumed with the activity, as the map's lifecycle forwarding needs.
		mapView.onResume();
		if (webview != null) {
			// WebView timers are process-wide, so this resumes the member-list page as well.
			webview.resumeTimers();
		}

	}

	@Override
	protected void onPause() {
		// Cached server data and the address are dropped on pause. isFirstFix is reset so the next fix
		// after resume runs putPoint again.
		AlllocationData = null;
		pointInfo = null;
		addressName = null;
		super.onPause();
		mapView.onPause();
		isFirstFix = true;
		// Stops fixes and drops the manager; the flag reset just above lets the next fix after
		// resume run putPoint again.
		deactivate();
		if (webview != null) {
			webview.pauseTimers();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("AddTravel_chapters", "Destory");
		// The map is destroyed first, then views are removed and an empty layout is set before the
		// superclass call.
		mapView.onDestroy();
		if (web_ll != null) {
			web_ll.removeAllViews();
			webview = null;
			web_ll = null;
		}
		map_LL.removeAllViews();
		if (webview != null) {
			webview.destroy();
		}
		map_LL.removeAllViews();
		// Dismissed at once rather than after the usual delay, since the activity is going away.
		dismissWaitingDialogNow();
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@JavascriptInterface
	public void selectTime(String parm) {
		// Records that the picked time goes to the page's setPointTime under pointTime, then opens
		// WheelWidgetsMenu; its answer arrives with result code 10.
		functionName = "setPointTime";
		valueName = "pointTime";
		Log.i("选择时间", "selectTime " + parm);
		Intent intent = new Intent();
		intent.setClass(TeamMap.this, WheelWidgetsMenu.class);
		startActivityForResult(intent, 3);
	}

	/*
	 * 提醒
	 */
	@JavascriptInterface
	public void selectRemind(String parm) {
		// A page call arrives on the bridge thread; the menu is opened on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openOptionsMenu();
			}
		});
	}

	public void getAddress(final LatLonPoint latLonPoint) {
		// Reverse-geocodes within a 20 m radius; the answer comes later in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 20,
				GeocodeSearch.AMAP);

		geocoderSearch.getFromLocationAsyn(query);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("返回码", " " + resultCode);
		if (data != null) {
			Bundle bundle = data.getExtras();
			// Dispatches on the result code: 10 from the time picker, 2 from the place picker.
			switch (resultCode) {
			case 10:

				if (bundle != null) {
					String date = bundle.getString("date");
					String time = bundle.getString("time");
					String gmt = bundle.getString("gmt");
					// Date and time are joined with one space before being passed on with the time
					// zone.
					String newTime = date + " " + time;
					setPointDate(newTime, gmt);

				}
				break;
			case 2:
				// pold exists only in point mode, where the picker is reachable; the choice is
				// marked so later fixes leave it alone.
				pold.setLocationName(bundle.getString("name"));
				pold.setLatitude(bundle.getString("Double_Lat"));
				pold.setLongitude(bundle.getString("Double_Long"));
				isCheckPoint = true;
				loaction_name.setText(pold.getLocationName());
				marker.addMarker(new LatLng(Double.valueOf(pold.getLatitude()),
						Double.valueOf(pold.getLongitude())));

				break;
			default:
				break;
			}

		}

	}

	private void setPointDate(String dateTime, String gmt) {
		try {
			Log.i("pointdate  ", "" + dateTime);

			// In point mode with a non-empty time, gatherTime is set against oldTime and timeZone
			// from gmt; the page then receives {valueName: dateTime} and isEditTiem is set.
			if (isPoint) {

				if (!dateTime.equals("")) {
					if (oldTime != null && dateTime == null) {
						pointData.put("gatherTime", oldTime);
					} else if (oldTime != null && !(dateTime.equals(oldTime))) {
						pointData.put("gatherTime", dateTime);
					}
					pointData.put("timeZone", gmt);
				}
				webview.callJs(functionName,
						Js_Native.StringTOJsonObject(valueName, dateTime));
				isEditTiem = true;
			}

			// gatherTime always ends holding dateTime, also outside point mode.
			pointData.put("gatherTime", dateTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Toggles the bottom bar in all-locations mode when the conditions hold.
		if (isTeamAllLoaction && !isLerder && bottomBarButton != null) {
			if (bottomBarButton.getVisibility() == View.GONE) {
				bottomBarButton.setVisibility(View.VISIBLE);
			} else {
				bottomBarButton.setVisibility(View.GONE);
			}
		}
		// A tap replaces the marker, marks the place as chosen and stores its coordinates; the
		// name is filled in later by onRegeocodeSearched.
		if (isPoint) {
			marker.removeMarker();
			Log.i(Tag, "点击了地图");
			marker.addMarker(latLng);
			isCheckPoint = true;
			getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));
			pold.setLatitude("" + latLng.latitude);
			pold.setLongitude("" + latLng.longitude);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		// rCode 0 is success; 27, 32 and any other code each show their own toast.
		if (rCode == 0) {
			if (regeocodeResult != null
					&& regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress()
							.getFormatAddress() != null) {
				// The formatted address gets a suffix; in point mode it becomes pold's name and is
				// shown in the addPoitn bar.
				addressName = regeocodeResult.getRegeocodeAddress()
						.getFormatAddress() + "附近";
				if (isPoint) {

					pold.setLocationName(addressName);
					addPoitn.setVisibility(View.VISIBLE);
					loaction_name.setText(addressName);
				}
				addressName = null;
			} else {
				Utiles.ShowToast(this, "无返回结果");
			}
		} else if (rCode == 27) {
			Utiles.ShowToast(this, "网络错误");
		} else if (rCode == 32) {
			Utiles.ShowToast(this, "APP_Key验证错误");
		} else {
			Utiles.ShowToast(this, "其他错误：" + rCode);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

	private void getPoint(JSONObject object) {
		// Reads location.gpsX and gpsY as strings, parses them back to doubles and adds a marker
		// labelled as the previous position.
		Log.i("解析上一次位置", "  " + object.toString());
		JSONObject poitdata = null;
		try {
			poitdata = object.getJSONObject("location");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (poitdata != null) {
			LocationData ld = new LocationData();
			try {
				ld.setLongitude(poitdata.getString("gpsY"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				ld.setLatitude(poitdata.getString("gpsX"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				ld.setLocationName(poitdata.getString("address"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LatLng llm = null;
			if (ld != null) {
				llm = new LatLng(Double.valueOf(ld.getLatitude()),
						Double.valueOf(ld.getLongitude()));
			}
			Log.i("解析上一次位置", "添加marker");
			marker.addMarker(llm, "上一次的位置");
			Log.i("解析上一次位置", "添加marker完毕");
		}

	}

	public void showWaitingDialog() {
		// Created only when no dialog exists and cancelable by the user, so overlapping loads
		// share one dialog.
		if (dialog == null) {
			dialog = ProgressDialog.show(TeamMap.this, "Loading",
					"Please wait...", false, true);
		}
	}

	public void dismissWaitingDialogNow() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void dismissWaitingDialog() {
		// Dismissal waits 2000 ms and re-checks dialog, so several calls in a row dismiss it once.
		if (dialog != null) {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}, 2000);
		}
	}

	/*
	 * 菜单
	 */

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the reminder choices that selectRemind opens from the page.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_remind_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items map to 15 or 30 minutes or 1, 2 or 4 hours; for example remind_2hour gives
		// setRemindTime(2), the page shows "2小时", and putData later turns it into 120 minutes.
		switch (item.getItemId()) {
		case R.id.remind_15min:
			setRemindTime(15);
			break;
		case R.id.remind_30min:
			setRemindTime(30);
			break;
		case R.id.remind_1hour:
			setRemindTime(1);
			break;
		case R.id.remind_2hour:
			setRemindTime(2);
			break;
		case R.id.remind_4hour:
			setRemindTime(4);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setRemindTime(int time) {
		// Values other than 1, 2, 4, 15 and 30 send nothing to the page.
		switch (time) {
		case 1:
		case 2:
		case 4:
			webview.callJs("setRemind",
					Js_Native.StringTOJsonObject("remindMinute", time + "小时"));
			break;
		case 15:
		case 30:
			webview.callJs("setRemind",
					Js_Native.StringTOJsonObject("remindMinute", time + "分钟"));
			break;
		}
	}

	public String NumGet(String string) {
		// Removes every non-digit character: "1小时" gives "1", and a string with no digits gives
		// "".
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		return p.matcher(string).replaceAll("").trim();
	}

	public void PointPutData() {
		// Copies the chosen name and coordinates into the request body; coordinates are sent as
		// strings.
		try {
			pointData.put("address", pold.getLocationName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			pointData.put("gpsX", "" + pold.getLatitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			pointData.put("gpsY", "" + pold.getLongitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	AMap.OnMapLoadedListener loadedListener = new AMap.OnMapLoadedListener() {

		@Override
		public void onMapLoaded() {
		}
	};

}
