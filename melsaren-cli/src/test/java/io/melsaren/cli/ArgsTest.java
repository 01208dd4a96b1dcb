/*
 * Checks the Args parser. Options work as "--name value" or "--name=value", an absent option gives
 * the default, and a missing value raises CliException. Positionals skip option values but keep
 * "-h".
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class ArgsTest {
  @Test
  void optionTakesEitherFormAndPositionalsSkipOptionValues() {
    var args = new Args(new String[]{"generate", "page", "--route", "/about", "About", "--mode=web", "-h"});
    assertEquals("/about", args.option("--route", null));
    assertEquals("web", args.option("--mode", "x"));
    assertEquals("fallback", args.option("--port", "fallback"));
    // positionalFrom(1) skips "generate", and "/about" is left out because it is the value of
    // --route.
    assertEquals(List.of("page", "About", "-h"), args.positionalFrom(1));
  }

  @Test
  void optionWithoutValueIsAnError() {
    var args = new Args(new String[]{"dev", "--port"});
    assertEquals("Missing value for --port",
        assertThrows(CliException.class, () -> args.option("--port", "8080")).getMessage());
  }
}
