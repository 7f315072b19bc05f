/*
 * Two call styles, console or JSON, as plain enum constants.
 */
package com.prinetix.common;

public enum CallType { CONSOLE, JSON }
