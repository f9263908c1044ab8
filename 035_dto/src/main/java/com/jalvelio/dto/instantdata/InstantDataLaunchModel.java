package com.jalvelio.dto.instantdata;

public class InstantDataLaunchModel {
}
