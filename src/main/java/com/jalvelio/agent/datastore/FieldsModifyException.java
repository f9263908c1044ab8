package com.jalvelio.agent.datastore;

/**
 * The DataStore agent did not accept a change of the session's index fields.
 */
public class FieldsModifyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FieldsModifyException()
    {
        super("The index fields of the session could not be modified");
    }
}
