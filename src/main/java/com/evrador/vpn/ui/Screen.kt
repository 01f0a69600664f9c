/*
 * Three screens the UI can show; their declaration order fixes each ordinal.
 */
package com.evrador.vpn.ui

enum class Screen { Activate, Login, Home }
