package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are written and read in the same order: words, good, bad, then reversed as an int. Both
 * sides must change together.
 */
public class SavedState implements Parcelable {
	String[] words;
	int good, bad;
	boolean reversed;
	
	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		@Override
		public SavedState createFromParcel(Parcel in) {
			return SavedState.readFromParcel(in);
		}

		@Override
		public SavedState[] newArray(int pos) {
			return new SavedState[pos];
		}
	};

	private static SavedState readFromParcel(Parcel in) {
		SavedState state = new SavedState();
		state.words = in.createStringArray();
		state.good = in.readInt();
		state.bad = in.readInt();
		state.reversed = in.readInt() != 0;
		return state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(words);
		out.writeInt(good);
		out.writeInt(bad);
		out.writeInt(reversed ? 1 : 0);
	}
}
