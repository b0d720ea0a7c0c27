/*
 * Backs QuickContactBadge with the framework badge. It builds an android.widget.QuickContactBadge
 * from the same context, attributes and style, and forwards the image view and the contact URI to
 * it, so the wrapping layout shows and taps the framework widget.
 */
package com.raldario.dialer.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The contact badge on the framework's {@link android.widget.QuickContactBadge}.
 */
public class ContactBadge extends ContactBadgeContract {

	private final android.widget.QuickContactBadge frameworkBadge;

	public ContactBadge(Context context, AttributeSet attrs, int defStyle,
			QuickContactBadge topBadge) {
		super(context, attrs, defStyle, topBadge);
		frameworkBadge = new android.widget.QuickContactBadge(context, attrs,
				defStyle);
	}

	@Override
	public ImageView getImageView() {
		return frameworkBadge;
	}

	@Override
	public void assignContactUri(Uri uri) {
		frameworkBadge.assignContactUri(uri);
	}
}
