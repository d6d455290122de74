package ru.lannolix.app

import java.io.IOException

/**
 * Extends IOException, so IOException handlers also catch it, with the status kept.
 */
class ApiFailure(val status: Int, message: String) : IOException(message)
