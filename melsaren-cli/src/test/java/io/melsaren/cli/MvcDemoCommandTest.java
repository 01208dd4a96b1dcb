/*
 * Tests the MVC demo installer: the demo sources it writes under the app's package, and how it
 * edits pom.xml. app() creates an app named shop with a chosen source package and discards its
 * output, while run captures what MvcDemoCommand prints. The pom checks count artifact mentions to
 * show that each dependency is added once and that a dependencyManagement entry does not count as
 * a dependency.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MvcDemoCommandTest {
  @TempDir
  Path cwd;

  private static String run(Path dir, String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      MvcDemoCommand.run(dir, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  /**
   * CreateCommand output is discarded so only the demo's output is checked.
   */
  private Path app(String sourcePackage) {
    PrintStream original = System.out;
    System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
    try {
      CreateCommand.run(cwd, new Args(new String[] {"create", "shop", "--package", sourcePackage}));
    } finally {
      System.setOut(original);
    }
    return cwd.resolve("shop");
  }

  private static int count(String text, String part) {
    // Splits on the literal text; the limit of -1 keeps trailing empty pieces, so a match at the
    // very end still counts. For example, "a<x>b<x>" splits into "a", "b" and "" for a count of 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  void mvcDemoInstallsTheBasicDemoInTheAppPackageAndAddsMelsarenMvc() throws Exception {
    Path root = app("org.shop");

    assertTrue(run(root, "mvc", "demo").contains("Installed MVC backend endpoint demo"));

    String server = Files.readString(root.resolve("src/main/java/org/shop/MvcDemoServer.java"));
    // The demo source is placed in the package folder org/shop and declares package org.shop.
    assertTrue(server.startsWith("package org.shop;"));
    assertTrue(server.contains("import org.shop.controllers.StatusController;"));
    assertTrue(Files.isRegularFile(root.resolve("src/main/resources/org/shop/pages/MvcDashboardPage.html")));
    String pom = Files.readString(root.resolve("pom.xml"));
    assertEquals(1, count(pom, "<artifactId>melsaren-mvc</artifactId>"));
    // The basic demo adds only melsaren-mvc, not the SpringFabric dependency.
    assertFalse(pom.contains("<artifactId>melsaren-springfabric</artifactId>"));
  }

  @Test
  void anArtifactOnlyManagedIsAddedToTheProjectDependenciesBeforeTheManagement() throws Exception {
    Path root = app("app");
    // melsaren-mvc is listed only under dependencyManagement, and the project's dependencies block
    // is empty.
    Files.writeString(root.resolve("pom.xml"), """
        <project>
          <dependencies>
          </dependencies>
          <dependencyManagement>
            <dependencies>
              <dependency>
                <groupId>one.nextera.openat.melsaren</groupId>
                <artifactId>melsaren-mvc</artifactId>
                <version>1.0.0</version>
              </dependency>
            </dependencies>
          </dependencyManagement>
        </project>
        """);

    run(root, "mvc", "demo");
    String pom = Files.readString(root.resolve("pom.xml"));
    // Two mentions means the management entry stayed and one real dependency was added.
    assertEquals(2, count(pom, "<artifactId>melsaren-mvc</artifactId>"));
    // The added dependency lands in the first dependencies block, which comes before
    // dependencyManagement.
    assertTrue(pom.indexOf("<artifactId>melsaren-mvc</artifactId>") < pom.indexOf("<dependencyManagement>"), pom);
  }

  @Test
  void springFabricDemoAddsEachDependencyOnceAndVariantsExcludeEachOther() throws Exception {
    Path root = app("app");

    run(root, "mvc", "demo", "--spring-fabric");
    // --fabric and --spring-fabric select the same variant; running it twice must not duplicate
    // anything.
    assertTrue(run(root, "mvc", "demo", "--fabric").contains("Installed SpringFabric MVC AXIS handler demo"));

    String pom = Files.readString(root.resolve("pom.xml"));
    assertEquals(1, count(pom, "<artifactId>melsaren-mvc</artifactId>"));
    assertEquals(1, count(pom, "<artifactId>melsaren-springfabric</artifactId>"));
    assertTrue(Files.isRegularFile(root.resolve("src/main/java/app/axis/StatusAxisHandler.java")));
    // The secure and SpringFabric variants cannot be combined.
    assertThrows(CliException.class, () -> run(root, "mvc", "demo", "--secure", "--spring-fabric"));
    // start is not a subcommand here.
    assertThrows(CliException.class, () -> run(root, "mvc", "start"));
  }
}
