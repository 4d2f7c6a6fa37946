package ikr.qemu.console;

import java.util.HashMap;

/**
 * Maps key names to scan codes and text to key sequences. A sequence is a byte[][] with one byte[]
 * per combo of keys pressed together.
 */
public class KeycodeTranslator {
	// Format is: { scancode, key name }
	private static Object[][] KEY_DEFS = { { 0x2a, "shift" }, // shift
			{ 0x36, "shift_r" }, // shift_r
			{ 0x38, "alt" }, // alt
			{ 0xb8, "alt_r" }, // alt_r
			{ 0x64, "altgr" }, // altgr
			{ 0xe4, "altgr_r" }, // altgr_r
			{ 0x1d, "ctrl" }, // ctrl
			{ 0x9d, "ctrl_r" }, // ctrl_r
			{ 0xdd, "menu" }, // menu

			{ 0x01, "esc" }, // esc

			{ 0x02, "1" }, // 1
			{ 0x03, "2" }, // 2
			{ 0x04, "3" }, // 3
			{ 0x05, "4" }, // 4
			{ 0x06, "5" }, // 5
			{ 0x07, "6" }, // 6
			{ 0x08, "7" }, // 7
			{ 0x09, "8" }, // 8
			{ 0x0a, "9" }, // 9
			{ 0x0b, "0" }, // 0
			{ 0x0c, "minus" }, // minus
			{ 0x0d, "equal" }, // equal
			{ 0x0e, "backspace" }, // backspace

			{ 0x0f, "tab" }, // tab
			{ 0x10, "q" }, // q
			{ 0x11, "w" }, // w
			{ 0x12, "e" }, // e
			{ 0x13, "r" }, // r
			{ 0x14, "t" }, // t
			{ 0x15, "y" }, // y
			{ 0x16, "u" }, // u
			{ 0x17, "i" }, // i
			{ 0x18, "o" }, // o
			{ 0x19, "p" }, // p
			{ 0x1a, "bracket_left" }, // bracket_left
			{ 0x1b, "bracket_right" }, // bracket_right
			{ 0x1c, "ret" }, // ret

			{ 0x1e, "a" }, // a
			{ 0x1f, "s" }, // s
			{ 0x20, "d" }, // d
			{ 0x21, "f" }, // f
			{ 0x22, "g" }, // g
			{ 0x23, "h" }, // h
			{ 0x24, "j" }, // j
			{ 0x25, "k" }, // k
			{ 0x26, "l" }, // l
			{ 0x27, "semicolon" }, // semicolon
			{ 0x28, "apostrophe" }, // apostrophe
			{ 0x29, "grave_accent" }, // grave_accent
			{ 0x2b, "backslash" }, // backslash

			{ 0x2c, "z" }, // z
			{ 0x2d, "x" }, // x
			{ 0x2e, "c" }, // c
			{ 0x2f, "v" }, // v
			{ 0x30, "b" }, // b
			{ 0x31, "n" }, // n
			{ 0x32, "m" }, // m
			{ 0x33, "comma" }, // comma
			{ 0x34, "dot" }, // dot
			{ 0x35, "slash" }, // slash
			{ 0x37, "asterisk" }, // asterisk

			{ 0x39, "spc" }, // spc
			{ 0x3a, "caps_lock" }, // caps_lock
			{ 0x3b, "f1" }, // f1
			{ 0x3c, "f2" }, // f2
			{ 0x3d, "f3" }, // f3
			{ 0x3e, "f4" }, // f4
			{ 0x3f, "f5" }, // f5
			{ 0x40, "f6" }, // f6
			{ 0x41, "f7" }, // f7
			{ 0x42, "f8" }, // f8
			{ 0x43, "f9" }, // f9
			{ 0x44, "f10" }, // f10
			{ 0x45, "num_lock" }, // num_lock
			{ 0x46, "scroll_lock" }, // scroll_lock

			{ 0xb5, "kp_divide" }, // kp_divide
			{ 0x37, "kp_multiply" }, // kp_multiply
			{ 0x4a, "kp_subtract" }, // kp_subtract
			{ 0x4e, "kp_add" }, // kp_add
			{ 0x9c, "kp_enter" }, // kp_enter
			{ 0x53, "kp_decimal" }, // kp_decimal
			{ 0x54, "sysrq" }, // sysrq

			{ 0x52, "kp_0" }, // kp_0
			{ 0x4f, "kp_1" }, // kp_1
			{ 0x50, "kp_2" }, // kp_2
			{ 0x51, "kp_3" }, // kp_3
			{ 0x4b, "kp_4" }, // kp_4
			{ 0x4c, "kp_5" }, // kp_5
			{ 0x4d, "kp_6" }, // kp_6
			{ 0x47, "kp_7" }, // kp_7
			{ 0x48, "kp_8" }, // kp_8
			{ 0x49, "kp_9" }, // kp_9

			{ 0x56, "<" }, // less
			{ 0x57, "f11" }, // f11
			{ 0x58, "f12" }, // f12

			{ 0xb7, "print" }, // print

			{ 0xc7, "home" }, // home
			{ 0xc9, "pgup" }, // pgup
			{ 0xd1, "pgdn" }, // pgdn
			{ 0xcf, "end" }, // end

			{ 0xcb, "left" }, // left
			{ 0xc8, "up" }, // up
			{ 0xd0, "down" }, // down
			{ 0xcd, "right" }, // right

			{ 0xd2, "insert" }, // insert
			{ 0xd3, "delete" }, // delete
			{ 0xf0, "stop" }, // stop
			{ 0xf1, "again" }, // again
			{ 0xf2, "props" }, // props
			{ 0xf3, "undo" }, // undo
			{ 0xf4, "front" }, // front
			{ 0xf5, "copy" }, // copy
			{ 0xf6, "open" }, // open
			{ 0xf7, "paste" }, // paste
			{ 0xf8, "find" }, // find
			{ 0xf9, "cut" }, // cut
			{ 0xfa, "lf" }, // lf
			{ 0xfb, "help" }, // help
			{ 0xfc, "meta_l" }, // meta_l
			{ 0xfd, "meta_r" }, // meta_r
			{ 0xfe, "compose" }, // compose
			{ 0, "NULL" } };

