/*
 * Carries a user-facing message for failures raised by ApiClient.
 */
package com.evrador.vpn.net

class ApiException(message: String) : Exception(message)
