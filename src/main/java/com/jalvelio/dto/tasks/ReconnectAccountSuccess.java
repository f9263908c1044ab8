package com.jalvelio.dto.tasks;

/**
 * The result of the service's ReconnectAccount task; the account wizard reads it as a {@link ConnectAccountSuccess}.
 */
public class ReconnectAccountSuccess extends ConnectAccountSuccess {
}
