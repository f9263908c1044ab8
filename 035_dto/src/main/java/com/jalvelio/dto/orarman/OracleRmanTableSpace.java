package com.jalvelio.dto.orarman;

public class OracleRmanTableSpace {
}
