// Stand-in for the Flutter embedding's NavigationChannel ("flutter/navigation"): the route calls go to the Dart side;
// the route last set or pushed is kept, as the Dart router would show it.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
    private final MethodChannel channel;
    private String route;

    public NavigationChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/navigation");
    }

    public void setInitialRoute(String initialRoute) {
        // The route is kept only here; Flutter's NavigationChannel stores no route and has no
        // getter for it.
        route = initialRoute;
        channel.invokeMethod("setInitialRoute", initialRoute);
    }

    public void pushRoute(String route) {
        this.route = route;
        channel.invokeMethod("pushRoute", route);
    }

    /** The route the Dart side was last sent. */
    public String getRoute() {
        return route;
    }
}
