package com.jalvelio.check;

public class VolumeCheck {
}
