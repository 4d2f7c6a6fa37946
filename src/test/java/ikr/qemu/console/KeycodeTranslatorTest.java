/*
 * Checks how KeycodeTranslator turns text and key names into scancode combinations, one array per
 * combination with its keys in press order.
 */
package ikr.qemu.console;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KeycodeTranslatorTest {

    @Test
    void textKeyNamesAndCombosBecomeScancodes() {
        // Each character is a combination of one key; "\n" becomes 0x1c, the same code the command
        // file test expects after keystr.
        assertArrayEquals(new byte[][] {{0x26}, {0x1f}, {0x1c}}, KeycodeTranslator.stringToCombo("ls\n"));
        // Names joined by '-' form one combination and spaces separate combinations.
        assertArrayEquals(new byte[][] {{0x1d, 0x38, (byte) 0xd3}, {0x1c}},
                KeycodeTranslator.translateSequence("ctrl-alt-delete ret"));
        // stringToSequence turns text into key names, with "spc" for a space and "slash" for '/'.
        assertEquals("i p spc slash", KeycodeTranslator.stringToSequence("ip /"));
    }

    @Test
    void shiftedCharactersArePressedWithShift() {
        // Each shifted character becomes a combination of 0x2a followed by the key.
        assertArrayEquals(new byte[][] {{0x2a, 0x1e}, {0x2a, 0x27}, {0x2a, 0x56}},
                KeycodeTranslator.stringToCombo("A:>"));
    }

    @Test
    void unknownCharactersAndKeyNamesAreRefused() {
        assertEquals("unknown char '@'",
                assertThrows(RuntimeException.class, () -> KeycodeTranslator.stringToCombo("a@")).getMessage());
        assertThrows(RuntimeException.class, () -> KeycodeTranslator.translateSequence("ctrl-nokey"));
    }
}
