package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.service.tasks.AnalysisReportingTaskMessenger;

import java.util.List;

/**
 * The messenger of an archiving run; its outcome goes to the platform's archival analysis.
 */
public class ArchivingTaskMessenger extends AnalysisReportingTaskMessenger {

    ArchivingTaskMessenger(List<TaskMessenger> messengers, AnalysisMessenger.Holder analysisMessengerHolder,
                           StringResource strRes) {
        super(messengers, analysisMessengerHolder, strRes, "runner.archiving.failed");
    }
}
