/*
 * Builds a Swing panel from the model of a UiSchedule and writes a new model back to that
 * schedule. The constructor reads the model once and fills the widgets; after that, the widgets
 * are the only state. validate parses every day field and throws at the first time it cannot read.
 * save must come only after a validate that passed, because it parses the same text again and
 * turns any failure into an IllegalStateException. The saved model gets a new UserModel built from
 * the widgets and keeps the ProfileModel read at construction.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a backup schedule: the daily time, and the advanced times of each day of the week. Values
 * the profile fixes are shown but cannot be changed. The options dialog's schedule page and the
 * backup wizard's schedule page both use it over their schedule transaction.
 */
public class UiScheduleEditor {
    private final UiSchedule schedule;
    private final UiScheduleModel.ProfileModel profile;
    /**
     * Two columns, and only the second grows: the check boxes and day labels sit on the left, and
     * the time panel and day fields sit on the right.
     */
    private final JPanel panel = new JPanel(new MigLayout("ins 5, wrap 2", "[][grow, fill]"));
    private final JCheckBox dailyCheckBox;
    private final JSpinner hourSpinner;
    private final JSpinner minuteSpinner;
    private final JCheckBox advancedCheckBox;
    /**
     * EnumMap iterates from MONDAY to SUNDAY, so validate reports the first bad day in that order.
     */
    private final Map<DayOfWeek, JTextField> dayFields = new EnumMap<>(DayOfWeek.class);

    public UiScheduleEditor(StringResource strRes, UiSchedule schedule) {
        this.schedule = schedule;
        UiScheduleModel model = schedule.getModel();
        profile = model.getProfile();

        dailyCheckBox = new JCheckBox(strRes.getString("ui.schedule.daily"), model.isDailyEnabled());
        dailyCheckBox.setName("dailyEnabled");
        // The box can be changed only when the profile leaves the active flag to the user.
        // isDailyEnabled already returns the profile's value when it is fixed, so a disabled box
        // shows that value.
        dailyCheckBox.setEnabled(profile.getActive().isEmpty());
        LocalTime time = model.getDailyTime();
        // The spinners are limited to 0–23 and 0–59. They start from getDailyTime, which prefers
        // the profile's time.
        hourSpinner = new JSpinner(new SpinnerNumberModel(time.getHour(), 0, 23, 1));
        hourSpinner.setName("dailyHour");
        minuteSpinner = new JSpinner(new SpinnerNumberModel(time.getMinute(), 0, 59, 1));
        minuteSpinner.setName("dailyMinute");
        hourSpinner.setEnabled(profile.getTime().isEmpty());
        minuteSpinner.setEnabled(profile.getTime().isEmpty());

        JPanel timePanel = new JPanel(new MigLayout("ins 0"));
        timePanel.add(hourSpinner);
        timePanel.add(new JLabel(":"));
        timePanel.add(minuteSpinner);
        panel.add(dailyCheckBox);
        panel.add(timePanel, "growx 0, wrap");
        // One note covers both fixed values, and it shows if either one is fixed.
        if (profile.getActive().isPresent() || profile.getTime().isPresent()) {
            panel.add(new JLabel(strRes.getString("ui.schedule.fixed.by.profile")), "span, gapleft 25, wrap");
        }

        advancedCheckBox = new JCheckBox(strRes.getString("ui.schedule.advanced"), model.isAdvancedEnabled());
        panel.add(advancedCheckBox, "span, gaptop 15, wrap");
        panel.add(new JLabel(strRes.getString("ui.schedule.advanced.times")), "span, gapleft 25, wrap");
        for (DayOfWeek day : DayOfWeek.values()) {
            // A day with no entry in the map gets an empty list, so its field starts empty.
            List<LocalTime> times = model.getAdvancedTimes().getOrDefault(day, List.of());
            // LocalTime.toString gives values such as "08:30, 17:00", which parseTimes can read
            // back.
            JTextField field = new JTextField(Joiner.on(", ").join(times), 20);
            dayFields.put(day, field);
            panel.add(new JLabel(UiDayOfWeek.getDayOfWeekText(day).toText(strRes)), "gapleft 25");
            panel.add(field);
        }
        // The listener fires only on user clicks, so the next call sets the fields' first state.
        advancedCheckBox.addActionListener(e -> enableDayFields());
        enableDayFields();
    }

    private void enableDayFields() {
        // Disabled fields keep their text, and validate and save still parse them.
        dayFields.values().forEach(f -> f.setEnabled(advancedCheckBox.isSelected()));
    }

    public JComponent getUI() {
        return panel;
    }

    /**
     * Every field is parsed, whether or not advanced times are on, and the parsed times are thrown
     * away.
     */
    public void validate() throws ValidationException {
        for (JTextField field : dayFields.values()) {
            parseTimes(field.getText());
        }
    }

    /** Sets the edited schedule on the schedule this editor was built over. */
    public void save() {
        // The spinner values are Integer because each SpinnerNumberModel was built from ints. When
        // the profile fixes the time, the disabled spinners hold the profile's time, so that time
        // goes into the user model.
        UiDailySchedule daily = new UiDailySchedule(
                LocalTime.of((Integer) hourSpinner.getValue(), (Integer) minuteSpinner.getValue()), dailyCheckBox.isSelected());
        UiAdvancedSchedule advanced = new UiAdvancedSchedule(advancedCheckBox.isSelected());
        for (Map.Entry<DayOfWeek, JTextField> day : dayFields.entrySet()) {
            try {
                parseTimes(day.getValue().getText()).forEach(t -> advanced.add(day.getKey(), t));
            } catch (ValidationException ex) {
                // This is reached only when save runs without a validate that passed.
                throw new IllegalStateException("Save called with unvalidated times", ex);
            }
        }
        ScheduleTransferModel txModel = new ScheduleTransferModel(daily.toTransferModel(), advanced.toTransferModel());
        // On a UiScheduleTransaction, setModel only records the model and marks it modified until
        // commit.
        schedule.setModel(new UiScheduleModel(new UiScheduleModel.UserModel(txModel), profile));
    }

    private static List<LocalTime> parseTimes(String text) throws ValidationException {
        List<LocalTime> times = new ArrayList<>();
        // Splitting "8:15, ,17:00" gives "8:15" and "17:00"; an empty field gives an empty list.
        for (String time : Splitter.on(',').trimResults().omitEmptyStrings().split(text)) {
            try {
                // A four-character entry gets a leading zero, so "8:15" parses as 08:15. "8:5"
                // keeps three characters and fails.
                times.add(LocalTime.parse(time.length() == 4 ? "0" + time : time));
            } catch (DateTimeParseException ex) {
                // The message names the entry that could not be read.
                throw new ValidationException(UiText.resource("ui.schedule.invalid.time", time));
            }
        }
        return times;
    }
}
