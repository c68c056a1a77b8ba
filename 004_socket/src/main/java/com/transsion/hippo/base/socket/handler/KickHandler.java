/*
 * Contract for handling a kick package, given the package and the context it arrived on.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.Context;
import com.transsion.hippo.base.socket.core.SocketPackage;

public interface KickHandler {

    void handlerKick(Context context, SocketPackage socketPackage);

}
