package com.syriza.tarjuman.core

/** An error answer from the AI server; the message is shown to the user as it is. */
class ApiException(message: String) : Exception(message)
