package com.jalvelio.datapack.channel;

public class DataPackInputChannel {
}
