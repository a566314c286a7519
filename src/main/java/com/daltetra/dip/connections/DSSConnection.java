package com.daltetra.dip.connections;

/** A connection to a data source, as variable lookups name it. */
public interface DSSConnection {
}
