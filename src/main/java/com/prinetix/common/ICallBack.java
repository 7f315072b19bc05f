/*
 * Callback with no arguments and no result, run by its caller.
 */
package com.prinetix.common;

public interface ICallBack
{
    void execute() ;
}
