package com.jalvelio.dto.systemstate;

public class SystemStateTransferModel {
}
