/*
 * Turns the task-to-Response map from CapitaFeatureService into caller-facing results. Each check
 * first requires the task key to be present, then asks a fresh CapitaTaskVisitor whether that
 * task's Response succeeded. Module and path updates become an HTTP status, and a server test
 * becomes a CapitaServerResponse value.
 */
package com.jalvelio.agentservice.web.capita;

import com.jalvelio.capita.handlers.CapitaTaskVisitor;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaServerResponse;
import com.jalvelio.dto.capita.CapitaTask;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class CapitaValidationInspector {

    /**
     * Precondition: the task key must be present. Both callers check containsKey first, because
     * get would otherwise return null. A new visitor is created for every check.
     */
    private boolean taskSuccessful(CapitaTask task, Map<CapitaTask, Response> tasks) {
        CapitaTaskVisitor capitaTaskVisitor = new CapitaTaskVisitor();
        tasks.get(task).accept(capitaTaskVisitor);
        return capitaTaskVisitor.isSuccessful();
    }

    ResponseEntity<Map<CapitaTask, Response>> validateSetModule(Map<CapitaTask, Response> tasks) {
        if (tasks.containsKey(CapitaTask.WRITE_JSON) && taskSuccessful(CapitaTask.WRITE_JSON, tasks)) {
            return new ResponseEntity<>(tasks, HttpStatus.OK);
        }
        return new ResponseEntity<>(tasks, HttpStatus.UNPROCESSABLE_ENTITY);
    }

    /**
     * Trace: a successful SQL_CONNECTION with a successful DUMP_LOCATION_VALIDATION gives OK. A
     * successful SQL_CONNECTION with a failed or missing dump entry gives INVALID_DUMP_PATH. A
     * failed or missing SQL_CONNECTION gives CONNECTION_ERROR whatever the dump entry says.
     */
    CapitaServerResponse validateTestServerConfiguration(Map<CapitaTask, Response> tasks) {
        if (tasks.containsKey(CapitaTask.SQL_CONNECTION) && taskSuccessful(CapitaTask.SQL_CONNECTION, tasks)) {
            if (tasks.containsKey(CapitaTask.DUMP_LOCATION_VALIDATION) && taskSuccessful(CapitaTask.DUMP_LOCATION_VALIDATION, tasks)) {
                return CapitaServerResponse.OK;
            }
            return CapitaServerResponse.INVALID_DUMP_PATH;
        }

        return CapitaServerResponse.CONNECTION_ERROR;
    }
}
