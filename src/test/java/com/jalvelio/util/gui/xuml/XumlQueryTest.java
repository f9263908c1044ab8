package com.jalvelio.util.gui.xuml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.common.collect.Lists;

import java.util.List;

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

    @Test
    void parentLeavesTheOriginalQueryUnchanged() {
        JPanel form = new JPanel();
        JButton button = new JButton();
        form.add(button);
        XumlQuery query = XumlQuery.$X(button);

        query.parent("JPanel");

        assertEquals(List.of(button), Lists.newArrayList(query));
    }
}
