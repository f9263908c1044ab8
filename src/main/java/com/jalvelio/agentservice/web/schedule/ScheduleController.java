/*
 * Reads and replaces the agent's scan schedule over REST at /schedule. GET copies the daily
 * schedule (an enabled flag and one time) and the advanced schedule (an enabled flag and a list of
 * times) from the service's ScheduleModel into a ScheduleTransferModel. PUT rebuilds a
 * ScheduleModel from the request through the daily and advanced editors, hands it to the service,
 * and then answers with a fresh GET.
 */
package com.jalvelio.agentservice.web.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.model.AdvancedScheduleEditor;
import com.jalvelio.service.schedule.model.DailyScheduleEditor;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelEditor;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/schedule")
public class ScheduleController {
    private final ScheduleService scheduleService;

    @Autowired
    public ScheduleController(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    @RequestMapping(method = RequestMethod.GET)
    public ScheduleTransferModel getScheduleModel() {
        ScheduleModel scheduleModel = scheduleService.getScheduleModel();
        // Only the enabled flag and the time values of each part are copied into the response.
        return new ScheduleTransferModel(
                new ScheduleTransferModel.DailySchedule(scheduleModel.getDaily().isEnabled(), scheduleModel.getDaily().getTime()),
                new ScheduleTransferModel.AdvancedSchedule(scheduleModel.getAdvanced().isEnabled(), scheduleModel.getAdvanced().getTimes()));
    }

    @RequestMapping(method = RequestMethod.PUT)
    public ScheduleTransferModel setScheduleModel(@RequestBody final ScheduleTransferModel scheduleTransferModel) throws IOException {
        // The request body's daily and advanced parts go through their editors and
        // ScheduleModelEditor.build() before reaching the service. An IOException from
        // setScheduleModel propagates, and no model is returned in that case.
        scheduleService.setScheduleModel(new ScheduleModelEditor(new DailyScheduleEditor(scheduleTransferModel.getDaily().isEnabled(), scheduleTransferModel.getDaily().getTime()),
                new AdvancedScheduleEditor(scheduleTransferModel.getAdvanced().isEnabled(), scheduleTransferModel.getAdvanced().getTimes())).build());
        // Re-reading from the service makes the response show what was actually stored, not an
        // echo of the request body.
        return getScheduleModel();
    }
}
