package app.settings;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeActivity extends AppCompatActivity {
	// Called on post create to finish window setup:
	// - apply window insets as padding of the content parent
	// - set the window background drawable to the root view
	// - set native parent background
	// - apply action bar inset for Android 15
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Setup runs after onCreate so the subclass has already called setContentView and the
		// content view has its parent.
		super.onPostCreate(savedInstanceState);

		View rootView = findViewById(android.R.id.content);
		setupEdgeToEdge(rootView);
		applyWindowBackground(rootView);
		padActionBarInset(rootView);
	}

	/**
	 * On API 35 and above the action bar height becomes the content's top padding, replacing any
	 * padding already set on it.
	 */
	private void padActionBarInset(View view) {
		// Apply the action bar size as top padding of the root view
		if (Build.VERSION.SDK_INT < 35) {
			return;
		}
		TypedValue actionBarSize = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true)) {
			int size = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
			view.setPadding(0, size, 0, 0);
		}
	}

	private void applyWindowBackground(View view) {
		// Apply the same window background to the root view.
		TypedValue windowBackground = new TypedValue();
		TypedValue parentBackground = new TypedValue();

		// Set the window background
		if (getTheme().resolveAttribute(android.R.attr.windowBackground, windowBackground, true)) {
			// Color values are set as colors directly; any other resolved value is loaded as a
			// drawable through its resource id.
			if (windowBackground.type >= TypedValue.TYPE_FIRST_COLOR_INT && windowBackground.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				// Colors
				view.setBackgroundColor(windowBackground.data);
			} else {
				view.setBackground(ResourcesCompat.getDrawable(getResources(), windowBackground.resourceId, getTheme()));
			}
		}

		// Set the parent background
		if (getTheme().resolveAttribute(AttrIds.parentBackgroundAttr, parentBackground, true)) {
			// The parent gets a plain color, so this attribute is expected to resolve to a color
			// value.
			View parent = (View) view.getParent();
			parent.setBackgroundColor(parentBackground.data);
		}
	}

	/**
	 * The listener goes on the content view's parent, so padding there keeps the content clear of
	 * the system bars while the window still draws edge to edge.
	 */
	private void setupEdgeToEdge(View view) {
		// Apply the system bar insets as paddings on the parent of the content view
		View outerView = (View) view.getParent();
		ViewCompat.setOnApplyWindowInsetsListener(outerView, EdgeToEdgeActivity::applyWindowInsets);
	}

	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
		// Only the system bar insets taken here become padding; cutouts or the keyboard are not
		// included unless that type covers them.
		Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
		return WindowInsetsCompat.CONSUMED;
	}
}
