/*
 * Declares a visit overload for eight TaskStatusValue subtypes; the overload that runs is chosen
 * by the argument's static type.
 */
package com.jalvelio.dto.tasks;

public interface TaskStatusValueVisitor {

    void visit(BackupProgress subject);

    void visit(RestoreProgress subject);

    void visit(RollupProgress subject);

    void visit(SizeCalcProgress subject);

    void visit(RestoreSourcePreparationProgress subject);

    void visit(SummaryProgress subject);

    void visit(AnalysisProgress subject);

    void visit(LogDeletionProgress subject);
}
