package com.daltetra.lambda.dataload;

/** Bean registered by the server; nothing loads data through it on an API node. */
public class DataLoadManager {
}
