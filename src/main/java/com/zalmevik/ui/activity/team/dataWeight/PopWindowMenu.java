/*
 * Small confirmation screen with an OK and a cancel button that reports the choice to the activity
 * that started it. Both buttons set result code 8 and differ only in the state extra, "ok" or
 * "cancle", while the delMember extra swaps in the prompt and button text for removing a team
 * member.
 */
package com.zalmevik.ui.activity.team.dataWeight;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikActivity;

public class PopWindowMenu extends ZalmeVikActivity implements View.OnClickListener {

	private Button ok, cancle;
	private TextView popText;
	private boolean delMember = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmevik.core.framework.ZalmeVikActivity#onCreate(android .os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwindown_menu);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getBoolean yields false when the key is absent, which keeps the default texts from
			// the layout.
			delMember = bundle.getBoolean("delMember");
		}

		initView();
	}

	private void initView() {

		ok = (Button) findViewById(R.id.pop_Ok);

		cancle = (Button) findViewById(R.id.pop_cancel);
		popText = (TextView) findViewById(R.id.pop_text);

		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);

		if (delMember) {
			popText.setText("是否删除团员？");
			ok.setText("删除");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.pop_Ok:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("state", "ok");
				intent.putExtras(bundle);
				// The caller must read the state extra to tell the buttons apart, since both use
				// result code 8.
				setResult(8, intent);
				Log.i("测试","state ok");
				finish();
				break;
			case R.id.pop_cancel:
				Intent intent2 = new Intent();
				Bundle bundle1 = new Bundle();
				bundle1.putString("state", "cancle");
				intent2.putExtras(bundle1);
				setResult(8, intent2);
				finish();
				break;

		}

	}

	/**
	 * These two setters work only after onCreate has run initView; before that the button fields
	 * are null.
	 */
	public void okText(String okString) {
		ok.setText(okString);
	}

	public void cancleText(String cancleString) {
		cancle.setText(cancleString);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
