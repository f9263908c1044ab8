/*
 * Checks that the backup wizard stays on its schedule page, and leaves the stored schedule
 * untouched, when Next is pressed with an invalid time. Schedule holds a UiScheduleModel in
 * memory, starting with the daily backup on at 20:00 and the advanced schedule off. The wizard is
 * built through WizardDialogFactory on the event thread. The test types 25:00 into the first plain
 * JTextField of the first page and clicks Next. It then expects a HeadlessException, a path still
 * one page long, and the very same model object in Schedule.
 */
package com.jalvelio.ui.wizard.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.schedule.UiSchedule;
import com.jalvelio.ui.schedule.UiScheduleModel;
import com.jalvelio.ui.wizard.WizardActionFactory;
import com.jalvelio.ui.wizard.WizardController;
import com.jalvelio.ui.wizard.WizardDialogFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.util.Map;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BackupSchedulePageTest {

    /** The schedule the service would hold, kept in memory. */
    private static class Schedule implements UiSchedule {
        /**
         * Read back with assertSame, so any setModel call, even with an equal model, fails the
         * test.
         */
        private UiScheduleModel model = new UiScheduleModel(new UiScheduleModel.UserModel(new ScheduleTransferModel(
                new ScheduleTransferModel.DailySchedule(true, LocalTime.of(20, 0)),
                new ScheduleTransferModel.AdvancedSchedule(false, Map.of()))),
                new UiScheduleModel.ProfileModel(Optional.empty(), Optional.empty()));

        @Override
        public UiScheduleModel getModel() {
            return model;
        }

        @Override
        public void setModel(UiScheduleModel model) {
            this.model = model;
        }
    }

    /** The wizard's side image is a blank pixel. */
    private static class BlankImages extends UiImages {
        BlankImages() {
            super(null);
        }

        @Override
        public ImageIcon getIcon(UiImage uiImage) {
            // Each call returns a new 1×1 ARGB image rather than null.
            return new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        }
    }

    /** The first day's times field: the spinners' fields are JFormattedTextFields. */
    private static JTextField firstDayField(Container container) {
        for (Component component : container.getComponents()) {
            // Exact class, not instanceof: JFormattedTextField extends JTextField, so instanceof
            // would stop at a spinner's field.
            if (component.getClass() == JTextField.class) {
                return (JTextField) component;
            }
            if (component instanceof Container) {
                JTextField field = firstDayField((Container) component);
                if (field != null) {
                    return field;
                }
            }
        }
        // null when no plain JTextField exists; setText on it would then throw
        // NullPointerException.
        return null;
    }

    @Test
    void nextWithAnInvalidTimeStaysOnTheSchedulePage() throws Exception {
        // Headless, as the build runs, the error dialog throws instead of waiting for a click.
        assumeTrue(GraphicsEnvironment.isHeadless(), "the error dialog would wait for a click");
        Schedule schedule = new Schedule();
        // Kept to prove by identity that the failed Next saved nothing.
        UiScheduleModel saved = schedule.getModel();
        UiStyles.WizardStyle style = new UiStyles().getWizard();
        BackupWizardModel model = new BackupWizardModel(new BackupScheduleModel(schedule), null);
        SwingUtilities.invokeAndWait(() -> {
            // The wizard's UI is cast to WizardController for its page path and Next button.
            WizardController wizard = (WizardController) new WizardDialogFactory(StringResource.UNUSED, new BlankImages(),
                    new WizardActionFactory(StringResource.UNUSED)).createWizard(UiText.literal("backup"), style,
                    new BackupWizardPageFactory(StringResource.UNUSED, model, null, style, null)).getUI();
            // Hour 25 lies outside 0 to 23.
            firstDayField(wizard.getPath().get(0)).setText("25:00");

            // This runs on the event thread inside invokeAndWait, and doClick notifies listeners
            // synchronously, so the exception reaches assertThrows.
            assertThrows(HeadlessException.class, wizard.getNextBtn()::doClick);
            // One page on the path means Next did not advance.
            assertEquals(1, wizard.getPath().size());
            assertSame(saved, schedule.getModel());
        });
    }
}
