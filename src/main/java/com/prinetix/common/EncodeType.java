/*
 * Names the encodings a value can be given in: hex, URL or Base64.
 */
package com.prinetix.common;

public enum EncodeType {
    HEX,
    URL,
    BASE64,
}
