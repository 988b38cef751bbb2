/*
 * Radix-2 FFT of real samples, giving the magnitude of each frequency bin up to half the rate.
 */
package com.iflytek.aitoolbox.recorder.fft

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object FFT {

    /**
     * The samples from `offset` on are zero-padded to the next power of two n; bin k of the
     * n / 2 results is at k * sampleRate / n Hz, scaled so a tone of amplitude A gives about A.
     */
    fun fft(data: DoubleArray, offset: Int): DoubleArray {
        val count = data.size - offset
        var n = 1
        while (n < count) n = n shl 1
        val re = DoubleArray(n) { if (it < count) data[offset + it] else 0.0 }
        val im = DoubleArray(n)
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
            }
        }
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len = len shl 1
        }
        return DoubleArray(n / 2) { 2 * hypot(re[it], im[it]) / count }
    }
}
