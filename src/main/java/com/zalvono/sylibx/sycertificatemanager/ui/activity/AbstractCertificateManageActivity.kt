package com.zalvono.sylibx.sycertificatemanager.ui.activity

import androidx.appcompat.app.AppCompatActivity

/** The screen of the certificates the user trusts, as the login screens name it. */
abstract class AbstractCertificateManageActivity : AppCompatActivity()
