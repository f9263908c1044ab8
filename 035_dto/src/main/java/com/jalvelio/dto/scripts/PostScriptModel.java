package com.jalvelio.dto.scripts;

public class PostScriptModel {
}
