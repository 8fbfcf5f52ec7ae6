package com.github.kr328.clash

import androidx.appcompat.app.AppCompatActivity

/** The help screen, whose links open in the browser. */
class HelpActivity : AppCompatActivity()
