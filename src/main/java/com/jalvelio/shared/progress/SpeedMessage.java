package com.jalvelio.shared.progress;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.progress.ProcessedSpeedMessage;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.ProgressSource;

/**
 * Progress messages that show the position, the total, the speed and the time left.
 */
public final class SpeedMessage {

    private SpeedMessage() {
    }

    /**
     * Creates the messages of a progress, worded for data processed or data received.
     */
    public static class Factory {
        private final MessageBundle messageBundle;

        public Factory(MessageBundle messageBundle) {
            this.messageBundle = messageBundle;
        }

        public ProgressMessageSource processed(ProgressSource progress) {
            return new ProcessedSpeedMessage(messageBundle, progress, "");
        }

        public ProgressMessageSource received(ProgressSource progress) {
            return new ProcessedSpeedMessage(messageBundle, progress, "", "PROGRESS_Received_at", "PROGRESS_Received_at_left");
        }
    }
}
