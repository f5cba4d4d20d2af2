/* Stand-in for the U8 SDK framework (not on any registry): the init result type of
 * IU8SDKListener.onInitResult (the stand-in never sends one). */
package com.u8.sdk;

public class InitResult {
}
