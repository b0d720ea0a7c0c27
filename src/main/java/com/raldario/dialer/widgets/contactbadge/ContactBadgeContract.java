/*
 * Abstract base whose subclasses supply an ImageView and accept a contact Uri.
 */
package com.raldario.dialer.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ContactBadgeContract {

    /**
     * The body is empty, so subclasses must keep any of these arguments they need.
     */
    public ContactBadgeContract(Context context, AttributeSet attrs,
                                int defStyle, QuickContactBadge quickContactBadge) {
    }


    public abstract ImageView getImageView();

    public abstract void assignContactUri(Uri contactUri);
}
