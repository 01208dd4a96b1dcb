/*
 * Checks that permission grants and revokes are appended to permissions.jsonl, that a new manager
 * replays them to the same state, and that syncing the system database copies that state into its
 * permission rows. Refused grants must leave the ledger untouched.
 */
package io.melsaren.runtime.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.RuntimeTestApps;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimePermissionLedgerTest {
  @TempDir
  Path store;

  @Test
  void grantAndRevokeReplayFromTheLedgerAndSyncIntoTheSystemDatabase() throws Exception {
    JvlInstalledApp app = JvlInstalledAppRepository.load(RuntimeTestApps.install(store, "demo.app",
        List.of("storage.local", "network", "background.tasks"), "{\"id\":\"law.demo\",\"version\":\"1.0.0\",\"title\":\"Law\"}"));
    MelsarenPermissionManager permissions = MelsarenPermissionManager.forStore(store);

    // The tps argument passed to grant comes back as the state's updatedTps.
    MelsarenPermissionState granted = permissions.grant(app, "network", "~avery", "sync", false, "tps://x");
    permissions.grant(app, "storage.local", "~avery", "notes", false, "");
    permissions.revoke(app, "network", "~avery", "no longer", "");

    assertTrue(granted.granted());
    assertEquals("tps://x", granted.updatedTps());
    // A new manager instance reads the ledger and sees network revoked after its grant, leaving
    // only storage.local.
    assertEquals(Set.of("storage.local"), MelsarenPermissionManager.forStore(store).grantedPermissions(app));
    MelsarenPermissionState network = permissions.check(app, "network");
    assertEquals("revoked", network.action());
    // The reason declared in permissions.json is returned with the state.
    assertEquals("Needed for network.", network.declarationReason());
    // camera was never declared, and background.tasks is refused by grant even though it is
    // declared.
    assertThrows(MelsarenPermissionException.class, () -> permissions.grant(app, "camera", "~avery", "", false, ""));
    assertThrows(MelsarenPermissionException.class, () -> permissions.grant(app, "background.tasks", "~avery", "", false, ""));
    // Three lines for two grants and one revoke, so the refused grants appended nothing.
    assertEquals(3, Files.readAllLines(store.resolve("permissions.jsonl")).size());

    MelsarenSystemDatabase system = MelsarenSystemDatabase.at(store).syncFromStore();
    String row = system.permission("demo.app", "1.0.0", "network").recordJson();
    assertTrue(row.contains("\"status\":\"revoked\""), row);
    // A revoked row carries a non-empty revoked_at.
    assertFalse(row.contains("\"revoked_at\":\"\""), row);
    assertTrue(system.permission("demo.app", "1.0.0", "storage.local").recordJson().contains("\"granted\":true"));
  }
}
