/*
 * Hands out empty Ticket objects. The base createTicket ignores all its arguments and returns a
 * new ticket on each call.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.DSSAuthCtx;

/** Issues the tickets that kernel processes are started with. */
public class APITicketService {
    /** A kernel's right to act for the identity it was created for. */
    public static class Ticket {
    }

    public Ticket createTicket(DSSAuthCtx authCtx, Object ignored1, Object ignored2) {
        return new Ticket();
    }
}
