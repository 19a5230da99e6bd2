/*
 * An IAdWrapper whose destroy does nothing, for cases with no ad to release.
 */
package com.dalnolio.cloudvideo.ad

class EmptyAdWrapper : IAdWrapper {
    override fun onDestroy() {

    }
}
