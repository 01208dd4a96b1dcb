package io.melsaren.core;

/** One entry in the navigation tree. */
public record NavigationItem(
    RouteId routeName,
    String path,
    String label,
    String icon,
    int order,
    String group) {}
