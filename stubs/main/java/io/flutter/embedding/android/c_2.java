// Stand-in for the Flutter engine's component that holds the activity exclusively (named as plugin/activity names it).
package io.flutter.embedding.android;

public interface c_2<T> {
}
