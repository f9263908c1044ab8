package com.jalvelio.datapack.channel;

public class DataIntegrityService {
}
