package com.torlazo.hpe;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/** Android's rule for implicit service intents: refused only from target SDK 21 on. */
@Implements(className = "android.app.ContextImpl")
public class ShadowImplicitServiceIntent extends ShadowContextImpl {
	@RealObject
	private Context context;

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
