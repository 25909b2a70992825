package com.zensaro.client.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.zensaro.client.android.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * osmdroid resource proxy that prefers the app's own resources over the library defaults. For each
 * requested string, bitmap or drawable it uses reflection to find a field with the same name as
 * the enum constant in the app's generated R.string or R.drawable class, then loads that resource
 * from the stored context. If any exception is thrown, such as when no field has that name, it
 * falls back to DefaultResourceProxyImpl.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context mContext;

    public ResourceProxyImpl(final Context pContext) {
        super(pContext);
        mContext = pContext;
    }

    @Override
    public String getString(final ResourceProxy.string pResId) {
        try {
            // Reads the static int of the field whose name equals the enum constant, so a constant
            // named X maps to R.string.X only when the names match exactly.
            final int resId = R.string.class.getDeclaredField(pResId.name()).getInt(null);
            return mContext.getString(resId);
        } catch (final Exception e) {
            // Do nothing
        }
        return super.getString(pResId);
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
        try {
            final int resId = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
            // Only an exception triggers the fallback below; a null result from decodeResource is
            // returned as it is.
            return BitmapFactory.decodeResource(mContext.getResources(), resId);
        } catch (final Exception e) {
            // Do nothing
        }
        return super.getBitmap(pResId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
    	Drawable result;
        try {
        	// Same reflective lookup as getBitmap, but the fallback is chosen inside the catch and
        	// a single return is used.
        	final int resId = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
            result = mContext.getResources().getDrawable(resId);
        } catch (final Exception e) {
        	// fall back to the default resources
        	result = super.getDrawable(pResId);
        }
        return result;
    }

}
