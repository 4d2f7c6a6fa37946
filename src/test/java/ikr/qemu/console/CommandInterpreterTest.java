/*
 * Feeds command files that break a rule to the CommandInterpreter and checks each refusal message.
 * The file is checked in the constructor, so a null QEMU is enough.
 */
package ikr.qemu.console;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandInterpreterTest {

    @TempDir
    Path dir;

    /** The check of the file fails before the QEMU instance is needed. */
    private RuntimeException refused(String commands) throws IOException {
        File file = Files.writeString(dir.resolve("commands"), commands).toFile();
        return assertThrows(RuntimeException.class, () -> new CommandInterpreter(file, null));
    }

    @Test
    void aCommandFileWithBadTimesOrUntypableTextIsRefused() throws IOException {
        // The lines are a comment, time 2 and then time 1: times must ascend, and a comment line
        // is skipped.
        assertTrue(refused("# comment\n2 serial ls\n1 serial ls\n").getMessage().contains("not ascending"));
        // A command at time 0 is refused with the message that typing takes more time.
        assertTrue(refused("0 serial ls\n").getMessage().contains("Typing takes more time"));
        // Typing "hello" at 1 s leaves too little time before the serial line at 1.001 s, and the
        // message cites the line.
        assertTrue(refused("1 keystr hello\n1.001 serial ls\n").getMessage().contains("(line 1)"));
        assertInstanceOf(FileNotFoundException.class, refused("soon serial ls\n").getCause());
        // '@' has no key, so the whole file is refused with the translator's message.
        assertTrue(refused("1 keystr a@b\n").getMessage().contains("unknown char '@'"));
    }
}
