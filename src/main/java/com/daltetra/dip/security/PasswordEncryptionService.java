package com.daltetra.dip.security;

/** Reads secrets that may be stored encrypted. */
public interface PasswordEncryptionService {
    /** The plain secret; plain input comes back unchanged. */
    String decryptIfEncrypted(String value);
}
