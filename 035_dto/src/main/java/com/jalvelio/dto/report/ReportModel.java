package com.jalvelio.dto.report;

public class ReportModel {
}
