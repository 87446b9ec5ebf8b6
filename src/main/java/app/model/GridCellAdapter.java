/*
 * Draws a byte array as a grid of plain colored cells, one ImageView per cell. Entry 0 of the
 * array holds the position of the current cell, and the other entries are cell states, so grid
 * position i reads entry i + 1. A state of 1 gets the positive color, 0 the negative color and any
 * other value gray. The current cell's color replaces its state color.
 */
package app.model;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvenix.polyglotitalian.R;

import util.ThemeHelper;

public class GridCellAdapter extends BaseAdapter {
	private byte[] states;

	private Drawable defaultDrawable;
	private Drawable unknownDrawable;
	private Drawable currentDrawable;
	private Drawable knownDrawable;
	private int cellHeight;

	GridCellAdapter(Context context, int cellHeight) {
		knownDrawable = new ColorDrawable(context.getResources().getColor(R.color.circle_positive));
		unknownDrawable = new ColorDrawable(context.getResources().getColor(R.color.circle_negative));
		currentDrawable = new ColorDrawable(context.getResources().getColor(R.color.circle_current));
		defaultDrawable = new ColorDrawable(0xff999999);
		// In dark theme all four colors are drawn at alpha 0x99, which makes them partly
		// transparent.
		if (ThemeHelper.isDarkTheme(context)) {
			int alpha = 0x99;
			knownDrawable.setAlpha(alpha);
			unknownDrawable.setAlpha(alpha);
			currentDrawable.setAlpha(alpha);
			defaultDrawable.setAlpha(alpha);
		}
		this.cellHeight = cellHeight;
	}

	public void setStates(byte[] states) {
		this.states = states;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Entry 0 is not a cell, so an array of length 5 gives 4 cells.
		return (states == null) ? 0 : states.length - 1;
	}

	@Override
	public Object getItem(int i) {
		// Uses the same one-entry shift as getCount and returns null for a position past the end.
		return (states == null || states.length <= i + 1) ? null : states[i + 1];
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		// Only a newly created view gets these settings; a recycled view keeps the fixed
		// cellHeight it was given.
		ImageView imageview = view == null ? new ImageView(viewgroup.getContext()) : (ImageView)view;
		if (view == null) {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
			imageview.setLayoutParams(params);
			imageview.setAdjustViewBounds(false);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		Drawable drawable = defaultDrawable;
		if (states[i + 1] == 1) {
			drawable = knownDrawable;
		} else if (states[i + 1] == 0) {
			drawable = unknownDrawable;
		}
		// states[0] holds the position of the current cell
		if (i + 1 == states[0]) {
			drawable = currentDrawable;
		}
		imageview.setImageDrawable(drawable);
		return imageview;
	}
}
