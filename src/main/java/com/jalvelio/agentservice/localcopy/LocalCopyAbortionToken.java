/*
 * Abort handler for local copy operations that fills in the message arguments explaining why the
 * copy failed, then delegates to MonitorAbortionService. An AccessDeniedException gets its own
 * reason. Other exceptions, and a plain abort with no arguments preset, report the usable space
 * left at the local copy path.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.agentservice.logging.LogStoragePlatformErrorMessengerService;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.UnitSizeCalculation;
import com.jalvelio.common.issue.IssueHandler;

import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

public class LocalCopyAbortionToken extends MonitorAbortionService {

	private final Path localCopyPath;

	public LocalCopyAbortionToken(AbortionToken abortionToken, IssueHandler issueHandler, String contextResource,
	                              StringResource strRes, Path localCopyPath, LogStoragePlatformErrorMessengerService logStoragePlatformErrorMessengerService) {
		super(abortionToken, issueHandler, contextResource, Optional.of(logStoragePlatformErrorMessengerService), strRes);
		this.localCopyPath = localCopyPath;
	}

	@Override
	public void abort() {
		// Arguments already set are kept, so a reason chosen earlier is not replaced by the
		// generic one.
		if (args.length == 0) {
			setGenericReason();
		}
		super.abort();
	}

	@Override
	public void abort(Exception ex) {

		if (ex instanceof AccessDeniedException) {
			args = new String[]{
					strRes.getString("localcopy.failed.reason.access.denied")
			};
		} else {
			setGenericReason();
		}

		super.abort(ex);
	}

	private void setGenericReason() {
		// When already aborted, the arguments are left unchanged, so a repeat abort does not
		// recompute free space.
		if (!isAborted()) {
			// getUsableSpace returns 0 when the path names no partition, and that 0 is then shown
			// as the free space.
			long usableSpace = localCopyPath.toFile().getUsableSpace();

			args = new String[]{
					MessageFormat.format(strRes.getString("localcopy.failed.reason.generic.0"), UnitSizeCalculation.displaySize(usableSpace))
			};
		}
	}

}
