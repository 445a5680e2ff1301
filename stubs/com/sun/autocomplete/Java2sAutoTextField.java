/*
 * Stand-in for an outside auto-completing text field that no package registry serves: a small
 * working replacement written from its callers (ServerInfoPanel), not the original code.
 */
package com.sun.autocomplete;

import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that completes what is typed to the first entry of its list that begins with it,
 * the completed part selected. When strict, only text that begins an entry is taken.
 */
public class Java2sAutoTextField extends JTextField {

	private List<String> entries;
	private boolean strict = true;

	public Java2sAutoTextField(List<String> entries) {
		this.entries = entries;
		setDocument(new CompletingDocument());
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	private class CompletingDocument extends PlainDocument {
		@Override
		public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
			String text = getText(0, getLength());
			String typed = text.substring(0, offset) + str + text.substring(offset);
			for (String entry : entries) {
				if (entry.startsWith(typed)) {
					super.remove(0, getLength());
					super.insertString(0, entry, attributes);
					setCaretPosition(entry.length());
					moveCaretPosition(offset + str.length());
					return;
				}
			}
			if (strict) {
				getToolkit().beep();
			} else {
				super.insertString(offset, str, attributes);
			}
		}
	}
}
