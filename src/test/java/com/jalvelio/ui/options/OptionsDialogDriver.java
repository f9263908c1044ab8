/*
 * Run as a standalone program, it opens the options dialog at its schedule page, sets the daily
 * backup and presses OK. main exits with 0 when the dialog closed, 1 when it stayed open, and 2 on
 * any exception or error. saveThroughDialog builds settings and schedule objects on a RestTemplate
 * aimed at args[0] and opens the dialog on the event thread. It polls for a showing JDialog, fills
 * the hour, minute and enabled controls found by component name, clicks the button labelled with
 * the ui.ok string, then polls again for the dialog to close. find and findIn search the component
 * tree depth first.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.ConnectedUiSettingsDefaults;
import com.jalvelio.ui.settings.SchedulerActiveSetting;
import com.jalvelio.ui.settings.SchedulerTimeSetting;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Run by OptionsDialogIT under Xvfb: opens the options dialog at its schedule page against the
 * service at args[0], sets the daily backup on at args[1]:args[2] and presses OK.
 */
public final class OptionsDialogDriver {

    public static void main(String[] args) {
        try {
            System.exit(saveThroughDialog(args) ? 0 : 1);
        } catch (Throwable e) {
            e.printStackTrace();
            // A separate code keeps a crash apart from a dialog that merely stayed open.
            System.exit(2);
        }
    }

    /** Whether the dialog closed after OK. */
    private static boolean saveThroughDialog(String[] args) throws Exception {
        RestTemplate rest = new RestTemplate();
        // Each Jackson converter is given the mapper from ObjectMapperFactory, so JSON bodies are
        // read and written with it rather than the default mapper.
        rest.getMessageConverters().stream().filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .forEach(c -> ((MappingJackson2HttpMessageConverter) c).setObjectMapper(new ObjectMapperFactory().createMapper()));
        RestEndPoint endPoint = RestEndPoint.fixed(args[0]);
        ConnectedUiSettings settings = new ConnectedUiSettings(rest, endPoint, new ConnectedUiSettingsDefaults(rest, endPoint));
        StringResource strRes = new PropertiesStringResource();
        OptionsDialog dialog = new OptionsDialog(strRes, new EventBus(), settings,
                new ConnectedUiSchedule(endPoint, rest, settings, new SchedulerActiveSetting(), new SchedulerTimeSetting()),
                List.of(new BackupSchedulePageFactory(strRes)));
        JFrame frame = new JFrame();
        // invokeLater returns at once, leaving this thread free to poll for the dialog while the
        // event thread opens it.
        SwingUtilities.invokeLater(() -> dialog.openAtBackupSchedulePage(frame.getContentPane()));
        JDialog shown = null;
        // 100 polls of 200 ms give the dialog up to 20 seconds to appear, and the last showing
        // JDialog found wins. If none shows, options stays null, the find below throws, and main
        // exits with 2.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(200);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    shown = (JDialog) window;
                }
            }
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        JDialog options = shown;
        // invokeAndWait keeps Swing access on the event thread and has the values in place before
        // OK is clicked. A non-numeric args[1] or args[2] throws NumberFormatException, which ends
        // in exit code 2.
        SwingUtilities.invokeAndWait(() -> {
            find(options, c -> "dailyHour".equals(c.getName()), JSpinner.class).setValue(Integer.valueOf(args[1]));
            find(options, c -> "dailyMinute".equals(c.getName()), JSpinner.class).setValue(Integer.valueOf(args[2]));
            find(options, c -> "dailyEnabled".equals(c.getName()), JCheckBox.class).setSelected(true);
        });
        // OK is matched by the same localized text the dialog shows. invokeLater lets this thread
        // start polling for the close at once.
        SwingUtilities.invokeLater(() -> find(options, c -> c instanceof AbstractButton
                && strRes.getString("ui.ok").equals(((AbstractButton) c).getText()), AbstractButton.class).doClick());
        for (int i = 0; i < 100 && options.isShowing(); i++) {
            Thread.sleep(200);
        }
        // True only if the dialog was hidden within the second 20-second window.
        return !options.isShowing();
    }

    private static <T> T find(Container container, Predicate<Component> test, Class<T> type) {
        // Throws IllegalStateException naming the wanted type when nothing matches. A match of
        // another type fails the cast instead.
        return findIn(container, test).map(type::cast).orElseThrow(() -> new IllegalStateException("not found: " + type));
    }

    private static Optional<Component> findIn(Container container, Predicate<Component> test) {
        // Each child is tested before its own children, so the first match in component order,
        // depth first, is returned.
        for (Component child : container.getComponents()) {
            if (test.test(child)) {
                return Optional.of(child);
            }
            if (child instanceof Container) {
                Optional<Component> found = findIn((Container) child, test);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
