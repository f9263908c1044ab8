package com.jalvelio.dto.scan;

public class InsightTransferModel {
}
