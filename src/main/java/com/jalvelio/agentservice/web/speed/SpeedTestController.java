/*
 * Runs a network speed test on request, where the POST body names a host, port and duration. The
 * controller picks an authenticated test when credentials are present, or an unauthenticated
 * utility test otherwise. It then returns the measured bytes per second as plain text.
 */
package com.jalvelio.agentservice.web.speed;

import com.jalvelio.dto.speed.SpeedTestRequest;
import com.jalvelio.service.speed.SpeedTestService;

import io.swagger.v3.oas.annotations.Operation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/speedtest")
public class SpeedTestController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeedTestController.class);

    private final SpeedTestService speedTestService;

    @Autowired
    public SpeedTestController(SpeedTestService speedTestService) {
        this.speedTestService = speedTestService;
    }

    @Operation(summary = "Starts a network speed test over SSL against the supplied target host",
            description = "Supports the test utility under Client/tools/SpeedTest as well as the StoragePlatform (provided you pass the admin credentials)")
    @PostMapping
    public ResponseEntity<String> speedTest(@RequestBody SpeedTestRequest speedTestRequest) {
        LOGGER.info("network test started ({}:{})", speedTestRequest.getHostName(), speedTestRequest.getPort());

        long bytesPerSecond;

        // hasCredentials decides the branch. speedTestSP also receives the user name and password,
        // while speedTestUtil gets only host, port and duration.
        if(speedTestRequest.hasCredentials()) {
            bytesPerSecond = speedTestService.speedTestSP(speedTestRequest.getHostName(), speedTestRequest.getPort(), speedTestRequest.getDuration(), speedTestRequest.getUserName(), speedTestRequest.getPassword());
        } else {
            bytesPerSecond = speedTestService.speedTestUtil(speedTestRequest.getHostName(), speedTestRequest.getPort(), speedTestRequest.getDuration());
        }

        // Integer division by 1,048,576 logs whole mebibytes, so 3,000,000 bytes/s logs as 2 and
        // anything under 1,048,576 logs as 0.
        LOGGER.info("network send: {} MB/s", bytesPerSecond / 1_048_576L);

        // The body is the exact decimal bytes-per-second value, such as 52428800, not the rounded
        // figure logged above.
        return ResponseEntity.ok()
                .header("Content-Type", "text/plain")
                .body(Long.toString(bytesPerSecond));
    }
}
