/*
 * Lists the protocols a proxy model can name; HTTP is its only constant.
 */
package com.jalvelio.dto.proxy;

public enum Protocol {
    HTTP
}
