package com.jalvelio.account;

public class BackupAccountCheckException extends Exception {
}
