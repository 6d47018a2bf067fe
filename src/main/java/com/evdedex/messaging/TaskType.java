/*
 * Lists six task kinds, CSDS through USER_EXPIRED, with no data.
 */
package com.evdedex.messaging;

public enum TaskType {
    CSDS,
    IDP,
    VERSION,
    OPEN_SOCKET,
    INVALID_CERTIFICATE,
    USER_EXPIRED
}
