package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Stand-in for ExpandableFab of com.nambimobile.widgets:expandable-fab, which no registry serves:
 * a FloatingActionButton whose click expands or collapses its options, the other views of its parent.
 * Hiding it collapses them too.
 */
public class ExpandableFab extends FloatingActionButton
{
	public ExpandableFab (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean getEfabEnabled ()
	{
		return isEnabled();
	}

	public void setEfabEnabled (boolean enabled)
	{
		setEnabled(enabled);
	}

	@Override
	public boolean performClick ()
	{
		setExpanded(!isExpanded());
		return super.performClick();
	}

	@Override
	public void hide ()
	{
		setExpanded(false);
		super.hide();
	}

	@Override
	public boolean setExpanded (boolean expand)
	{
		ViewGroup options = (ViewGroup)getParent();
		for (int i = 0; i < options.getChildCount(); i++)
		{
			if (options.getChildAt(i) != this)
			{
				options.getChildAt(i).setVisibility(expand ? VISIBLE : GONE);
			}
		}
		return super.setExpanded(expand);
	}
}
