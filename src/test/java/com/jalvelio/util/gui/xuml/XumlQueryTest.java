/*
 * Exercises XumlQuery on Swing trees built in memory. parent climbs from a wrapped component to
 * the nearest ancestor matching a type name and returns a new query, which is empty when nothing
 * matches, and leaves the source query as it was. requestAsync on a selection of buttons hands one
 * request per button to the TextComponentI panel that holds that button.
 */
package com.jalvelio.util.gui.xuml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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

        // Lists.newArrayList drains the query's iterator, so this compares its whole contents with
        // the lone button.
        assertEquals(List.of(button), Lists.newArrayList(query));
    }

    @Test
    void requestAsyncFiresEachMatchThroughItsOwnForm() {
        RecordingForm first = new RecordingForm();
        RecordingForm second = new RecordingForm();
        JButton firstButton = new JButton();
        JButton secondButton = new JButton();
        first.add(firstButton);
        second.add(secondButton);
        JPanel root = new JPanel();
        root.add(first);
        root.add(second);

        // The sources are read straight after this call, so the test expects each fireRequest to
        // have run before requestAsync returns.
        XumlQuery.$X(root, "JButton").requestAsync("save");

        assertEquals(List.of(firstButton), first.sources);
        assertEquals(List.of(secondButton), second.sources);
    }

    /**
     * Records the source of every request it receives, showing which button was routed to which
     * form; refresh does nothing.
     */
    private static class RecordingForm extends JPanel implements TextComponentI {
        private final List<Object> sources = new ArrayList<>();

        @Override
        public void fireRequest(TextRequest request) {
            sources.add(request.getSource());
        }

        @Override
        public void fireRefresh() {
        }
    }
}
