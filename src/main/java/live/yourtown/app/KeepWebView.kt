package live.yourtown.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/** A WebView that can keep playing while the app is out of sight. */
class KeepWebView : WebView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    // With keep-alive on and a permitted song playing, report the window
    // as visible so the page keeps running.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(if (ytlKeepAlive && ytlAllowed && ytlPlaying) VISIBLE else visibility)
    }

    override fun onPause() {
        // A permitted song keeps playing under keep-alive; without
        // keep-alive the WebView pauses only when asked to hold.
        if (ytlKeepAlive && ytlAllowed && ytlPlaying) return
        if (!ytlKeepAlive && !ytlHoldWebPause) return
        super.onPause()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        // This uses the same three-flag test as the window override, so aggregated visibility
        // reads true while a permitted song plays under keep-alive.
        super.onVisibilityAggregated(if (ytlKeepAlive && ytlAllowed && ytlPlaying) true else isVisible)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Only this view's own change is masked. An ancestor's visibility change passes through as
        // given.
        super.onVisibilityChanged(changedView, if (changedView === this && ytlKeepAlive && ytlAllowed && ytlPlaying) VISIBLE else visibility)
    }
}
