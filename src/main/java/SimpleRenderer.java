/**
 * Marker base of row renderers whose list does not scroll (see PlaylistScreen.setContent).
 */
abstract class SimpleRenderer implements Component {
}
