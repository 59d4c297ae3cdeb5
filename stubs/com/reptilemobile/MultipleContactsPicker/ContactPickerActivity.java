package com.reptilemobile.MultipleContactsPicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MultipleContactsPicker library's picker: lists the phone numbers in the
 * contacts provider as tickable rows (all ticked when the CHECK_ALL extra is true) and, on the
 * done button, returns RESULT_OK with the ticked ones as an ArrayList<ContactData> in CONTACTS_DATA.
 * Its UI is built in code.
 */
public class ContactPickerActivity extends Activity {
	private final List<String> numbers = new ArrayList<String>();
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> rows = new ArrayList<String>();
		Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
				null, null, Phone.DISPLAY_NAME);
		if (c != null) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + "\n" + c.getString(1));
				numbers.add(c.getString(1));
			}
			c.close();
		}
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		if (getIntent().getBooleanExtra("CHECK_ALL", false)) {
			for (int i = 0; i < rows.size(); i++) list.setItemChecked(i, true);
		}
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ContactData> picked = new ArrayList<ContactData>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < numbers.size(); i++) {
					if (checked.get(i)) picked.add(new ContactData(numbers.get(i)));
				}
				setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("CONTACTS_DATA", picked));
				finish();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}
}
