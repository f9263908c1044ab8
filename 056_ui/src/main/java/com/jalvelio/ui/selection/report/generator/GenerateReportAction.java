package com.jalvelio.ui.selection.report.generator;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.report.ReportModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ServiceRequestAction;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Window;
import java.time.Instant;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Queues the report of the current selection (POST /report/selection): a live report as of now.
 */
@Component
public class GenerateReportAction extends ServiceRequestAction {

    public GenerateReportAction(StringResource strRes, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
                                RestEndPoint restEndPoint) {
        super("ui.menu.file.report", strRes, asyncRequestService, restTemplate, restEndPoint);
    }

    @Override
    protected void perform(Window window) {
        post(window, "/report/selection", new ReportModel(Instant.now(), true));
    }
}
