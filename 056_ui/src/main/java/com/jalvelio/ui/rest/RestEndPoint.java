package com.jalvelio.ui.rest;

public interface RestEndPoint {
	String getBaseUri();

	static RestEndPoint fixed(String baseUri) {
		return () -> {
			return baseUri;
		};
	}
}
