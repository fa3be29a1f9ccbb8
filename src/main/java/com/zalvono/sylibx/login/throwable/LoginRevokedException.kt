package com.zalvono.sylibx.login.throwable

/** A stored login without password was refused: its Noise key was revoked on the server. */
class LoginRevokedException : Exception()
