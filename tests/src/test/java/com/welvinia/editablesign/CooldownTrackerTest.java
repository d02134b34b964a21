/*
 * Checks CooldownTracker on its own, using a Player whose sendMessage records each message in sent
 * so that refusals can be compared.
 */
package com.welvinia.editablesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.editablesign.cooldown.CooldownTracker;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CooldownTrackerTest {
    private final List<String> sent = new ArrayList<>();
    private final Player player = new Player("Alex", null) {
        @Override
        public void sendMessage(String message) {
            sent.add(message);
        }
    };

    @Test
    void aUseWithinTheCooldownIsRefusedWithTheTimesFilledInUntilItEnds() throws InterruptedException {
        // A one-second cooldown with no permission prefix. An immediate second use is refused with
        // remaining 1 and elapsed 0, shown in whole seconds.
        CooldownTracker tracker = new CooldownTracker("signMenu", null, 1, "wait %remaining%s (%elapsed%s gone)");
        assertTrue(tracker.tryUse(player));
        assertFalse(tracker.tryUse(player));
        assertEquals(List.of("wait 1s (0s gone)"), sent);
        // After a full second the cooldown has run out and a use is allowed again.
        Thread.sleep(1000);
        assertTrue(tracker.tryUse(player));
    }

    @Test
    void aCooldownPermissionBelowTheCooldownReplacesIt() {
        player.setPermission("editablesign.cooldown.0", true);
        // With the prefix editablesign, the permission editablesign.cooldown.0 sets a cooldown of
        // 0, below 60, so back-to-back uses pass. With no prefix the permission is ignored and 60
        // stays.
        CooldownTracker tracker = new CooldownTracker("signMenu", "editablesign", 60, "wait");
        assertEquals(0, tracker.getCooldown(player));
        assertTrue(tracker.tryUse(player) && tracker.tryUse(player));
        assertEquals(60, new CooldownTracker("signMenu", null, 60, "wait").getCooldown(player));
    }
}
