/*
 * Reads and writes the schedule over REST at "/schedule" under the endpoint's base URI. getModel()
 * combines the user schedule fetched from the server with the profile's scheduler settings, which
 * are read locally from ConnectedUiSettings. Each getModel() call makes a fresh GET, and each
 * setModel() call PUTs the transfer model built from the given UiScheduleModel. beginTransaction()
 * hands this object and the lazy flag to a UiScheduleTransaction. Spring creates the class as a
 * component through constructor injection.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.SchedulerActiveSetting;
import com.jalvelio.ui.settings.SchedulerTimeSetting;
import com.jalvelio.util.type.HourMinute;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ConnectedUiSchedule implements UiSchedule {
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	private final ConnectedUiSettings settings;
	private final SchedulerActiveSetting schedulerActiveSetting;
	private final SchedulerTimeSetting schedulerTimeSetting;

	@Autowired
	public ConnectedUiSchedule(final RestEndPoint restEndPoint,
			final RestTemplate restTemplate,
			final ConnectedUiSettings settings,
			final SchedulerActiveSetting schedulerActiveSetting,
			final SchedulerTimeSetting schedulerTimeSetting) {
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.settings = settings;
		this.schedulerActiveSetting = schedulerActiveSetting;
		this.schedulerTimeSetting = schedulerTimeSetting;
	}

	@Override
	public UiScheduleModel getModel() {
		// Both profile values are Optional because the profile may not set them; they go into the
		// ProfileModel unchanged.
		final Optional<Boolean> active = this.schedulerActiveSetting.getProfiledValue(this.settings);
		final Optional<HourMinute> time = this.schedulerTimeSetting.getProfiledValue(this.settings);
		// A blocking HTTP call on every invocation; failures surface as RestTemplate exceptions to
		// the caller.
		final ScheduleTransferModel txModel = this.restTemplate
				.getForObject(this.restEndPoint.getBaseUri() + "/schedule", ScheduleTransferModel.class);

		return new UiScheduleModel(new UiScheduleModel.UserModel(txModel),
				new UiScheduleModel.ProfileModel(active, time));
	}

	@Override
	public void setModel(final UiScheduleModel model) {
		// Only the result of toTransferModel() is sent, so whatever that conversion leaves out is
		// not stored on the server.
		final ScheduleTransferModel txModel = model.toTransferModel();

		this.restTemplate.put(this.restEndPoint.getBaseUri() + "/schedule", txModel);
	}

	public UiScheduleTransaction beginTransaction(final boolean lazy) {
		return new UiScheduleTransaction(this, lazy);
	}
}
