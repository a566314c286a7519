/*
 * Holds one flag that is copied into the alive property of a caller's JSON; volatile, so a flip
 * made on one request thread shows on the next.
 */
package com.daltetra.lambda.services;

import com.google.gson.JsonObject;

/** Whether the node answers as alive; the admin API flips it (e.g. to drain a node). */
public class AliveService {
    private volatile boolean alive = true;

    public JsonObject isAlive(JsonObject ret) {
        ret.addProperty("alive", alive);
        return ret;
    }

    public void setNotAlive() {
        alive = false;
    }

    public void setAlive() {
        alive = true;
    }
}
