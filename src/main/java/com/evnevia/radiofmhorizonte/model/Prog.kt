/*
 * Pairs horario and descripcion strings; the defaults give the no-argument constructor that
 * toObject needs.
 */
package com.evnevia.radiofmhorizonte.model

data class Prog(
        val horario: String = "",
        val descripcion: String = ""
)
