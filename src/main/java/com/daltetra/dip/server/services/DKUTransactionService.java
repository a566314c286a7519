package com.daltetra.dip.server.services;

/** Bean registered by the server; the API node's file-based state needs no transactions. */
public class DKUTransactionService {
}
