/**
 * Built by the canvas and called by nothing: music goes through StorageManager.
 */
public class SoundPlayer {
}
