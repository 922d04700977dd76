package com.syriza.tarjuman.core

/** One suggested reply: text to send plus its meaning. */
data class ReplyIdea(val text: String, val meaning: String)
