/*
 * Inflates the row layout into itself, keeps references to its views and exposes setters that
 * update them. The icon is redrawn whenever its resource or its tint changes. Each redraw asks
 * SvgCache for the SVG with black swapped for the tint, so each resource and tint pair is rendered
 * once and then reused.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

/**
 * One row of an energy list: icon, title, state, value, signal level, timer and updating marks.
 * The icon is a raw SVG drawn in black, shown in the tint colour.
 */
public class EnergyListItem extends LinearLayout {

	private final ImageView icon;
	private final TextView title;
	private final TextView state;
	private final TextView value;
	private final TextView timer;
	private final ProgressBar signal;
	private final ProgressBar updating;

	/**
	 * Zero means no icon, and the image is then cleared.
	 */
	private int iconId = 0;
	/**
	 * Opaque black, the drawn colour itself, so the default tint leaves the icon as drawn.
	 */
	private int iconTint = 0xff000000;

	public EnergyListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// setPadding takes pixels, so 16 is not scaled by screen density.
		setPadding(16, 16, 16, 16);
		// With attachToRoot true, the layout's views are added under this row, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.energy_list_item, this, true);
		icon = (ImageView) findViewById(R.id.imageViewIcon);
		title = (TextView) findViewById(R.id.textViewTitle);
		state = (TextView) findViewById(R.id.textViewState);
		value = (TextView) findViewById(R.id.textViewValue);
		timer = (TextView) findViewById(R.id.textViewTimer);
		signal = (ProgressBar) findViewById(R.id.progressBarSignal);
		updating = (ProgressBar) findViewById(R.id.progressBarUpdating);
		// The icon shows a PictureDrawable, so it gets the software layer described in
		// SystemUtilities.
		SystemUtilities.setImageViewLayerType(icon);
		// a row that the code never titles takes its title from android:text
		int titleId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
		// 0 when android:text is absent or holds a literal string instead of a resource.
		if (titleId != 0)
			title.setText(titleId);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setValue(String text) {
		value.setText(text);
	}

	public void setState(String text) {
		state.setText(text);
	}

	/**
	 * A raw SVG resource id, 0 for none.
	 */
	public void setIcon(int rawId) {
		iconId = rawId;
		drawIcon();
	}

	public void setIconTint(int color) {
		iconTint = color;
		drawIcon();
	}

	private void drawIcon() {
		// Id 0 clears the image. If SvgCache fails, it returns null, which also leaves the image
		// empty.
		icon.setImageDrawable(iconId == 0 ? null : SvgCache.getSvgPictureDrawable(getResources(), iconId, 0xff000000, iconTint));
	}

	/**
	 * 0 (offline) to 4.
	 */
	public void setSignal(int level) {
		// Shown on first use. Nothing in this class hides it again.
		signal.setVisibility(View.VISIBLE);
		// The level is passed unchanged. RedCap.getSignalQuality, for example, gives 0 to 4.
		signal.setProgress(level);
	}

	public void setTimerVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden timer takes no space in the row.
		timer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setUpdating(boolean isUpdating) {
		updating.setVisibility(isUpdating ? View.VISIBLE : View.GONE);
	}
}
