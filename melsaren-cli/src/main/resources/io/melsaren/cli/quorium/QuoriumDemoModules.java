package app.quorium;

import io.melsaren.core.MelsarenFeatureModule;
import io.melsaren.core.ModuleId;

import java.util.List;

/**
 * The feature areas of the Quorium demo: attendance, voting and minutes. Each is a feature module
 * with its own id, so an app can admit or switch them off one by one.
 */
public final class QuoriumDemoModules {
  private QuoriumDemoModules() {
  }

  public static List<MelsarenFeatureModule> all() {
    return List.of(module("attendance"), module("voting"), module("minutes"));
  }

  private static MelsarenFeatureModule module(String id) {
    return () -> ModuleId.of(id);
  }
}
