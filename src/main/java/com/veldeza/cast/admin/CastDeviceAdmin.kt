package com.veldeza.cast.admin

import android.app.admin.DeviceAdminReceiver

/**
 * Registers the app as a Device Owner candidate.
 */
class CastDeviceAdmin : DeviceAdminReceiver()
