// Stand-in for the TUN device, which Robolectric does not have: establish() hands back one end of a
// pipe where a phone hands back the TUN interface. Registered for every run and test in
// src/test/resources/robolectric.properties.
package com.evrador.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    private var pipe: Array<ParcelFileDescriptor>? = null

    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().also { pipe = it }[0]
}
