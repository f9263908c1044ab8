/*
 * Builds a localized progress line from a ProgressSource. Each getMessage call records the current
 * position in a ProgressTracker, reads the speed back, and formats processed and total sizes,
 * adding speed and time left when an estimate is usable. The message keys default to
 * PROGRESS_Processed_at and PROGRESS_Processed_at_left, and the prefix is prepended unchanged.
 */
package com.jalvelio.agentframework.progress;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.ProgressSource;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;

public class ProcessedSpeedMessage implements ProgressMessageSource {
    private final MessageBundle messageBundle;
    private final ProgressSource progress;
    private final String prefix;
    private final String progressAtKey;
    private final String progressAtLeftKey;
    private final ProgressTracker tracker = new ProgressTracker();
    /**
     * Estimates above 172800 seconds drop the speed and time-left part of the message.
     */
    private final int MAX_SECONDS = 172800;     //two days

    public ProcessedSpeedMessage(MessageBundle messageBundle, ProgressSource progress, String prefix) {
        this(messageBundle, progress, prefix, "PROGRESS_Processed_at", "PROGRESS_Processed_at_left");
    }

    public ProcessedSpeedMessage(MessageBundle messageBundle, ProgressSource progress, String prefix,
                                 String progressAtKey, String progressAtLeftKey) {

        this.messageBundle = messageBundle;
        this.progress = progress;
        this.prefix = prefix;
        this.progressAtKey = progressAtKey;
        this.progressAtLeftKey = progressAtLeftKey;
    }

    @Override
    public String getMessage() {
        final long position = progress.getPosition();
        final long total = progress.getTotal();
        tracker.record(position);
        double speed = tracker.getSpeed();

        String positionTxt = BytesToSize.format(position);
        String totalTxt = BytesToSize.format(total);

        // A NaN speed or an estimate over MAX_SECONDS picks the shorter message; e.g. 100000000
        // bytes left at 500 per second gives 200000 s, so only position and total show, and a zero
        // speed gives Infinity, which also takes this branch.
        if (Double.isNaN(speed) || ((total - position)/speed) > MAX_SECONDS) {
            MessageFormat mf = new MessageFormat(messageBundle.getString(progressAtKey));
            return prefix + mf.format(new Object[] { positionTxt, totalTxt } );
        }
        String speedTxt = BytesToSize.format((long)speed);
        // Rounded up, so 2.1 s left is shown as 3 s.
        String remainingTxt = FormatUtils.dispTimeDecoded((int)Math.ceil((total - position)/speed));

        MessageFormat mf = new MessageFormat(messageBundle.getString(progressAtLeftKey));
        // Pattern arguments 0 to 3 are position, total, speed and time left.
        return prefix + mf.format(new Object[] { positionTxt, totalTxt, speedTxt, remainingTxt });
    }
}
