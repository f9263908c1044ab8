/*
 * Builds the network utilisation options page. create makes a UiThrottleController over a fresh
 * UiThrottleModel, loads it, and wraps it in a ThrottlePage. That page's panel shows the weekly
 * limit grid, one radio button and speed field per limit id, and clear and defaults buttons.
 * Pressing or dragging over the grid paints hour cells with the limit chosen by the radio buttons.
 * validate parses every speed field, and save then hands each parsed speed to the controller
 * before calling its save; when the profile model is on, the panel's controls are disabled and a
 * label states the profile's limit.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionsPage;
import com.jalvelio.ui.options.OptionsPageContext;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.ConnectionTransferLimitEnabledSetting;
import com.jalvelio.ui.settings.ConnectionTransferLimitSetting;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.springframework.web.client.RestTemplate;

/**
 * The network utilisation page: the weekly grid of speed limits and the speed of each limit, read
 * from the service's /throttle when the dialog opens and posted back on OK. While a profile fixes
 * the transfer limit the page only shows it.
 */
@org.springframework.stereotype.Component
class ThrottlePageFactory implements OptionsPage.Factory {
    /**
     * Limit ids start at 1, and each id indexes LIMIT_COLOURS at id - 1, so the colour array must
     * have at least as many entries as there are ids.
     */
    private static final int[] LIMIT_IDS = {1, 2, 3};
    /**
     * Background of each limit's radio button and of grid cells holding that id.
     */
    private static final Color[] LIMIT_COLOURS = {new Color(0xB7E1A1), new Color(0xFFE08A), new Color(0x9CC3E6)};

    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final ConnectionTransferLimitEnabledSetting limitEnabledSetting;
    private final ConnectionTransferLimitSetting limitSetting;
    private final ThrottleScheduleMapper throttleScheduleMapper;

