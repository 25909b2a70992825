// Stand-in for the OpenGPX library's ResourceHelper: looks up a drawable of the app by its
// resource name and hands it back scaled to the size asked for.
package com.opengpx.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ResourceHelper {

	private final Context context;

	public ResourceHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the drawable named name, scaled to width by height pixels, or null when the app has
	 * no drawable of that name.
	 */
	public Drawable getDrawable(String name, int width, int height) {
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(res, Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
