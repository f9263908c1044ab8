package com.jalvelio.dto.model;

public class MutationCommand {
}
