package com.daltetra.dip.i18n;

/** Bean registered by the server: messages are not translated. */
public class NoopTranslationService {
}
