/*
 * Abstract contract for badge implementations: each is built with its hosting QuickContactBadge,
 * exposes an ImageView and accepts a contact URI.
 */
package com.raldario.nimbuzvoidialernew.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.raldario.dialer.widgets.contactbadge.QuickContactBadge;

/**
 * Base for contact badge implementations used by {@link QuickContactBadge}.
 */
public abstract class ContactBadgeContract {
	/**
	 * The constructor keeps none of its arguments, so subclasses must hold any they need.
	 */
	public ContactBadgeContract(Context context, AttributeSet attrs, int defStyle, QuickContactBadge topBadge) {
	}

	public abstract ImageView getImageView();

	public abstract void assignContactUri(Uri uri);
}
