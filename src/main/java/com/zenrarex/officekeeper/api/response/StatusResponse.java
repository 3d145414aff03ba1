/*
 * Answer to setStartLock, with only ResultResponse's success flag and message.
 */
package com.zenrarex.officekeeper.api.response;

public class StatusResponse extends ResultResponse {
}
