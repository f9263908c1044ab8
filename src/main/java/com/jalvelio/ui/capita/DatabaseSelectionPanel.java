/*
 * Builds its check boxes once, in the constructor, from the controller's current databases and
 * saved selection. A later setModel does not change an existing panel. Save collects the checked
 * databases and hands them to DatabaseSelectionController.save. A failed save is reported in an
 * error dialog.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * One check box per database of the selected server; Save stores the checked ones.
 */
class DatabaseSelectionPanel extends JPanel {

    DatabaseSelectionPanel(StringResource strRes, DatabaseSelectionController controller,
            FileChooserFactory fileChooserFactory) {
        super(new MigLayout("wrap 1, fillx"));
        setBackground(Color.WHITE);
        // A LinkedHashMap keeps the check boxes in the order the controller returns the databases.
        // It also maps each box back to its database when saving.
        Map<CapitaBaseDatabaseModel, JCheckBox> boxes = Maps.newLinkedHashMap();
        for (CapitaBaseDatabaseModel database : controller.getDatabases()) {
            JCheckBox box = new JCheckBox(database.getName(), controller.isSelected(database));
            box.setOpaque(false);
            boxes.put(database, box);
            add(box);
        }
        // With no databases, whether from a failed lookup or a null model, a retrieval-failed note
        // replaces the list. Save stays available.
        if (boxes.isEmpty()) {
            add(new JLabel(strRes.getString("capita.data.retrieve.failed")));
        }
        JButton save = new JButton(strRes.getString("capita.btn.save"));
        save.addActionListener(e -> {
            // The button is disabled while the request is pending, so repeated clicks cannot queue
            // overlapping saves. It is re-enabled in the result handler whether the save succeeded
            // or not.
            save.setEnabled(false);
            // Only boxes checked at click time count. Unchecked databases are left out and so are
            // dropped from the stored selection.
            Set<CapitaBaseDatabaseModel> selected = boxes.entrySet().stream()
                    .filter(entry -> entry.getValue().isSelected()).map(Map.Entry::getKey).collect(Collectors.toSet());
            controller.save(selected, saved -> {
                save.setEnabled(true);
                if (!saved) {
                    JOptionPane.showMessageDialog(this, strRes.getString("capita.save.failed"),
                            strRes.getString("capita.server.saving.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        });
        add(save, "gaptop 10");
    }
}