	/**
	 * Linear search where the first matching name wins; an unknown name throws. Codes above 0x7f
	 * become negative bytes, e.g. 0xb8 gives -72.
	 */
	public static byte translate(String in) {
		for(Object[] def: KEY_DEFS) {
			if(in.equals(def[1]))
				return ((Integer) def[0]).byteValue();
		}
		throw new RuntimeException("invalid char");
	}

	public static byte[] translateCombo(String in) {
		// e.g. "shift-a" gives {0x2a, 0x1e}. The minus key must be written "minus" since "-"
		// separates keys. An empty string still yields one empty part, which fails in translate;
		// only input of nothing but hyphens yields zero parts.
		String[] keyIn = in.split("-");
		if (keyIn.length == 0)
			throw new RuntimeException("sequence \"" + in + "\" too short");
		byte[] combo = new byte[keyIn.length];

		for (int i = 0; i < keyIn.length; i++) {
			combo[i] = translate(keyIn[i]);
		}

		return combo;
	}

	public static byte[][] translateSequence(String in) {
		// e.g. "ctrl-alt-delete ret" gives two combos. Double spaces produce empty tokens that
		// fail in translate.
		String[] combos = in.split(" ");
		if (combos.length == 0)
			throw new RuntimeException("sequence \"" + in + "\" too short");
		byte[][] sequence = new byte[combos.length][];

		for (int i = 0; i < combos.length; i++) {
			sequence[i] = translateCombo(combos[i]);
		}

		return sequence;
	}

	private static final HashMap<Character, String> charToCombo = new HashMap<Character, String>();
	static {
		charToCombo.put('.', "dot");
		charToCombo.put('-', "minus");
		charToCombo.put(' ', "spc");
		charToCombo.put('/', "slash");
		charToCombo.put('\n', "ret");
		charToCombo.put(';', "semicolon");
		charToCombo.put(':', "shift-semicolon");
		
		// Uses shift with the "<" key.
		charToCombo.put('>', "shift-<");
		charToCombo.put('\'', "apostrophe");
		charToCombo.put('"', "shift-apostrophe");
		charToCombo.put('|', "shift-backslash");

		// Single-character key names ("1", "a", "<") map to themselves. Letters also get an
		// uppercase entry using shift; digits do not, so shifted digit symbols have no entry and
		// throw.
		for (Object[] def : KEY_DEFS) {
			String key = (String) def[1];
			if (key.length() == 1) {
				charToCombo.put(key.charAt(0), key);
				if (Character.isLetter(key.charAt(0))) {
					charToCombo.put(Character.toUpperCase(key.charAt(0)), "shift-" + key);
				}
			}
		}
	}

	/**
	 * e.g. "Ab\n" gives "shift-a b ret". The trim drops the leading space added before the first
	 * combo.
	 */
	public static String stringToSequence(String in) {
		String retval = "";

		for (int i = 0; i < in.length(); i++) {
			String combo = charToCombo.get(in.charAt(i));
			if (combo == null) {
				throw new RuntimeException("unknown char '" + in.charAt(i) + "'");
			}
			retval += " " + combo;
		}

		return retval.trim();
	}

	/**
	 * e.g. "ls" gives {{0x26}, {0x1f}}.
	 */
	public static byte[][] stringToCombo(String in) {
		return KeycodeTranslator.translateSequence(KeycodeTranslator.stringToSequence(in));
	}

	// just for testing
	public static void main(String[] args) {
		System.out.println(KeycodeTranslator.stringToSequence("ip addr add dev eth0  192.168.1.2/24\n"));
	}
}
