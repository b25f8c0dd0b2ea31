/*
 * Takes a single location fix, then stops listening and hands it to MainActivity.applyLocation.
 */
package live.yourtown.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

class LocateListener(
    private val lm: LocationManager,
    private val activity: MainActivity,
    private val openCity: Boolean,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Unregisters first, because the request asks for updates with no time or distance gap.
        lm.removeUpdates(this)
        activity.applyLocation(location, openCity)
    }
}
