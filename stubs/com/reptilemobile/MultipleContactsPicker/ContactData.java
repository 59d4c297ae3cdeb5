package com.reptilemobile.MultipleContactsPicker;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the MultipleContactsPicker library's ContactData: one picked phone number. */
public class ContactData implements Parcelable {
	public String phoneNmb;

	public ContactData(String phoneNmb) {
		this.phoneNmb = phoneNmb;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phoneNmb);
	}

	public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
		@Override
		public ContactData createFromParcel(Parcel in) {
			return new ContactData(in.readString());
		}

		@Override
		public ContactData[] newArray(int size) {
			return new ContactData[size];
		}
	};
}
