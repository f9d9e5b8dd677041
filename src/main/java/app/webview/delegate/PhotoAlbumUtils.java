package app.webview.delegate;

/**
 * Dialogs, loading indicator and device helpers shared by the SDK, the gateway flows and the H5
 * container.
 */
public final class PhotoAlbumUtils {

    private PhotoAlbumUtils() {
    }

    // ---- SDK side: agreement dialog, loading, messages ----

    // ---- gateway flows: pay confirmation and authorisation dialogs ----

    // ---- device: album, compression, screenshots, permissions ----
}
