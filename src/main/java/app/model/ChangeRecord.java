/*
 * Parcelable pair of a text and an optional diff change type. The type is written as its ordinal,
 * or as -1 for null, and readFromParcel reverses this.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import text.diff.DiffHunk;

class ChangeRecord implements Parcelable {

	String text;
	DiffHunk.ChangeType changeType;

	ChangeRecord(String _text) {
		text = _text;
	}

	ChangeRecord() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(text);
		// Reordering the ChangeType constants changes what stored ordinals decode to.
		out.writeInt(changeType == null ? -1 : changeType.ordinal());
	}

	public static final Parcelable.Creator<ChangeRecord> CREATOR = new Parcelable.Creator<ChangeRecord>() {
		@Override
		public ChangeRecord createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public ChangeRecord[] newArray(int size) {
			return new ChangeRecord[size];
		}
	};

	private static ChangeRecord readFromParcel(Parcel in) {
		ChangeRecord rec = new ChangeRecord();
		// Reads the fields in the order writeToParcel writes them.
		rec.text = in.readString();
		int c = in.readInt();
		rec.changeType = c == -1 ? null : DiffHunk.ChangeType.values()[c];
		return rec;
	}
}
