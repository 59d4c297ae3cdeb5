/*
 * A screen of five time choices that returns the tapped choice to its caller and closes. Each
 * choice's view is found by id and sent to one click handler. That handler puts an int extra
 * "time" into the result and finishes with result code 7. The values are 15, 30, 1, 2 and 4 and
 * carry no unit, so a caller must read 1 and 15 under separate rules.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikActivity;

import java.util.ArrayList;
import java.util.List;

public class PopTimeSelect extends ZalmeVikActivity implements View.OnClickListener {
    private List<TextView> textViews = new ArrayList<TextView>();
    /**
     * Ids of the five choice views; they are set in onCreate before initView reads them.
     */
    private int[] times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        times = new int[] {
                R.id.time_picker_15,
                R.id.time_picker_30,
                R.id.time_picker_1H,
                R.id.time_picker_2H,
                R.id.time_picker_4H,
        };
        // The layout must be set before initView, because findViewById searches it.
        setContentView(R.layout.pop_time_selct);
        initView();
    }

    private void initView() {
        // 准备 view
        for (int i = 0; i < times.length; i++) {
            TextView tv = (TextView) findViewById(times[i]);
            textViews.add(tv);
        }
        for (TextView tv : textViews) {
            tv.setOnClickListener(this);
        }
    }

    /**
     * 根据 点击 选择的 时间间隔 然后 intent 返回上一个页面
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // A view not listed here leaves the bundle empty, so the result has no "time" extra.
        switch (v.getId()) {
            case R.id.time_picker_15:
                bundle.putInt("time", 15);
                break;
            case R.id.time_picker_30:
                bundle.putInt("time", 30);
                break;
            case R.id.time_picker_1H:
                bundle.putInt("time", 1);
                break;
            case R.id.time_picker_2H:
                bundle.putInt("time", 2);
                break;
            case R.id.time_picker_4H:
                bundle.putInt("time", 4);
                break;
        }
        intent.putExtras(bundle);
        // The fixed result code 7 is used instead of RESULT_OK, so the caller must check for 7.
        setResult(7, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
