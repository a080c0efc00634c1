package it.resis.elios4you.framework.utilities;

import android.view.View;
import android.widget.ImageView;

public class SystemUtilities {

	/**
	 * Pictures (SVG) are drawn only on a software layer.
	 */
	public static void setImageViewLayerType(ImageView imageView) {
		imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
