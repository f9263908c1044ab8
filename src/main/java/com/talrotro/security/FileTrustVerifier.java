package com.talrotro.security;

/**
 * Checks that a downloaded program carries a valid code signature of the given publisher.
 */
public interface FileTrustVerifier {

    /**
     * Hosts without code signature checks (other than Windows) trust no file, so nothing downloaded
     * is run unverified.
     */
    FileTrustVerifier NONE = (path, publisher) -> false;

    boolean isTrusted(String path, String publisher);
}
