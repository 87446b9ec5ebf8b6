package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are written and read in the same order: words, keyIndex, linkedKeyIndex, then lastGroup as
 * an int. Both sides must change together.
 */
public class WordGroup implements Parcelable {
	String[] words;
	int keyIndex, linkedKeyIndex;
	boolean lastGroup;
	
	public static final Parcelable.Creator<WordGroup> CREATOR = new Parcelable.Creator<WordGroup>() {
		@Override
		public WordGroup createFromParcel(Parcel in) {
			return WordGroup.readFromParcel(in);
		}

		@Override
		public WordGroup[] newArray(int pos) {
			return new WordGroup[pos];
		}
	};

	private static WordGroup readFromParcel(Parcel in) {
		WordGroup state = new WordGroup();
		state.words = in.createStringArray();
		state.keyIndex = in.readInt();
		state.linkedKeyIndex = in.readInt();
		state.lastGroup = in.readInt() != 0;
		return state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(words);
		out.writeInt(keyIndex);
		out.writeInt(linkedKeyIndex);
		out.writeInt(lastGroup ? 1 : 0);
	}
}
