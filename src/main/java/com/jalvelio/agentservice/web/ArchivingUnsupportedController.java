/*
 * Registered under ArchivingUnsupportedCondition in place of ArchivingController, answering only
 * GET /archiving/model, with 404 Not Found.
 */
package com.jalvelio.agentservice.web;

import com.talrotro.archiving.ArchivingUnsupportedCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/archiving")
@Conditional(ArchivingUnsupportedCondition.class)
public class ArchivingUnsupportedController {

    @RequestMapping(value = "model", method = RequestMethod.GET)
    public ResponseEntity<?> getModel() {
        // A 404 with an empty body tells callers that no archiving model exists here.
        return ResponseEntity.notFound().build();
    }

}
