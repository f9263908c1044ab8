package com.jalvelio.service.instantdata;

import com.talrotro.security.Win32FileTrustVerifier;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Registers the InstantData beans of this package and its services package, and on Windows the
 * signature check of the downloaded agent.
 */
@Configuration
@ComponentScan
@Import(Win32FileTrustVerifier.class)
public class InstantDataConfig {
}
