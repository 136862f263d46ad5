/*
 * Checks how CellNoPane joins its line, column and layer fields into one value string, pads or
 * refuses input against the set maxima, shows ALL in combo boxes, and moves focus on Enter while
 * bound to a TextFieldGroup.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import com.solrinix.swing.TextFieldGroup;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.Test;

public class CellNoPaneTest {

    @Test
    public void numberFieldsPadAndRefuse() {
        CellNoPane pane = new CellNoPane(false, CellNoPane.DEFAULT_LABEL);
        pane.setValue("010203");
        assertEquals("010203", pane.getValue());
        JTextField line = (JTextField) pane.getLine();
        line.setText("2");
        pane.setMaxLayerNo((short) 120);
        ((JTextField) pane.getLayer()).setText("5");
        assertEquals("0202005", pane.getValue());
        // A maximum line of 5 leaves one digit, so the value shrinks to 202005. 7 is above the
        // maximum and x is not a digit, so the line field keeps 2.
        pane.setMaxLineNo((short) 5);
        line.setText("7");
        line.setText("x");
        assertEquals("2", line.getText());
        assertEquals("202005", pane.getValue());

        pane.setEnabled(false);
        assertFalse(line.isEnabled());
        pane.setEditable(false);
        assertFalse(line.isEditable());
    }

    @Test
    public void comboBoxesOfferAll() {
        CellNoPane pane = new CellNoPane(true, CellNoPane.DEFAULT_LABEL);
        pane.setValue("1200305");
        assertEquals("1200305", pane.getValue());
        ((JComboBox) pane.getColumn()).setSelectedItem(CellNoPane.ALL);
        assertEquals("120__05", pane.getValue());
    }

    @Test
    public void enterMovesToTheNextBoundField() {
        final StringBuilder focused = new StringBuilder();
        JTextField[] fields = new JTextField[3];
        for (int i = 0; i < 3; i++) {
            final int index = i;
            fields[i] = new JTextField() {
                public boolean requestFocusInWindow() {
                    focused.append(index);
                    return true;
                }
            };
        }
        CellNoPane pane = new CellNoPane("库位", CellNoPane.DEFAULT_LABEL, fields);
        TextFieldGroup group = new TextFieldGroup();
        pane.bindOn(group);
        // Enter on each field focuses the next, giving indices 1 and 2, and on the last field
        // moves nowhere. After unbindFrom, Enter no longer moves focus.
        enter(fields[0]);
        enter(fields[1]);
        enter(fields[2]);
        assertEquals("12", focused.toString());
        pane.unbindFrom(group);
        enter(fields[0]);
        assertEquals("12", focused.toString());
    }

    private static void enter(JComponent c) {
        Action a = c.getActionMap().get(c.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
        a.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, null));
    }
}
