// Stand-in for the Flutter engine's OnSaveStateListener (plugin/activity names it; nothing calls it).
package listener;

public interface OnSaveStateListener {
}
