/*
 * A text field whose document filter builds the text an edit would produce and applies the edit
 * only if that text passes accept. Accepted text is empty, or all digits with a value no greater
 * than max. Insertions go through replace with length 0, so every edit takes one check.
 */
package com.solrinix.swing;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * 整数编辑框，可以为空。拒绝非数字的输入和超过max的数。
 */
public class ZCIntTextField extends JTextField {
    private long max;

    public ZCIntTextField(long min, long max, int columns) {
        super(columns);
        this.max = max;
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                replace(fb, offset, 0, text, attr);
            }

            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String old = fb.getDocument().getText(0, fb.getDocument().getLength());
                // For example, text "12" with "3" inserted at offset 1 gives "132", which is
                // checked before the document changes.
                String nw = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
                if (accept(nw))
                    fb.replace(offset, length, text, attrs);
            }
        });
    }

    private boolean accept(String text) {
        if (text.length() == 0)
            return true;
        for (int i = 0; i < text.length(); i++) {
            // A minus sign fails here, so negatives are never accepted. Character.isDigit also
            // accepts non-ASCII digits, which Long.parseLong reads too.
            if (!Character.isDigit(text.charAt(i)))
                return false;
        }
        try {
            // Digits beyond the long range make parseLong throw, so the edit is refused.
            return Long.parseLong(text) <= max;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * The current text is not rechecked; only later edits see the new max.
     */
    public void setMax(long max) {
        this.max = max;
    }
}
