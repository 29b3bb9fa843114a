/*
 * A WebView that passes every scroll offset change to one optional listener, with the new and old
 * offsets. The platform's own scroll handling runs first. Only one callback is held: setting
 * another replaces it, and setting null stops forwarding.
 */
package com.bd.dhakajoy;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NestedWebView extends WebView
{
	public OnScrollChangedCallback onScrollChangedCallback;

    public NestedWebView (Context context)
	{
        super(context);
	}

    public NestedWebView (Context context, AttributeSet attrs)
	{
        super(context, attrs);
	}

    public NestedWebView (Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
	}

    public OnScrollChangedCallback getOnScrollChangedCallback ()
	{
        return onScrollChangedCallback;
	}

    @Override
    public void onScrollChanged (int currentX, int currentY, int oldX, int oldY)
	{
        super.onScrollChanged(currentX, currentY, oldX, oldY);
        // Without this null check, any scroll before a callback is set would throw.
        if (onScrollChangedCallback != null)
		{
			onScrollChangedCallback.onScroll(currentX, currentY, oldX, oldY);
		}
	}

    public void setOnScrollChangedCallback (final OnScrollChangedCallback onScrollChangedCallback)
	{
        this.onScrollChangedCallback = onScrollChangedCallback;
	}

    public interface OnScrollChangedCallback
	{
		public void onScroll (int currentX, int currentY, int oldX, int oldY);
	}
}
