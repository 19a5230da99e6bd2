/*
 * Gives callers one way to release a loaded ad, whatever its backend.
 */
package com.dalnolio.cloudvideo.ad

interface IAdWrapper {
    fun onDestroy()
}
