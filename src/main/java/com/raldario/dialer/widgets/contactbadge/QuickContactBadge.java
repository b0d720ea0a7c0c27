package com.raldario.dialer.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A contact's picture that opens the contact when tapped. The work is done by
 * a {@link ContactBadgeContract}, whose image this layout shows.
 */
public class QuickContactBadge extends FrameLayout {

	private final ContactBadgeContract badge;

	public QuickContactBadge(Context context) {
		this(context, null);
	}

	public QuickContactBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		badge = new ContactBadge(context, attrs, defStyle, this);
		addView(badge.getImageView(), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getImageView() {
		return badge.getImageView();
	}

	public void assignContactUri(Uri uri) {
		badge.assignContactUri(uri);
	}
}
