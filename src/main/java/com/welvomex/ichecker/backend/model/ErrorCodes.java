/*
 * Failure categories attached to AppException, covering connectivity, response reading, domain and
 * date errors.
 */
package com.welvomex.ichecker.backend.model;

public enum ErrorCodes {
  ERR_NO_INTERNET_CONNECTION,
  ERR_SERVER_CONNECTION_ERROR,
  ERR_COULD_NOT_READ_RESPONSE,
  ERR_DOMAIN_INCORRECT,
  ERR_DATE_NULL
}
