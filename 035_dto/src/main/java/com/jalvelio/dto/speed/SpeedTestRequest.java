package com.jalvelio.dto.speed;

public class SpeedTestRequest {
}
