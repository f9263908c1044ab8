/*
 * Maps integer result codes from the native checker to shared constants, each carrying an optional
 * error Issue keyed for localisation. fromCode returns the matching built-in constant, or builds a
 * new instance for any other code. Equality and hashing use the code alone, so such a new instance
 * equals any other built for the same code.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.issue.Issue;

import java.util.Optional;

import static com.jalvelio.common.issue.Issue.error;

public class ExchangeDatabaseCheckerError {

	/**
	 * Success is the only constant with no Issue, so callers can test getIssue().isPresent() to
	 * tell failure from success.
	 */
	public static final ExchangeDatabaseCheckerError Success = new ExchangeDatabaseCheckerError(Optional.empty(), 0);
	public static final ExchangeDatabaseCheckerError TaskDropped = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.task.dropped")),
		-106
	);
	public static final ExchangeDatabaseCheckerError RequiredLogFilesMissing = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.required.log.files.missing")),
		-543
	);
	public static final ExchangeDatabaseCheckerError InvalidParameter = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.invalid.parameter")),
		-1003
	);
	public static final ExchangeDatabaseCheckerError OutOfMemory = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.task.out.of.memory")),
		-1011
	);
	public static final ExchangeDatabaseCheckerError ReadVerifyFailure = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.read.verify.failure")),
		-1018
	);
	public static final ExchangeDatabaseCheckerError FileAccessDenied = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.file.access.denied")),
		-1032
	);
	public static final ExchangeDatabaseCheckerError TooManyActiveUsers = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.too.many.active.users")),
		-1059
	);
	public static final ExchangeDatabaseCheckerError DatabaseCorrupted = new ExchangeDatabaseCheckerError(
		Optional.of(error("exchange.database.checker.database.corrupt")),
		-1206
	);

	/**
	 * Lookup table for fromCode. A constant left out of it is never returned, and its code falls
	 * through to the unknown branch instead.
	 */
	private static final ExchangeDatabaseCheckerError[] BUILTIN = new ExchangeDatabaseCheckerError[] {
		Success,
		TaskDropped,
		RequiredLogFilesMissing,
		InvalidParameter,
		OutOfMemory,
		ReadVerifyFailure,
		FileAccessDenied,
		TooManyActiveUsers,
		DatabaseCorrupted
	};

	private final Optional<Issue> issue;
	private final int code;

	private ExchangeDatabaseCheckerError(Optional<Issue> issue, int code) {
		this.issue = issue;
		this.code = code;
	}

	public Optional<Issue> getIssue() {
		return issue;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Compares only the code and ignores the Issue, so a new instance from fromCode(7) equals any
	 * other built from 7.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ExchangeDatabaseCheckerError that = (ExchangeDatabaseCheckerError) o;
		return code == that.code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return "ExchangeDatabaseCheckerError{" +
			"issue='" + (issue.isPresent() ? issue.get() : "absent") + '\'' +
			", code=" + code +
			'}';
	}

	/**
	 * Scans BUILTIN in order and returns the first matching code. For example, -1018 yields
	 * ReadVerifyFailure, while 7 yields a fresh instance whose Issue key carries "7" as its
	 * argument and whose code is 7.
	 */
	public static ExchangeDatabaseCheckerError fromCode(int code) {
		for (ExchangeDatabaseCheckerError error : BUILTIN) {
			if (error.getCode() == code) {
				return error;
			}
		}
		return new ExchangeDatabaseCheckerError(
			Optional.of(error("exchange.database.checker.unknown.error.0", String.valueOf(code))),
			code
		);
	}

}
