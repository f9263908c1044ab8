/*
 * Holds numeric command codes and string command words as shared constants; the numbers have gaps,
 * so a code cannot be derived from its place in the list.
 */
package com.jalvelio.agentframework.localcomms;

public  interface ServiceCommands
{
    int	BACKUP_NOW			= 1;
    int	CANCEL_TASK			= 4;

    int	GET_TASK_ID			= 7;

    int	STOP_SERVICE		= 13;

    int GET_CLIENT_TYPE	    = 17;

    // get the time when next backup will run
    int GET_NEXT_BACKUP		= 20;
    int GET_LAST_BACKUP = 24;
    int GET_RUNNER_MESSAGE	= 25;

    int GET_VERSION	= 34;

    int GET_USER_SETTING	= 66;
    int SET_USER_SETTING	= 67;

    int BYE = 99;

    String MONITOR = "MONITOR";
    String EXIT = "exit";
    String NODE = "node";
    String CHDIR = "cd";
    String LS = "ls";
    String FILES = "files";
    String CANCEL = "cancel";
    String STAT = "stat";
}
