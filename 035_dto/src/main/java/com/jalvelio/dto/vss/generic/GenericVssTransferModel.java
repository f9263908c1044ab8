package com.jalvelio.dto.vss.generic;

public class GenericVssTransferModel {
}
