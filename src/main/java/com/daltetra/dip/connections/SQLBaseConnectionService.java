package com.daltetra.dip.connections;

/** Registered only: the API node opens its SQL connections through SQLConnectionProvider. */
public class SQLBaseConnectionService {
}
