/*
 * Uses AbstractLoginActivity unchanged, adding no members or overrides.
 */
package com.zenrarex.officekeeper.ui

class LoginActivity : AbstractLoginActivity()
