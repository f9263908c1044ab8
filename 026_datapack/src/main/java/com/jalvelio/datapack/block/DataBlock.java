package com.jalvelio.datapack.block;

public class DataBlock {
}
