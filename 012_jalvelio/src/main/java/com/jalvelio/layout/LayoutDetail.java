package com.jalvelio.layout;

public class LayoutDetail {
}
