/*
 * Username and password pair, serialized to JSON as the login request body.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)
