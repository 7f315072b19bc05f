/*
 * Enumerates the two file actions, listing or removing, as plain constants.
 */
package com.prinetix.common;

public enum ActionFiles { LIST, REMOVE }
