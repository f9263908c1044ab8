package com.jalvelio.dto.vss;

public class GenericVssWriterModel {
}
