/*
 * Links components into a sequence by binding Enter in each one's focused input map to one shared
 * action. That action moves focus to the component added after the source. Enter in the last
 * component does nothing.
 */
package com.solrinix.swing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 一组依次排列的输入框：在一个输入框中回车，焦点移到组中的下一个输入框。
 */
public class TextFieldGroup {
    private static final String NEXT = "TextFieldGroup.next";
    private final List inputs = new ArrayList();

    private final Action next = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // indexOf uses equals, so a component added twice resolves to its first position.
            int i = inputs.indexOf(e.getSource());
            if (i >= 0 && i + 1 < inputs.size())
                ((JComponent) inputs.get(i + 1)).requestFocusInWindow();
        }
    };

    public void addInput(JComponent input) {
        inputs.add(input);
        // This shadows the component's own Enter binding, such as a text field's action event.
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), NEXT);
        input.getActionMap().put(NEXT, next);
    }

    public void removeInput(JComponent input) {
        inputs.remove(input);
        // Only the component-level entry is removed, so an inherited Enter binding applies again.
        input.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        input.getActionMap().remove(NEXT);
    }
}
