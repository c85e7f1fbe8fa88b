// Stand-in for the Flutter engine's RequestPermissionsResultListener (plugin/activity names it; nothing calls it).
package listener;

public interface RequestPermissionsResultListener {
}
