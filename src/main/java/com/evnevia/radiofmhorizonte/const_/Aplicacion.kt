package com.evnevia.radiofmhorizonte.const_

/**
 * The id is the parent document under the "programas" collection whose schedule this app reads.
 */
object Aplicacion {
    const val ID_DE_USUARIO = "BXEgltc3QfNOnhYEyYwuhavS9QR2"
}
