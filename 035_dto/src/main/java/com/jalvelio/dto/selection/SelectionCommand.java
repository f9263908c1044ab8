package com.jalvelio.dto.selection;

public class SelectionCommand {
}
