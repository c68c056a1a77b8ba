/*
 * Per-package state for handlers: the connection, its id copied once when the context is built,
 * and a new TimeWatch.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.util.TimeWatch;

import lombok.Data;

@Data
public class Context {
    
    private String connId;
    private Connection conn;
    private TimeWatch timeWatch;
    
    public Context(Connection conn) {
        this.connId = conn.getId();
        this.conn = conn;
        this.timeWatch = new TimeWatch();
    }
    
}
