/*
 * Declares one operation that takes a proxy model and returns a boolean.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.service.proxy.ProxyModel;

public interface ConnectAccountProxyModelSetter
{
   boolean setProxyModel(final ProxyModel proxyModel);
}
