package com.github.kr328.clash.design.model

/** A saved log file. */
class LogFile

/** An entry of a file list. */
data class File(val name: String, val isDirectory: Boolean)
