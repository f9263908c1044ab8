/*
 * Each outcome pairs a numeric code with a readable message. Codes 1 to 18 come in groups of three
 * (null, short, long) for each field, in the same order AccountDetailsValidation checks the
 * fields, so a lower code means an earlier failing field.
 */
package com.jalvelio.agentservice.account;

/**
 * The result of validating account details.
 * 
 */
public enum AccountDetailsValidationResponse
{
    /**
     * The only success value; validate returns it only after every enabled check passes.
     */
    VALIDATED(0, "Details validated"), 
    SERVER_NAME_NULL(1, "Server name is not specified"),
    SERVER_NAME_SHORT(2, "Server name is too short"),
    SERVER_NAME_LONG(3, "Server name is too long"),
    GROUP_NAME_NULL(4, "Group name is not specified"),
    GROUP_NAME_SHORT(5, "Group name is too short"),
    GROUP_NAME_LONG(6, "Group name is too long"),
    GROUP_KEY_NULL(7, "Group key is not specified"),
	GROUP_KEY_SHORT(8, "Group key is too short"),
	GROUP_KEY_LONG(9, "Group key is too long"),
    ACCOUNT_NAME_NULL(10, "Account name is not specified"),
    ACCOUNT_NAME_SHORT(11, "Account name is too short"),
    ACCOUNT_NAME_LONG(12, "Account name is too long"),
    ACCOUNT_PASSWORD_NULL(13, "Account password is not specified"),
    ACCOUNT_PASSWORD_SHORT(14, "Account password is too short"),
    ACCOUNT_PASSWORD_LONG(15, "Account password is too long"),
    ACCOUNT_KEY_NULL(16, "Account key is not specified"),
    ACCOUNT_KEY_SHORT(17, "Account key is too short"),
    ACCOUNT_KEY_LONG(18, "Account key is too long");
	
    /**
     * Unique per constant and equal to its declaration position, from 0 to 18.
     */
    private final int code;

    /**
     * Fixed text for the outcome, suitable for showing to a user.
     */
    private final String message;

    private AccountDetailsValidationResponse(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public String getMessage()
    {
        return this.message;
    }

    public int getCode()
    {
        return code;
    }

}
