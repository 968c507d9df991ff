package com.evnevia.radiofmhorizonte.const_

/**
 * The id of this app's document under the "app", "programas" and "messages" collections.
 */
object Aplicacion {
    const val ID_DE_USUARIO = "BXEgltc3QfNOnhYEyYwuhavS9QR2"
}
