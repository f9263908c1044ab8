package com.jalvelio.dto.tasks;

/**
 * The result of the service's CreateAccount task; the account wizard reads it as a {@link ConnectAccountSuccess}.
 */
public class CreateAccountSuccess extends ConnectAccountSuccess {
}
