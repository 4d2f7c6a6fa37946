package ikr.qemu.console;

import ikr.qemu.QEMU;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a command file of lines "<seconds> <device> <argument>". The whole file is checked in the
 * constructor, then each line becomes a calendar event at its time.
 */
public class CommandInterpreter {
	private final BufferedReader file;
	private final QEMU qemu;
	private static enum Device {keystr, keycode, serial, serialbytes, qemu, timeout, otherconsole};

	public CommandInterpreter(File file, QEMU qemu){
		//fileValid() throws FileNotFoundException => if not valid, this will raise an exception
		try {
			// Validation reads the file on its own before the reader used by schedule is opened,
			// so a bad file fails at construction and nothing is posted.
			fileValid(file);
			this.file = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.qemu = qemu;
	}

	/*
	 * this method tests if the given file is readable and the syntax is ok
	 * also scans if the given time-conditions are fulfilled (ascending, no critical overlapping key-stream)
	 * an unreadable file or an unparseable time raises a FileNotFoundException,
	 * times not in ascending order, overlapping typing, an invalid key sequence, an unknown device or no argument raise a RuntimeException
	 * overlapping test: after a keystr, no other command is allowed until the typing of that sequence is finished
	 */
	private static void fileValid(File file) throws FileNotFoundException {
		BufferedReader br = new BufferedReader(new FileReader(file));
		try (br) {
			String prevLine = null, curLine;
			int curLineNumber = 0,
				lastTypingLine = 0; //to find the line where there was an error, must be before the current line!
			PointInTime lastTime = null;
			PointInTime curEndTimeOfLastKeyTyping = PointInTime.ZERO;
			while((curLine = br.readLine()) != null){
				curLine = curLine.trim();
				curLineNumber++;

				//skip empty or commented lines
				if (curLine.startsWith("#") || curLine.startsWith("//") || curLine.isEmpty()) {
					continue;
				}

				//test for invalid line numbers
				PointInTime curTime = testTime(curLine, curLineNumber);
				//test for ascending numbers
				if (lastTime != null && curTime.isBefore(lastTime)){
					throw new RuntimeException("ERROR in command file! (line " + curLineNumber + ") Given time values not ascending");
				}
				// Starts at ZERO, so a command at time 0 is rejected; every time must be after 0 s
				// and after the end of the previous keystr typing.
				if (curTime.isBeforeOrEqual(curEndTimeOfLastKeyTyping)){
					throw new RuntimeException("ERROR in command file (line " + lastTypingLine + ")! Typing takes more time than possible");
				}
				//test for a known device and a given argument, as readNext() needs them
				String[] fields = curLine.split("\\s", 3);
				if (fields.length < 3 || Arrays.stream(Device.values()).noneMatch(d -> d.name().equals(fields[1]))){
					throw new RuntimeException("ERROR in command file! (line " + curLineNumber + ") Unknown device or no argument");
				}
				//test for the key-stroke-critical overlap || check for valid keycombo
				if (fields[1].equals("keystr")){
					String typedSequence = fields[2];
					// calculate the time interval of the keystroke sequence: typeSequence() presses a key
					// every 2 key hold times, the added ret included, and releases the last one after one
					curEndTimeOfLastKeyTyping = curTime.plus(QEMU.KEY_HOLD_TIME.multiplyBy(2 * typedSequence.length() + 1));
					lastTypingLine = curLineNumber;
					try{
						KeycodeTranslator.stringToCombo(typedSequence);
					}catch(RuntimeException re){
						throw new RuntimeException("ERROR in command file! (line " + curLineNumber + ") " + re.getMessage());
					}
				}

				lastTime = curTime;
			}

		} catch (IOException e) {
			// Any read error is reported as FileNotFoundException, which the constructor wraps in
			// a RuntimeException.
			throw new FileNotFoundException("Invalid file given");
		}
	}

	private static PointInTime testTime(String line, int curLineNumber) throws FileNotFoundException {
		try{
			return PointInTime.fromSeconds(Double.parseDouble(line.split("\\s", 2)[0]));
		}catch(NumberFormatException nfe){
			throw new FileNotFoundException("Invalid time given in line : " + curLineNumber + "(" + line + ")");
		}
	}

	/**
	 * Posts every remaining command at once; the calendar runs them by time. The reader is
	 * closed at its end, so schedule() is called once.
	 */
	public void schedule(){
		Command c;
		do {
			c = readNext();
			if (c != null) {
				c.schedule();
			}
		} while (c != null);
	}

	private Command readNext(){
		try {
			String line;

			while ((line = file.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) { //skip empty and commented lines
					continue;
				}
				else{
					break;
				}
			}
			if (line == null) {
				file.close();
				return null;
			}
			// Fields are split on single whitespace characters, as fileValid() checked them; the
			// argument keeps its inner spaces.
			String[] fields = line.split("\\s", 3);

			PointInTime time = PointInTime.fromSeconds(Double.parseDouble(fields[0]));
			Device device = Enum.valueOf(Device.class, fields[1]);
			String command = fields[2];
	
			return new Command(time, device, command);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private class Command{
		private final PointInTime time;
		private final Device device;
		private final String command;

		public Command(PointInTime time, Device device, String command){
			this.time = time;
			this.device = device;
			this.command = command;
		}

		public void execute(){
			System.out.println(qemu.getName() + ": sending command " + command + " to device " + device);
			switch(device){
				case keystr:
					// The appended newline makes the typed text end with a ret key press.
					qemu.typeSequence(KeycodeTranslator.stringToCombo(command + "\n")); //basically a keycode, but it works with whole words
				break;
				case keycode:
					qemu.typeSequence(KeycodeTranslator.translateSequence(command));
				break;
				case serial:
					qemu.sendCommand(QEMU.SYSTEM_CONSOLE_INDEX, command);
				break;
				case serialbytes:{
					// One byte per token, with "0x" prefix meaning hex, otherwise decimal. Values
					// must fit a signed byte: "0x7f" works, "0xff" or "200" throw
					// NumberFormatException.
					String[] seq = command.split(" ");
					byte[] buf = new byte[seq.length];
					for(int i=0; i<seq.length; i++){
						if(seq[i].startsWith("0x")){
							buf[i] = Byte.parseByte(seq[i].substring(2), 16);
						}else{
							buf[i] = Byte.parseByte(seq[i]);
						}
					}
					qemu.sendData(QEMU.SYSTEM_CONSOLE_INDEX, buf);
				}break;
				case qemu:	//special qemu commands are sent to the qemu console
					qemu.sendCommand(QEMU.QEMU_CONSOLE_INDEX, command);
				break;
				case timeout:
					// decode accepts decimal, "0x" hex and leading-zero octal, e.g. "010" is 8.
					qemu.setTimeout(Integer.decode(command));
				break;
				case otherconsole:{
					//the first word defines the connection, the rest is the actual command
					String[] arr = command.split(" ", 2);
					int consoleIndex = Integer.decode(arr[0]);
					qemu.sendCommand(consoleIndex, arr[1]);
				}break;
				default:
					throw new RuntimeException("unknown enum entry " + device.toString());
			}	
		}

		public void schedule(){
			Calendar.getInstance().postEvent(new CalendarCallback() {
				@Override
				public void execute() {
					// Runs when the calendar reaches this command's time.
					Command.this.execute();
				}
			}, null, time);
		}
	}
}
