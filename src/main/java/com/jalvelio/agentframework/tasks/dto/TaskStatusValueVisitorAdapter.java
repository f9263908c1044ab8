/*
 * Empty visit bodies for eight progress types, so a visitor subclass overrides only the types it
 * handles and silently ignores the others. Because the class is abstract, any interface method
 * without a body here is still left to subclasses.
 */
package com.jalvelio.agentframework.tasks.dto;

import com.jalvelio.dto.tasks.AnalysisProgress;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.SizeCalcProgress;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.TaskStatusValueVisitor;

public abstract class TaskStatusValueVisitorAdapter implements TaskStatusValueVisitor {

	/**
	 * Each overload here does nothing, so an unhandled status value passes through without error.
	 */
	public void visit(BackupProgress subject) {
	}

	public void visit(RestoreProgress subject) {
	}

	public void visit(RollupProgress subject) {
	}

	public void visit(SizeCalcProgress subject) {
	}

	public void visit(RestoreSourcePreparationProgress subject) {
	}

	public void visit(SummaryProgress subject) {
	}

	public void visit(AnalysisProgress subject) {
	}

	public void visit(LogDeletionProgress subject) {
	}
}
