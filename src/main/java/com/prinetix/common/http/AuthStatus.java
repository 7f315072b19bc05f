/*
 * Lists the outcomes of an authentication check: one success value and seven distinct failure
 * reasons.
 */
package com.prinetix.common.http;

import java.io.Serializable;

public enum AuthStatus implements Serializable {

    SUCCESS,
    ALIAS_NOT_FOUND,
    REPLAY_TIMED_OUT,
    FAILED_CREDENTIALS,
    SEC_PARAMS_MISSING,
    SEC_PARAMS_EMPTY_NULL,
    SEC_FAILED_DECRYPTION,
    RESOURCE_NOT_PERMITTED
}
