/*
 * Caches the first ticket the base class creates and returns it to every later caller, whatever
 * auth context they pass.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.DSSAuthCtx;

/** The API node has no users: every kernel gets the same ticket. */
public class SingleTicketService extends APITicketService {
    private Ticket ticket;

    @Override
    public synchronized Ticket createTicket(DSSAuthCtx authCtx, Object ignored1, Object ignored2) {
        if (ticket == null) {
            ticket = super.createTicket(authCtx, ignored1, ignored2);
        }
        return ticket;
    }
}
