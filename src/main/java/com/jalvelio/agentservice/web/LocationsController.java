/*
 * Handles location requests under /locations. A move request is converted from the transfer DTO
 * into a service model, wrapped in a task, and queued on the task executor; the response is then
 * built from the returned task id. A compare request checks whether every given path refers to the
 * same location as the first one.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.locations.MoveLocationsTaskFactory;
import com.jalvelio.agentservice.tasks.AbstractLegacyTask;
import com.jalvelio.dto.locations.LocationComparisonTransferModel;
import com.jalvelio.dto.locations.LocationsTransferModel;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.service.locations.MoveLocationsModel;
import com.jalvelio.service.locations.MoveLocationsModelConverterFactory;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/locations")
public class LocationsController {

    private final MoveLocationsTaskFactory moveLocationsTaskFactory;
    private final TaskExecutor taskExecutor;
    private final MoveLocationsModelConverterFactory moveLocationsModelConverterFactory;
    private final HostInfoService hostInfoService;

    @Autowired
    LocationsController(TaskExecutor taskExecutor,
                        MoveLocationsTaskFactory moveLocationsTaskFactory,
                        MoveLocationsModelConverterFactory converterFactory, HostInfoService hostInfoService) {
        this.moveLocationsTaskFactory = moveLocationsTaskFactory;
        this.taskExecutor = taskExecutor;
        this.moveLocationsModelConverterFactory = converterFactory;
        this.hostInfoService = hostInfoService;
    }

    @PostMapping(value = "/move", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> queueLocationsMove(@Valid @RequestBody LocationsTransferModel locationsTransferModel,
                                                UriComponentsBuilder uriComponentsBuilder) {
        // A new converter is obtained from the factory on each request, before the DTO is
        // converted.
        Converter<LocationsTransferModel, MoveLocationsModel> moveLocationsModelConverter = moveLocationsModelConverterFactory.dtoToMoveLocationsModelConverter();
        MoveLocationsModel moveLocationsModel = moveLocationsModelConverter.convert(locationsTransferModel);
        AbstractLegacyTask task = moveLocationsTaskFactory.createTask(moveLocationsModel);
        // Queues the task and returns its id immediately; the move itself runs under the executor.
        String taskId = taskExecutor.executeTask(task);
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    @PostMapping(value = "/compare", consumes = MediaType.APPLICATION_JSON_VALUE)
    public boolean compareLocations(@Valid @RequestBody LocationComparisonTransferModel model) {
        // At least one path is required, because paths.get(0) throws on an empty list.
        List<String> paths = model.getPaths();
        String thisPath = paths.get(0);
        // Each path is compared only with the first: for [a, b, c] this checks isSamePath(a, b)
        // and isSamePath(a, c). A single path leaves nothing to compare and yields true, since
        // allMatch on an empty stream is true.
        return paths.stream().skip(1).allMatch(thatPath -> hostInfoService.isSamePath(thisPath, thatPath));
    }

}
