package com.jalvelio.service.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.service.tasks.AnalysisReportingTaskMessenger;

import java.util.List;

/**
 * The messenger of a scan analysis run; its outcome goes to the platform's scan analysis.
 */
public class ScanAnalysisTaskMessenger extends AnalysisReportingTaskMessenger {

    ScanAnalysisTaskMessenger(List<TaskMessenger> messengers, AnalysisMessenger.Holder analysisMessengerHolder,
                              StringResource strRes) {
        super(messengers, analysisMessengerHolder, strRes, "runner.analysis.failed");
    }
}
