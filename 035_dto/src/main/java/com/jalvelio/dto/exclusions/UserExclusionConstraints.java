package com.jalvelio.dto.exclusions;

public interface UserExclusionConstraints {
}
