package com.jalvelio.dto.files;

public class LeafItemDeleted {
}
