/*
 * Drives the application manager window through its SWT widgets against a fake device tree, with
 * no real device attached. Before each test, a directory per device serial is rebuilt under the
 * stub home, holding a model file, a capacity file and one file per installed package. The device
 * list, sizes and installed packages all follow that tree. Dialog messages are captured in a list
 * so they can be checked afterwards.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.*;

public class AndroidApplicationsManagerTest {

	private static final Path DEVICES = Paths.get(System.getenv("ADB_STUB_HOME"));

	/**
	 * Collects each dialog as "title: text", in the order the window raised them.
	 */
	private final java.util.List<String> messages = new ArrayList<>();
	/**
	 * The override stops the window from opening real message boxes during tests.
	 */
	private final AndroidApplicationsManager window = new AndroidApplicationsManager() {
		@Override
		void message(int style, String title, String text) {
			messages.add(title + ": " + text);
		}
	};

	@Before
	public void createDevicesAndWindow() throws IOException {
		if (Files.exists(DEVICES)) {
			// Sorting in reverse order deletes children before their parent directories, since
			// File.delete cannot remove a non-empty directory.
			Files.walk(DEVICES).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		device("emulator-5554", "com.example.one", "com.example.two");
		device("emulator-5556");
		window.createContents();
	}

	@After
	public void disposeWindow() {
		window.shell.dispose();
		// Points the window back at "adb" after tests that switch it to another path.
		window.chooseAdb("adb");
	}

	@Test
	public void startShowsTitleAndMenus() {
		assertEquals("Android Application Manager", window.shell.getText());
		assertEquals("&Help", window.menuBar.getItem(2).getText());
	}

	@Test
	public void devicesAreListedAndShownAndAdbErrorsReported() throws IOException {
		assertEquals("[emulator-5554, emulator-5556]", Arrays.toString(window.devicesList.getItems()));
		select(0);
		// The capacity file holds 2097152, shown as 2048 MB. Each of the two 1 MB packages uses 1
		// MB, leaving 2046 MB free.
		assertEquals("Pixel emulator-5554 2048 MB 2046 MB",
				window.nameValueLabel.getText() + " " + window.capacityValueLabel.getText() + " " + window.freeSpaceValueLabel.getText());
		assertEquals("[com.example.one, com.example.two]", Arrays.toString(window.applicationsList.getItems()));
		Files.move(DEVICES.resolve("emulator-5556"), DEVICES.resolve("emulator-5558"));
		// Selects emulator-5556, which no longer exists after the rename, so its lookup fails and
		// produces the first captured message.
		select(1);
		click("&Devices");
		assertEquals("[emulator-5554, emulator-5558]", Arrays.toString(window.devicesList.getItems()));
		window.chooseAdb("/nonexistent/adb");
		click("&Devices");
		assertEquals("Error: adb: device 'emulator-5556' not found\n", messages.get(0));
		assertTrue(messages.get(1).contains("/nonexistent/adb"));
	}

	@Test
	public void stagedChangesReachTheDeviceOnApply() throws IOException {
		Path apk = Files.write(DEVICES.resolve("com.example.three.apk"), new byte[2 << 20]);
		window.addApplication(apk.toString());
		select(0);
		window.applicationsList.select(0);
		click("Uninstall");
		window.myApplicationsList.select(0);
		click("Install");
		File apps = DEVICES.resolve("emulator-5554/apps").toFile();
		// Staged installs and uninstalls leave the device untouched until they are applied.
		assertTrue(new File(apps, "com.example.one").exists() && apps.list().length == 2);
		click("Apply Changes");
		assertEquals("[com.example.three, com.example.two]", Arrays.toString(window.applicationsList.getItems()));
		// After applying, the device holds the 1 MB package two and the 2 MB package three, so 3
		// MB are used out of 2048 MB.
		assertEquals("2045 MB", window.freeSpaceValueLabel.getText());
		click("Uninstall All");
		click("Install All");
		assertEquals("[" + apk + "]", Arrays.toString(window.applicationsList.getItems()));
	}

	@Test
	public void myApplicationsAndFileAndHelpMenus() throws IOException {
		Path backup = Files.createDirectories(DEVICES.resolve("backup"));
		for (String name : "a.apk b.apk notes.txt".split(" ")) {
			Files.createFile(backup.resolve(name));
		}
		// Only the .apk files are loaded from the backup, so removing the first entry leaves b.apk
		// alone.
		window.loadBackup(backup.toString());
		window.myApplicationsList.select(0);
		click("Remove Application");
		Path b = backup.resolve("b.apk");
		assertEquals("[" + b + "]", Arrays.toString(window.myApplicationsList.getItems()));
		Path document = DEVICES.resolve("applications.txt");
		window.saveDocument(document.toString());
		click("&New");
		assertEquals(0, window.myApplicationsList.getItemCount());
		window.openDocument(document.toString());
		window.addApplication("c.apk");
		click("&Save");
		// The saved document holds one application path per line, in list order.
		assertEquals(Arrays.asList(b.toString(), "c.apk"), Files.readAllLines(document));
		window.openDocument("missing.txt");
		click("&About");
		assertTrue(messages.get(0).startsWith("Error: "));
		assertTrue(messages.get(1).startsWith("About: Android Application Manager\n"));
		click("E&xit");
		assertTrue(window.shell.isDisposed());
	}

	private void device(String serial, String... packages) throws IOException {
		Path device = Files.createDirectories(DEVICES.resolve(serial + "/apps")).getParent();
		Files.writeString(device.resolve("model"), "Pixel " + serial);
		Files.writeString(device.resolve("capacity"), "2097152");
		for (String name : packages) {
			Files.write(device.resolve("apps/" + name), new byte[1 << 20]);
		}
	}

	private void select(int device) {
		window.devicesList.select(device);
		// List.select fires no event, so the selection listener is called directly.
		window.devicesList.notifyListeners(SWT.Selection, null);
	}

	private void click(String text) {
		// Matches the text inside the braces of each widget's toString. It searches the shell's
		// children, one level into groups, and every menu item. get() throws if no widget matches.
		Stream.concat(Arrays.stream(window.shell.getChildren()).flatMap(control -> control instanceof Group group ? Arrays.stream(group.getChildren()) : Stream.of(control)),
				Arrays.stream(window.menuBar.getItems()).flatMap(header -> Arrays.stream(header.getMenu().getItems())))
				.filter(widget -> widget.toString().endsWith("{" + text + "}")).findFirst().get().notifyListeners(SWT.Selection, null);
	}
}
