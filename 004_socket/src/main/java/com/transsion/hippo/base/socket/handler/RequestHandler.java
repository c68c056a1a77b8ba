/*
 * Contract for handling a request package, given the package and the context it arrived on.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.Context;
import com.transsion.hippo.base.socket.core.SocketPackage;

public interface RequestHandler {

    void handlerRequest(Context context, SocketPackage socketPackage);

}
