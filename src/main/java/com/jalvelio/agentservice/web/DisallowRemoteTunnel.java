package com.jalvelio.agentservice.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * This annotation is used to indicate that a method or class has local-only access.
 * This means that if it is accessed from a remote tunnel connection, the user is denied access.
 */
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize("hasAuthority('LOCAL')")
public @interface DisallowRemoteTunnel {
}
