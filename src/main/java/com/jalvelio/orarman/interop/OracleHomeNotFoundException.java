package com.jalvelio.orarman.interop;

import com.jalvelio.common.StringResource;

import java.nio.file.Path;

/**
 * The configured Oracle home is not a directory, so RMAN cannot be found in it.
 */
public class OracleHomeNotFoundException extends RmanInvokerException {

	public OracleHomeNotFoundException(Path oracleHome, StringResource strRes) {
		super(strRes.format("orarman.oracle.home.0.not.found", oracleHome.toString()));
	}
}
