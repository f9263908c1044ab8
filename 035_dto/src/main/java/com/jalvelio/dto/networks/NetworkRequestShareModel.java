package com.jalvelio.dto.networks;

public class NetworkRequestShareModel {
}
