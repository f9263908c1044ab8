/*
 * Turns list clicks into property changes on the shared CapitaViewController, and rebuilds its
 * list from the changes the controller fires. The list model holds one marker object for the
 * backup configuration, followed by CapitaUserServerModel entries. Selection fires a change to
 * show the backup configuration or the database selection. A double click or the add button fires
 * a change to show the server form. propertyChange keeps the entries in step with reload, add,
 * remove and repaint notices.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaUserServerModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * The navigation of a Capita module: the backup configuration, then one entry per SQL server.
 * Selecting an entry shows it on the right; double-clicking a server edits its connection, and
 * the add button starts a new one.
 */
class LeftPanel extends JPanel implements PropertyChangeListener {

    /**
     * A plain Object compared by identity, so it can never be mistaken for a server model. The
     * renderer replaces it with the localised configuration title.
     */
    private static final Object BACKUP_CONFIGURATION = new Object();

    private final CapitaViewController controller;
    private final DefaultListModel<Object> entries = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(entries);

    LeftPanel(StringResource strRes, CapitaViewController controller) {
        super(new MigLayout("insets 0, fill, wrap 1"));
        this.controller = controller;
        setBackground(Color.WHITE);
        // The marker is added first here and again after each reload, so it always heads the list.
        entries.addElement(BACKUP_CONFIGURATION);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean selected,
                    boolean focus) {
                // Servers are shown by their server name, or as an empty row when the name is
                // absent.
                Object text = value == BACKUP_CONFIGURATION ? strRes.getString("capita.backup.configuration")
                        : ((CapitaUserServerModel) value).getServer().orElse("");
                return super.getListCellRendererComponent(jList, text, index, selected, focus);
            }
        });
        list.addListSelectionListener(e -> {
            Object value = list.getSelectedValue();
            // Changes still in progress and cleared selections are ignored. This covers the add
            // button's clearSelection, so no change is fired with a null value.
            if (e.getValueIsAdjusting() || value == null) {
                return;
            }
            if (value == BACKUP_CONFIGURATION) {
                controller.firePropertyChange(CapitaUI.PROP_SHOW_SIMS_BACKUP_CONFIG, false, true);
            } else {
                controller.firePropertyChange(CapitaUI.PROP_SHOW_DATABASE_SELECTION, null, value);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Object value = list.getSelectedValue();
                // A double click acts on the value the first click already selected. Only server
                // entries react; the configuration entry does not.
                if (e.getClickCount() == 2 && value instanceof CapitaUserServerModel) {
                    controller.firePropertyChange(CapitaUI.PROP_SHOW_SERVER_CONFIG, null, value);
                }
            }
        });
        JButton add = new JButton(strRes.getString("capita.btn.add.server"));
        add.addActionListener(e -> {
            // The selection is cleared first so no entry looks selected. The null new value asks
            // for an empty form for a new server.
            list.clearSelection();
            controller.firePropertyChange(CapitaUI.PROP_SHOW_SERVER_CONFIG, null, null);
        });
        add(new JScrollPane(list), "grow, push");
        add(add, "growx");
        // The panel hears every property change the controller fires. propertyChange acts only on
        // the four names below and ignores the rest.
        controller.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case CapitaUI.PROP_RELOAD:
                // Reload leaves only the configuration marker. Servers return only through later
                // add-server notices.
                entries.removeAllElements();
                entries.addElement(BACKUP_CONFIGURATION);
                break;
            case CapitaUI.PROP_SIMS_ADD_SERVER:
                entries.addElement(evt.getNewValue());
                break;
            case CapitaUI.PROP_SIMS_REMOVE_SERVER:
                // removeElement drops the first entry equal to the given value; if none matches,
                // the list is unchanged.
                entries.removeElement(evt.getNewValue());
                break;
            case CapitaUI.PROP_REPAINT_LEFT_PANEL:
                // A repaint re-renders the rows, so edited server names appear without replacing
                // the entries.
                list.repaint();
                break;
            default:
                break;
        }
    }
}
