/*
 * Contract for handling an acknowledgement, given its number and the context it arrived on.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.Context;

public interface AckHandler {

    void handlerAck(Context context, int ack);

}
