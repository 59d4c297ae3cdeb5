/*
 * Shows a panel for the selected map marker with its coordinates and, when a start point is known,
 * the straight-line distance to it. "Start" opens the coordinates in any app that handles geo
 * URIs, and the other button removes the fragment. Both points come from MainApplication; the end
 * point must be set before the view is created.
 */
package com.zalmevik.core.map.golderMap.navigation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;

/**
 * 点中地图标记后的导航起始面板：显示从当前位置到该标记的直线距离，
 * “开始导航”交给系统的地图应用，“取消”关闭面板。
 */
public class NaviStartFragment extends Fragment implements View.OnClickListener {
	private LatLng end;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screens_navi_start, container, false);
		LatLng start = MainApplication.getInstance().getStartLatLng();
		end = MainApplication.getInstance().getEndLatLng();
		String info = "终点：" + end.latitude + ", " + end.longitude;
		if (start != null) {
			float[] meters = new float[1];
			Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, meters);
			// Under 1000 metres the distance is cut to whole metres, e.g. 999.6 shows "999 米".
			// Otherwise it is kilometres with one decimal, e.g. 1534 shows "1.5 公里".
			info += "\n距离：" + (meters[0] < 1000 ? (int) meters[0] + " 米" : String.format("%.1f 公里", meters[0] / 1000));
		}
		((TextView) view.findViewById(R.id.screens_navi_info)).setText(info);
		view.findViewById(R.id.screens_navi_start).setOnClickListener(this);
		view.findViewById(R.id.screens_navi_close).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.screens_navi_start) {
			try {
				// The coordinates serve both as the map position and as the q query, so map apps
				// can mark the point.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + end.latitude + "," + end.longitude
						+ "?q=" + end.latitude + "," + end.longitude)));
			} catch (ActivityNotFoundException e) {
				Utiles.ShowToast(getActivity(), "没有可用的地图应用");
			}
		} else {
			// Any other click comes from the close button and removes this panel.
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
}
