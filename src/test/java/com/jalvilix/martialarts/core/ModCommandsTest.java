package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import org.junit.jupiter.api.Test;

class ModCommandsTest {
    @Test
    void helpPrintsTheFiveHelpLines() {
        String out = Host.run("/martialarts help");
        for (int i = 1; i <= 5; i++) assertTrue(out.contains("command.martialarts.help." + i), out);
    }

    @Test
    void unknownSubcommandGivesTheDispatcherError() {
        String out = Host.run("/martialarts nosuchthing");
        assertTrue(out.contains("Unknown or incorrect argument 'nosuchthing'"), out);
    }
}
