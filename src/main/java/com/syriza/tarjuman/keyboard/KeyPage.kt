package com.syriza.tarjuman.keyboard

/** A page of keys = a list of rows, each row a list of keys. */
class KeyPage(val rows: List<List<Key>>)
