package com.daltetra.dip.security;

/** The identity that a call acts as. */
public interface AuthCtx {
}
