/*
 * Waits for one location fix, removes itself from LocationManager, and sends the coordinates to
 * the page as 'ytl-spot' through MainActivity.tellSpot.
 */
package live.yourtown.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/** One fix, then stop listening. */
class SpotNowListener(
    private val lm: LocationManager,
    private val activity: MainActivity,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        lm.removeUpdates(this)
        activity.tellSpot(location.latitude, location.longitude)
    }
}
