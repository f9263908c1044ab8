/*
 * Text document that accepts only digit strings and, if maxLen is positive, only inserts that keep
 * the length within maxLen.
 */
package com.jalvelio.ui;

import com.google.common.base.CharMatcher;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberDocument
extends PlainDocument
{

	private int maxLen = 0;

	public NumberDocument(int maxLen)
	{
		this.maxLen = maxLen;
	}

	@Override
	public void insertString(int pos, String str, AttributeSet attributeSet) throws BadLocationException
	{
		if (str.length() > 0)
		{
			if (!CharMatcher.digit().matchesAllOf(str))
				return;
			// Too-long inserts are dropped whole: with maxLen 4 and 3 characters present,
			// inserting 12 is rejected.
			if (maxLen > 0)
				if (getLength() + str.length() > maxLen)
					return;
		}

		super.insertString(pos, str, attributeSet);
	}
}
