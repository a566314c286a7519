/*
 * An identity implementation: whatever string comes in, null included, is returned as it is.
 */
package com.daltetra.dip.security;

/** Nothing in an API node's config is written encrypted, so every stored secret is plain. */
public class RegularPasswordEncryptionService implements PasswordEncryptionService {
    @Override
    public String decryptIfEncrypted(String value) {
        return value;
    }
}
