package com.dorvafen.game

/** Bytes a hexadecimal en minúsculas, dos dígitos por byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Hexadecimal a bytes, de dos en dos dígitos. */
fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
