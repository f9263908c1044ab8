package com.jalvelio.dto.exclusions;

public class UserExclusionsModel {
}
