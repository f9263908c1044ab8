package com.jalvelio.dto.instantdata;

public class InstantDataLaunchRequestModel {
}
