/*
 * Holds the script that MainActivity runs through evaluateJavascript each time a page finishes
 * loading. The script tags the root element and tells YtlNative.desk whether the path starts with
 * /booth and a ytl-booth session flag is set. It then polls the .ytl-player dock every 700 ms and
 * on each visibility change. A window flag stops a second poll from starting when the script runs
 * again in the same document. Each poll folds play state, permission, favourite, band, title,
 * artist and photo into one key and calls YtlNative.nowPlaying only when that key changes.
 */
package live.yourtown.app

/**
 * What runs inside the page once it has finished loading.
 *
 * Marks the document as running in the app, tells the shell whether the
 * booth is open, and reports the web player's now-playing state to the
 * native player every 700 ms and on visibility changes.
 */
object NativeBoot {
    /**
     * A dock that is missing for two polls is ignored. On the third poll, last becomes 'gone' and
     * an empty title is sent, which nowPlaying turns into idle; later misses send nothing. Without
     * data-song, link text such as 'Now playing Song · Station' is reduced to 'Song'. Without
     * data-photo, the id in an iframe embed address gives a thumbnail. If the five-argument call
     * throws, a four-argument call is tried.
     */
    const val JS = """
(function(){
  var root = document.documentElement;
  if (root && root.classList) {
    root.classList.add('ytl-app');
    root.classList.add('ytl-native-more');
  }
  var open = location.pathname.indexOf('/booth') === 0 && !!sessionStorage.getItem('ytl-booth');
  if (window.YtlNative && YtlNative.desk) YtlNative.desk(open);
  if (!window.__ytlRemoteBound) window.__ytlRemoteBound = 1;
  if (window.__ytlNativePlayer) return;
  window.__ytlNativePlayer = 1;
  var last = '';
  var missing = 0;
  function report(){
    if (!window.YtlNative || !YtlNative.nowPlaying) return;
    var dock = document.querySelector('.ytl-player');
    if (!dock) {
      missing += 1;
      if (missing < 3 || last === 'gone') return;
      last = 'gone';
      try { YtlNative.nowPlaying('', '', false); } catch (e) {}
      return;
    }
    missing = 0;
    var on = !!dock.querySelector('[aria-label="Pause"]');
    var song = dock.getAttribute('data-song') || '';
    var artist = dock.getAttribute('data-artist') || '';
    var link = dock.querySelector('a');
    var title = song || ((link && link.textContent) || 'YTL').replace(/\s+/g, ' ').replace(/^Now playing\s*/i, '').split('·')[0].trim() || 'YTL';
    if (!artist) artist = dock.getAttribute('data-station') || 'YTL';
    var photo = dock.getAttribute('data-photo') || '';
    if (photo && photo.indexOf('http') !== 0) {
      try { photo = new URL(photo, location.origin).href; } catch (e) { photo = ''; }
    }
    if (!photo) {
      var frame = dock.querySelector('iframe');
      var src = frame && frame.src || '';
      var found = src.match(/embed\/([A-Za-z0-9_-]{6,})/);
      if (found) photo = 'https://i.ytimg.com/vi/' + found[1] + '/hqdefault.jpg';
    }
    var fav = dock.getAttribute('data-fav') === '1';
    var band = dock.getAttribute('data-band') === '1';
    var inApp = document.documentElement.classList.contains('ytl-app');
    var allowed = (inApp || !document.hidden) && dock.getAttribute('data-allowed') === '1';
    var station = dock.getAttribute('data-station') || 'YTL';
    var key = (on ? '1:' : '0:') + (allowed ? 'a:' : 'y:') + (fav ? 'f:' : 'n:') + (band ? 'b:' : 'o:') + title + '|' + artist + '|' + photo;
    if (key !== last) {
      last = key;
      try { YtlNative.nowPlaying(title, artist, on, photo, allowed); } catch (e) {
        try { YtlNative.nowPlaying(title, artist, on, photo); } catch (e2) {}
      }
      if (allowed) {
        try { if (YtlNative.marks) YtlNative.marks(fav, band); else if (YtlNative.loved) YtlNative.loved(fav); } catch (e) {}
      }
    }
  }
  setInterval(report, 700);
  document.addEventListener('visibilitychange', report);
  report();
})();
"""
}
