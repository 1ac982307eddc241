/*
 * Declares an empty singleton object with no members to call.
 */
package com.obvevio.hiuphub_android.support.utils

object FragmentUtils
