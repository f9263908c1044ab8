package com.jalvelio.util.gui.xuml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class XumlQueryTest {

    @Test
    void parentGivesTheNearestMatchingAncestorOrAnEmptyQuery() {
        JPanel form = new JPanel();
        JButton button = new JButton();
        form.add(button);

        assertSame(form, XumlQuery.$X(button).parent("JPanel").first());
        assertFalse(XumlQuery.$X(button).parent("JTable").iterator().hasNext());
    }
}
