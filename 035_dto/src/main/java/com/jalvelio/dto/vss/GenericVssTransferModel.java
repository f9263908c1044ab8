package com.jalvelio.dto.vss;

public class GenericVssTransferModel {
}
