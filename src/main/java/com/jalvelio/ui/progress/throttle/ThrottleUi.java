/*
 * Builds a panel with three exclusive choices for the network limit: the timetable, unlimited, or
 * a fixed speed entered in KB/s. On OK it turns the choice into a ThrottleSetting and passes it to
 * the Controller. The panel is built lazily by getPanel, and most setters use components made
 * there, so getPanel must run first. After a click the OK button stays disabled until
 * throttleUpdated hides the panel, re-enables it and notifies every listener.
 */
package com.jalvelio.ui.progress.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ThrottleUi {
	/**
	 * The spinner counts kilobytes per second, so its upper bound is the int limit.
	 */
	private static final int SPINNER_MAX = Integer.MAX_VALUE;

	private final List<ThrottleEventListener> listenerList = Lists.newArrayList();
	
	private final StringResource strRes;
	private final ByteSpeedFormatter speedFormatter;
	
	private JPanel p;
	
	private Controller controller;

	private JLabel heading;
	private JLabel timetableLabel, unlimitedLabel;

	private JLabel overrideLabel;

	private JButton btnOk;
	
	private JRadioButton timetableRadio, unlimitedRadio, overrideRadio;
	private JSpinner overrideSpinner;

	public ThrottleUi(ByteSpeedFormatter speedFormatter, StringResource strRes) {
		this.speedFormatter = speedFormatter;
		this.strRes = strRes;
	}
	
	void throttleUpdated(boolean success) {
		// The success flag does not change what happens here; the panel is hidden and listeners
		// are notified either way.
		getPanel().setVisible(false);
		btnOk.setEnabled(true);
		for (ThrottleEventListener listener : listenerList)
			listener.updated();
	}
	
	public void addThrottleEventListener(ThrottleEventListener listener) {
		listenerList.add(listener);
	}
	
	public enum ThrottleCommand {
		/**
		 * Remove throttle
		 */
		REMOVE,
		/**
		 * Change to specified value
		 */
		CHANGE,
		/**
		 * No limit on transfers. Don't remove throttle.
		 */
		UNLIMITED
	}
	
	public interface Controller {
		void setThrottle(ThrottleSetting setting);
	}
	
	public interface ThrottleEventListener {
		/**
		 * Notification that the throttle was updated.
		 */
		void updated();
	}
	
	public static class ThrottleSetting {
		private final ThrottleCommand command;
		private final long value;

		private ThrottleSetting(ThrottleCommand command, long value) {
			this.command = command;
			this.value = value;
		}

		public ThrottleCommand getCommand() {
			return command;
		}

		public long getValue() {
			return value;
		}
	}
	
	/**
	 * @return panel
	 */
	public JPanel getPanel() {
		// Built once on first call; the later setters rely on the components created here.
		if (p == null)
			p = createMain();
		return p;
	}
	
	public void setTimetable(boolean enabled) {
		// When the timetable option is hidden while selected, unlimited is selected instead, so no
		// hidden option stays chosen.
		if (!enabled && timetableRadio.isSelected()) {
			unlimitedRadio.setSelected(true);
		}
		timetableRadio.setVisible(enabled);
		timetableLabel.setVisible(enabled);
	}
	
	/**
	 * Selects the option of a throttle in force: REMOVE the timetable, UNLIMITED, CHANGE the speed set.
	 */
	public void select(ThrottleCommand command) {
		(command == ThrottleCommand.REMOVE ? timetableRadio
				: command == ThrottleCommand.UNLIMITED ? unlimitedRadio : overrideRadio).setSelected(true);
	}

	public boolean hasTimetable() {
		return timetableRadio.isSelected();
	}
	
	public boolean isUnlimited() {
		return unlimitedRadio.isSelected();
	}

	public void updateTimetableSpeed(long bytesPerSecond) {
		timetableLabel.setText(MessageFormat.format(strRes.getString("ui.throttleui.timetable.0"), speedFormatter.format(bytesPerSecond)));
	}

	/**
	 * Create and return main panel
	 */
	private JPanel createMain() {
		// In MigLayout, hidemode 3 makes invisible components take no space, so hiding the
		// timetable row closes the gap.
		p = new JPanel(new MigLayout("gapy 8, insets 0 5 0 0, hidemode 3"));
		
		heading = new JLabel(strRes.getString("ui.throttleui.set.network.limit.to"));
		p.add(heading, "spanx 3, wrap");
		
		timetableRadio = new JRadioButton();
		// The timetable is the default choice, matching what reset restores.
		timetableRadio.setSelected(true);
		timetableLabel = new JLabel(strRes.getString("ui.throttleui.timetable"));
		p.add(timetableRadio);
		p.add(timetableLabel, "spanx 2, wrap");
		
		unlimitedRadio = new JRadioButton();
		unlimitedLabel = new JLabel(strRes.getString("ui.throttleui.unlimited"));
		p.add(unlimitedRadio);
		p.add(unlimitedLabel, "spanx 2, wrap");
		
		overrideRadio = new JRadioButton();
		overrideSpinner = new JSpinner();
		overrideSpinner.setModel(new SpinnerNumberModel(1024, 1, SPINNER_MAX, 1));
		overrideSpinner.setEnabled(false);
		overrideLabel = new JLabel(strRes.getString("ui.throttleui.unit"));
		// The spinner is editable only while the fixed-speed option is selected.
		overrideRadio.addChangeListener((e) ->  { overrideSpinner.setEnabled(overrideRadio.isSelected());	});
		p.add(overrideRadio);
		p.add(overrideSpinner, "width null:90:90" );
		p.add(overrideLabel, "gapleft 4, wrap");
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(timetableRadio);
		buttonGroup.add(unlimitedRadio);
		buttonGroup.add(overrideRadio);
		
		btnOk = new JButton(strRes.getString("ui.throttleui.ok"));
		p.add(btnOk, "spanx 2, ax right");
        btnOk.addActionListener(event -> {
            // Blocks repeat clicks until throttleUpdated re-enables the button.
            btnOk.setEnabled(false);
            ThrottleSetting s;
            if (timetableRadio.isSelected())
                s = new ThrottleSetting(ThrottleCommand.REMOVE, 0);
            else if (unlimitedRadio.isSelected())
                s = new ThrottleSetting(ThrottleCommand.UNLIMITED, -1);
            else {
                Integer minimum = (Integer) ((SpinnerNumberModel)overrideSpinner.getModel()).getMinimum();
                // The model does not clamp its value when the minimum is raised later, so the
                // larger of the two is used. For example, with a minimum of 10 and a value of 4,
                // 10 is sent as 10240 bytes per second.
                Integer val = minimum.compareTo((Integer) overrideSpinner.getValue()) > 0 ? minimum : (Integer) overrideSpinner.getValue();
                s = new ThrottleSetting(ThrottleCommand.CHANGE, val * 1024L);
            }
            controller.setThrottle(s);
        });
		
		reset();
		return p;
	}
	
	public void reset()
	{
		// p is already assigned by this point, so hide() inside getPanel does not rebuild the
		// panel.
		hide();
        setEnabled(true);
		timetableRadio.setSelected(true);
        overrideSpinner.setValue(1024);
        overrideSpinner.setEnabled(false);
    }

    public void setController(Controller controller) {
		this.controller = controller;
	}

	public void showTimetable(boolean show) {
		timetableRadio.setVisible(show);
	}
	
	/**
	 * In bytes per second.
	 */
	public void setMinimumSpeed(long limit) {
        SpinnerNumberModel model = (SpinnerNumberModel) overrideSpinner.getModel();
		// Converts bytes per second to whole KB/s, so 10240 becomes a minimum of 10.
		model.setMinimum((int)(limit/1024L));
	}
	
	/**
	 * @param speed in bytes
	 */
	public void setSpeed(long speed) {
		// The speed is cast to int before dividing, so 2048 bytes gives 2.
		overrideSpinner.setValue((int)speed/1024);
	}
	
	public void setEnabled(boolean enabled) {
		// Needs the panel to exist, because every component listed is created in createMain.
		p.setEnabled(enabled);
		JComponent[] comps = new JComponent[] { heading, timetableRadio, timetableLabel, unlimitedRadio, unlimitedLabel,
				overrideRadio, overrideSpinner, overrideLabel, btnOk };
		for (JComponent comp : comps)
			comp.setEnabled(enabled);
	}

	public void show() {
		getPanel().setVisible(true);
	}

	public void hide() {
		getPanel().setVisible(false);
	}
}
