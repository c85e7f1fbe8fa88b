// Stand-in for the Flutter engine's ExclusiveAppComponent, the component that holds the activity exclusively.
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
}
