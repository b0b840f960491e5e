/*
 * Button that applies a FontManager typeface chosen by the fontNr attribute (default 0) or by the
 * ordinal of a FontManager.Font value.
 */
package net.dalmetia.mr2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import net.dalmetia.mr2.FontManager;
import net.dalmetia.mr2.R;

/**
 * Wrapper for font tools.
 */
public class FontableButton extends Button
{
	public FontableButton(Context context)
	{
		super(context);
		// Layout previews in edit mode skip the font lookup.
		if (!isInEditMode())
		{
			setTypeface(FontManager.getTypeFace(context, 0));
		}
	}

	public FontableButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode())
		{
			initFont(context, attrs);
		}
	}

	public FontableButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Unlike the other two constructors, this one loads the font in edit mode as well.
		initFont(context, attrs);
	}

	private void initFont(Context context, AttributeSet attrs)
	{
		// Reads the FontableTextView styleable, so buttons and text views share the fontNr
		// attribute.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.FontableTextView, 0, 0);

		try
		{
			setTypeface(FontManager.getTypeFace(context, a.getInt(R.styleable.FontableTextView_fontNr, 0)));
		}
		finally
		{
			// Recycling in finally returns the TypedArray even if the font lookup throws.
			a.recycle();
		}
	}

	public void setFont(FontManager.Font newFont)
	{
		// The enum ordinal is passed as the same integer that fontNr supplies from XML.
		setTypeface(FontManager.getTypeFace(getContext(), newFont.ordinal()));
	}

}
