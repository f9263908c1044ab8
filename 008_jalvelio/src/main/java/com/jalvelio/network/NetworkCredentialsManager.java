package com.jalvelio.network;

public interface NetworkCredentialsManager {
}
