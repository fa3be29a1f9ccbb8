package com.zalvono.dscam.activities

import androidx.appcompat.app.AppCompatActivity

/** The main page after login. */
class MainActivity : AppCompatActivity()