    ThrottlePageFactory(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint,
                        ConnectionTransferLimitEnabledSetting limitEnabledSetting, ConnectionTransferLimitSetting limitSetting,
                        ThrottleScheduleMapper throttleScheduleMapper) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.limitEnabledSetting = limitEnabledSetting;
        this.limitSetting = limitSetting;
        this.throttleScheduleMapper = throttleScheduleMapper;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.NETWORK_UTILISATION_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        // A new model and controller per page, built on the context's settings; load runs before
        // the page constructor reads the table model and speed limits from the controller.
        UiThrottleController controller = new UiThrottleController(strRes, new UiThrottleModel(restTemplate, restEndPoint,
                context.getSettings(), limitEnabledSetting, limitSetting, throttleScheduleMapper));
        controller.load();
        return new ThrottlePage(controller);
    }

    private class ThrottlePage implements OptionsPage {
        private final UiThrottleController controller;
        /**
         * One full-width column; the second row, which holds the grid, takes the spare height.
         */
        private final JPanel panel = new JPanel(new MigLayout("ins 5, fill, wrap 1", "[grow, fill]", "[][grow, fill][]"));
        /**
         * Keyed by limit id in insertion order 1, 2, 3, so save passes speeds to the controller in
         * that order.
         */
        private final Map<Integer, JTextField> speedFields = new LinkedHashMap<>();

        ThrottlePage(UiThrottleController controller) {
            this.controller = controller;
            JTable table = new JTable(controller.createTableModel());
            table.setRowSelectionAllowed(false);
            table.getTableHeader().setReorderingAllowed(false);
            table.setDefaultRenderer(Integer.class, new LimitRenderer());
            // Every column after the first gets the same narrow width; column 0 is widened
            // separately below.
            for (int col = 1; col < table.getColumnCount(); ++col) {
                table.getColumnModel().getColumn(col).setPreferredWidth(22);
            }
            table.getColumnModel().getColumn(0).setPreferredWidth(45);
            // One listener serves press and drag: a press is treated as a drag over one cell, so
            // clicking or dragging paints each cell under the pointer with the selected limit.
            // Column 0, points outside any row (rowAtPoint gives -1) and a disabled table are
            // skipped.
            MouseAdapter paint = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    mouseDragged(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    int row = table.rowAtPoint(e.getPoint());
                    int col = table.columnAtPoint(e.getPoint());
                    if (table.isEnabled() && row >= 0 && col > 0) {
                        table.setValueAt(controller.getSelectedLimit(), row, col);
                    }
                }
            };
            table.addMouseListener(paint);
            table.addMouseMotionListener(paint);

            JPanel limits = new JPanel(new MigLayout("ins 0", "[][][]"));
            limits.add(new JLabel(strRes.getString("ui.throttleui.set.network.limit.to")), "span, wrap");
            ButtonGroup group = new ButtonGroup();
            for (int id : LIMIT_IDS) {
                JRadioButton radio = new JRadioButton(UiText.resource("ui.throttleui.limit.0", id).toText(strRes));
                radio.setOpaque(true);
                // id - 1 turns the 1-based limit id into a colour index.
                radio.setBackground(LIMIT_COLOURS[id - 1]);
                radio.addActionListener(e -> controller.setSelectedLimit(id));
                // Limit 1 starts selected, matching the controller call after the loop.
                radio.setSelected(id == 1);
                group.add(radio);
                OptionalLong speed = controller.getSpeedLimit(new SpeedLimitId(id));
                // The speed is divided by 1024, rounding up, for display beside the KB/s label:
                // 1500 gives (1500 + 1023) / 1024 = 2. An absent speed leaves the field empty.
                JTextField field = new JTextField(speed.isPresent() ? String.valueOf((speed.getAsLong() + 1023) / 1024) : "", 8);
                field.setToolTipText(strRes.getString("ui.throttleui.unlimited.when.empty"));
                speedFields.put(id, field);
                limits.add(radio);
                limits.add(field);
                limits.add(new JLabel(strRes.getString("ui.throttlemap.kb.per.second")), "wrap");
            }
            // setSelected fires no action event, so the controller is told about the preselected
            // limit directly.
            controller.setSelectedLimit(1);

            JButton clear = new JButton(strRes.getString("ui.throttleui.clear"));
            clear.addActionListener(e -> controller.clearEntries());
            JButton defaults = new JButton(strRes.getString("ui.throttleui.defaults"));
            defaults.addActionListener(e -> controller.resetDefaultEntries());

            panel.add(new JLabel(strRes.getString("ui.throttleui.timetable")));
            panel.add(new JScrollPane(table), "hmin 150");
            // split 3 puts the limits panel and both buttons in one row, and growx 0 keeps them
            // from stretching.
            panel.add(limits, "split 3, growx 0");
            panel.add(clear, "growx 0, aligny bottom");
            panel.add(defaults, "growx 0, aligny bottom");

            UiThrottleProfileModel profile = controller.getProfileModel();
            // Disabling runs before the profile label is added, so that label stays enabled.
            if (profile.isOn()) {
                setEnabled(panel, false);
                // Integer division truncates here: 1500 shows as 1.
                String limit = profile.getLimitInBytes().isPresent()
                        ? (profile.getLimitInBytes().getAsLong() / 1024) + " " + strRes.getString("ui.throttlemap.kb.per.second")
                        : strRes.getString("ui.throttlemap.unlimited");
                panel.add(new JLabel(UiText.resource("ui.throttleui.profiled.0", limit).toText(strRes)), "gaptop 10");
            }
        }

        /**
         * Recurses into nested containers, so the radio buttons and fields in the limits panel and
         * the table inside the scroll pane are reached as well.
         */
        private void setEnabled(java.awt.Container container, boolean enabled) {
            for (Component c : container.getComponents()) {
                c.setEnabled(enabled);
                if (c instanceof java.awt.Container) {
                    setEnabled((java.awt.Container) c, enabled);
                }
            }
        }

        @Override
        public JComponent getUI() {
            return panel;
        }

        @Override
        public void validate() throws ValidationException {
            // Parses only for the exception; the first bad field ends the check.
            for (JTextField field : speedFields.values()) {
                parseSpeed(field.getText());
            }
        }

        @Override
        public void save() {
            // Every field is parsed and passed on before controller.save runs, so save relies on
            // validate having passed; a bad field here becomes an IllegalStateException.
            try {
                for (Map.Entry<Integer, JTextField> field : speedFields.entrySet()) {
                    controller.setSpeedLimit(field.getKey(), parseSpeed(field.getValue().getText()));
                }
            } catch (ValidationException ex) {
                throw new IllegalStateException("Save called with unvalidated speeds", ex);
            }
            controller.save();
        }

        /** An empty field is unlimited, which the schedule holds as speed 0. */
        private long parseSpeed(String text) throws ValidationException {
            // Trims whitespace. A blank field gives 0, and a non-negative long is returned
            // unchanged; negatives and non-numbers such as "12a" both fall through to the
            // ValidationException, which carries the trimmed text.
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                return 0;
            }
            try {
                long speed = Long.parseLong(trimmed);
                if (speed >= 0) {
                    return speed;
                }
            } catch (NumberFormatException ex) {
                // reported below
            }
            throw new ValidationException(UiText.resource("ui.throttleui.invalid.speed", trimmed));
        }

        private class LimitRenderer extends DefaultTableCellRenderer {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                // Passing false for selected and focus keeps the cell colour to the limit colour
                // alone.
                super.getTableCellRendererComponent(table, value, false, false, row, column);
                Integer id = (Integer) value;
                // Null or out-of-range ids, such as 0 or 4, use the table background.
                setBackground(id != null && id >= 1 && id <= LIMIT_COLOURS.length ? LIMIT_COLOURS[id - 1] : table.getBackground());
                // The tooltip combines the controller's time text and speed text for the cell.
                setToolTipText(controller.getTimeString(row, column) + ": " + controller.getSpeed(row, column));
                return this;
            }
        }
    }
}
