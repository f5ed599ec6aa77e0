// Stand-in for the ads SDK's initialisation callback types (see MobileAds.kt beside it).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class InitializationStatus
