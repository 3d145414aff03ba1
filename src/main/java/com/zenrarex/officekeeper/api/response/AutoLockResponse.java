/*
 * Answer to setAutoLockTime, carrying only ResultResponse's success flag and message.
 */
package com.zenrarex.officekeeper.api.response;

public class AutoLockResponse extends ResultResponse {
}
