/*
 * Builds one page of the image pager: a full-size zoomable ImageView whose picture is loaded by
 * HttpRestClient.persistenceImage from the URL given to newInstance. The URL travels in the
 * fragment arguments under "url" and is read back in onCreate. Its path part is passed as the
 * local key. Each touch goes both to a long-press detector and to the PhotoViewAttacher.
 */
package com.zalmevik.ui.activity.community.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalmevik.core.ImagePreview.PhotoViewAttacher;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.ui.activity.community.ImagePagerActivity;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * ImagePagerActivity 的一页：显示一张图片（可缩放），图片缓存在 localStoragePath + 图片地址的路径，
 * 保存图片时从这里复制。
 */
public class ImageDetailFragment extends Fragment {
	private String mImageUrl;

	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		// Kept in the arguments rather than a field so that it survives the system recreating the
		// fragment.
		args.putString("url", imageUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
		// A long press offers to save the photo (ImagePagerActivity.openConfirmWindow); the attacher keeps every touch.
		final GestureDetector press = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				((ImagePagerActivity) getActivity()).openConfirmWindow();
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector only watches. The attacher's return value decides whether the view
				// consumes the touch, so zoom and pan keep working alongside the long press.
				press.onTouchEvent(event);
				return attacher.onTouch(v, event);
			}
		});
		try {
			HttpRestClient.persistenceImage(getActivity(), mImageUrl, new URL(mImageUrl).getPath(),
					imageView, attacher);
		} catch (MalformedURLException e) {
			// A malformed address leaves the image view empty, but the page is still returned and
			// shown.
			e.printStackTrace();
		}
		return imageView;
	}
}
