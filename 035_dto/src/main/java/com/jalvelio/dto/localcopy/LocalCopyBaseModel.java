package com.jalvelio.dto.localcopy;

public class LocalCopyBaseModel {
}
