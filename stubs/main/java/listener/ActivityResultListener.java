// Stand-in for the Flutter engine's ActivityResultListener (plugin/activity names it; nothing calls it).
package listener;

public interface ActivityResultListener {
}
