/*
 * Runs a desktop window that manages third-party apps on connected Android devices by starting adb
 * as a child process and reading its output. Choosing a device makes showDevice query its model,
 * its /data storage and its third-party packages, and fills the labels and the device application
 * list. The "My Applications" list holds APK paths, added one at a time, from a backup folder or
 * from a text document with one path per line. The install buttons copy those paths into the
 * device list, and applyChanges then uninstalls packages missing from that list and installs every
 * listed .apk path. createContents must run before open shows the shell, because every widget
 * field is null until then.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * One window keeps both lists in memory; the list buttons only change what is displayed, and
 * nothing reaches a device until applyChanges runs.
 */
public class AndroidApplicationsManager {

	List devicesList;
	/**
	 * Holds package names read from the device plus APK paths copied from myApplicationsList;
	 * applyChanges treats items ending in ".apk" as files to install.
	 */
	List applicationsList;
	/**
	 * APK file paths; this list is what the File menu saves and opens as a document.
	 */
	List myApplicationsList;
	Label nameValueLabel;
	Label capacityValueLabel;
	Label freeSpaceValueLabel;
	/**
	 * Path of the document last opened or saved, or null at start and after New, in which case
	 * Save asks for a path.
	 */
	private String documentPath;
	/**
	 * Per-user preference node whose "adb" key holds the adb executable chosen under Tools >
	 * Preferences.
	 */
	private final Preferences preferences = Preferences.userNodeForPackage(AndroidApplicationsManager.class);
	
	protected Shell shell;
	
	Menu menuBar;
	private MenuItem fileMenuHeader;
	private Menu fileMenu;
	private MenuItem fileNewItem;
	private MenuItem fileOpenItem;
	private MenuItem fileSaveItem;
	private MenuItem fileSaveAsItem;
	private MenuItem fileExitItem;
	private MenuItem helpMenuHeader;
	private Menu helpMenu;
	private MenuItem helpGetHelpOnlineItem;
	private MenuItem helpAboutItem;
	private MenuItem toolsMenuHeader;
	private Menu toolsMenu;
	private MenuItem toolsDevicesItem;
	private MenuItem toolsPreferencesItem;
			
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			AndroidApplicationsManager window = new AndroidApplicationsManager();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
				
		// The menu bar is built in createContents and only attached here, so that call must come
		// first.
		shell.setMenuBar(menuBar);
		
		shell.open();
		shell.layout();
		
		// Event loop; it ends once the shell is disposed, for example after Exit calls
		// shell.close.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		 
		shell = new Shell();
		shell.setSize(601, 499);
		shell.setText("Android Application Manager");
		
		Device device = null; 
		// These icon paths are relative, so they resolve against the working directory the program
		// is started from.
		Image newImage = new Image(device, "../icons/new.png");
		Image openImage = new Image(device, "../icons/open.png");
		Image saveImage = new Image(device, "../icons/save.png");
		Image saveAsImage = new Image(device, "../icons/saveAs.png");
		Image exitImage = new Image(device, "../icons/exit.png");
				
		Image devicesImage = new Image(device, "../icons/devices.png");
		Image preferencesImage = new Image(device, "../icons/preferences.png");
				
		Image helpImage = new Image(device, "../icons/help.png");
		Image aboutImage = new Image(device, "../icons/about.png");
		
		menuBar = new Menu(shell, SWT.BAR);
		
		fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeader.setText("&File");
		
		fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeader.setMenu(fileMenu);
		
		fileNewItem = new MenuItem(fileMenu, SWT.PUSH);
		fileNewItem.setText("&New");
		fileNewItem.setImage(newImage);
		// Forgetting the path makes the next Save open a dialog instead of overwriting the
		// previous file.
		fileNewItem.addListener(SWT.Selection, e -> {
			myApplicationsList.removeAll();
			documentPath = null;
		});
		
		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		fileOpenItem = new MenuItem(fileMenu, SWT.PUSH);
		fileOpenItem.setText("&Open");
		fileOpenItem.setImage(openImage);
		fileOpenItem.addListener(SWT.Selection, e -> openDocument(fileDialog(SWT.OPEN)));
		
		fileSaveItem = new MenuItem(fileMenu, SWT.PUSH);
		fileSaveItem.setText("&Save");
		fileSaveItem.setImage(saveImage);
		// A cancelled dialog returns null, which saveDocument ignores.
		fileSaveItem.addListener(SWT.Selection, e -> saveDocument(documentPath != null ? documentPath : fileDialog(SWT.SAVE)));
		
		fileSaveAsItem = new MenuItem(fileMenu, SWT.PUSH);
		fileSaveAsItem.setText("&Save As");
		fileSaveAsItem.setImage(saveAsImage);
		fileSaveAsItem.addListener(SWT.Selection, e -> saveDocument(fileDialog(SWT.SAVE)));
		
		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		fileExitItem = new MenuItem(fileMenu, SWT.PUSH);
		fileExitItem.setText("E&xit");
		fileExitItem.setImage(exitImage);
		fileExitItem.addListener(SWT.Selection, e -> shell.close());
		
		toolsMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		toolsMenuHeader.setText("&Tools");
		
		toolsMenu = new Menu(shell, SWT.DROP_DOWN);
		toolsMenuHeader.setMenu(toolsMenu);
		
		toolsDevicesItem = new MenuItem(toolsMenu, SWT.PUSH);
		toolsDevicesItem.setText("&Devices");
		toolsDevicesItem.setImage(devicesImage);
		toolsDevicesItem.addListener(SWT.Selection, e -> readDevices());
		
		new MenuItem(toolsMenu, SWT.SEPARATOR);
		
		toolsPreferencesItem = new MenuItem(toolsMenu, SWT.PUSH);
		toolsPreferencesItem.setText("&Preferences");
		toolsPreferencesItem.setImage(preferencesImage);
		// The chosen file becomes the adb executable for every later adb call; cancelling keeps
		// the earlier setting.
		toolsPreferencesItem.addListener(SWT.Selection, e -> chooseAdb(fileDialog(SWT.OPEN)));
		
		helpMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		helpMenuHeader.setText("&Help");
				
		helpMenu = new Menu(shell, SWT.DROP_DOWN);
		helpMenuHeader.setMenu(helpMenu);
		
		helpGetHelpOnlineItem = new MenuItem(helpMenu, SWT.PUSH);
		helpGetHelpOnlineItem.setText("&Get Online Help");
		helpGetHelpOnlineItem.setImage(helpImage);
		helpGetHelpOnlineItem.addListener(SWT.Selection, e -> Program.launch("https://developer.android.com/tools/adb"));
		
		new MenuItem(helpMenu, SWT.SEPARATOR);
		
		helpAboutItem = new MenuItem(helpMenu, SWT.PUSH);
		helpAboutItem.setText("&About");
		helpAboutItem.setImage(aboutImage);
		helpAboutItem.addListener(SWT.Selection, e -> message(SWT.ICON_INFORMATION, "About",
				"Android Application Manager\nInstalls and uninstalls the applications of Android devices through adb."));
		
		devicesList = new List(shell, SWT.BORDER);
		devicesList.setBounds(15, 33, 167, 115);
		devicesList.addListener(SWT.Selection, e -> showDevice());
		
		Label lblDevices = new Label(shell, SWT.NONE);
		lblDevices.setText("Devices:");
		lblDevices.setBounds(15, 10, 75, 17);
		
		Group deviceInfoGroup = new Group(shell, SWT.NONE);
		deviceInfoGroup.setText("Device Information");
		deviceInfoGroup.setBounds(15, 161, 167, 152);
		
		Label lblName = new Label(deviceInfoGroup, SWT.NONE);
		lblName.setText("Name:");
		lblName.setBounds(10, 31, 81, 17);
		
		nameValueLabel = new Label(deviceInfoGroup, SWT.NONE);
		nameValueLabel.setText("...");
		nameValueLabel.setBounds(97, 31, 60, 17);
		
		Label lblCapacity = new Label(deviceInfoGroup, SWT.NONE);
		lblCapacity.setText("Capacity:");
		lblCapacity.setBounds(10, 60, 81, 17);
		
		capacityValueLabel = new Label(deviceInfoGroup, SWT.NONE);
		capacityValueLabel.setText("...");
		capacityValueLabel.setBounds(97, 60, 60, 17);
		
		Label lblFreeSpace = new Label(deviceInfoGroup, SWT.NONE);
		lblFreeSpace.setText("Free space:");
		lblFreeSpace.setBounds(10, 90, 73, 17);
		
		freeSpaceValueLabel = new Label(deviceInfoGroup, SWT.NONE);
		freeSpaceValueLabel.setText("...");
		freeSpaceValueLabel.setBounds(97, 90, 60, 17);
		
		Group deviceApplicationsGroup = new Group(shell, SWT.NONE);
		deviceApplicationsGroup.setText("Device Applications");
		deviceApplicationsGroup.setBounds(209, 10, 354, 205);
		
		applicationsList = new List(deviceApplicationsGroup, SWT.BORDER);
		applicationsList.setBounds(10, 25, 334, 135);
		
		Button uninstallButton = new Button(deviceApplicationsGroup, SWT.NONE);
		uninstallButton.setText("Uninstall");
		uninstallButton.setBounds(258, 166, 86, 29);
		// Only removes the items from the displayed list; the packages are uninstalled when Apply
		// Changes runs.
		uninstallButton.addListener(SWT.Selection, e -> applicationsList.remove(applicationsList.getSelectionIndices()));
		
		Button uninstallAllButton = new Button(deviceApplicationsGroup, SWT.NONE);
		uninstallAllButton.setText("Uninstall All");
		uninstallAllButton.setBounds(164, 166, 92, 29);
		uninstallAllButton.addListener(SWT.Selection, e -> applicationsList.removeAll());
		
		Group myApplicationsGroup = new Group(shell, SWT.NONE);
		myApplicationsGroup.setText("My Applications");
		myApplicationsGroup.setBounds(209, 221, 354, 205);

		myApplicationsList = new List(myApplicationsGroup, SWT.BORDER);
		myApplicationsList.setBounds(10, 25, 334, 135);
				
		Button installButton = new Button(myApplicationsGroup, SWT.NONE);
		installButton.setText("Install");
		installButton.setBounds(258, 166, 86, 29);
		// Appends the selected APK paths to the device list, where applyChanges recognises them by
		// their ".apk" suffix.
		installButton.addListener(SWT.Selection, e -> Arrays.stream(myApplicationsList.getSelection()).forEach(applicationsList::add));
		
		Button installAllButton = new Button(myApplicationsGroup, SWT.NONE);
		installAllButton.setText("Install All");
		installAllButton.setBounds(164, 166, 92, 29);
		installAllButton.addListener(SWT.Selection, e -> Arrays.stream(myApplicationsList.getItems()).forEach(applicationsList::add));

		Button removeApplicationButton = new Button(myApplicationsGroup, SWT.NONE);
		removeApplicationButton.setBounds(10, 166, 152, 29);
		removeApplicationButton.setText("Remove Application");
		removeApplicationButton.addListener(SWT.Selection, e -> myApplicationsList.remove(myApplicationsList.getSelectionIndices()));
		
		Button addApplicationButton = new Button(shell, SWT.NONE);
		addApplicationButton.setBounds(15, 319, 150, 30);
		addApplicationButton.setText("Add Application");
		addApplicationButton.addListener(SWT.Selection, e -> addApplication(fileDialog(SWT.OPEN, "*.apk")));
		
		Button loadBackupButton = new Button(shell, SWT.NONE);
		loadBackupButton.setBounds(15, 355, 150, 30);
		loadBackupButton.setText("Load Backup");
		// DirectoryDialog returns null on cancel, which loadBackup treats as nothing to load.
		loadBackupButton.addListener(SWT.Selection, e -> loadBackup(new DirectoryDialog(shell).open()));
		
		Button applyChangesButton = new Button(shell, SWT.NONE);
		applyChangesButton.setText("Apply Changes");
		applyChangesButton.setBounds(15, 400, 150, 29);
		applyChangesButton.addListener(SWT.Selection, e -> applyChanges());
		
		Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setBounds(20, 385, 150, 17);

		// Runs adb at startup, once devicesList exists; if adb fails, an error box appears before
		// the window opens.
		readDevices();
	}

	/**
	 * Rebuilds the device list from "adb devices" output; if adb fails, the output is null and the
	 * list stays empty. A line such as "emulator-5554\tdevice" yields "emulator-5554", while the
	 * header line and devices in other states do not end in "\tdevice" and are skipped.
	 */
	void readDevices() {
		devicesList.removeAll();
		String output = adb("devices");
		for (String line : output == null ? new String[0] : output.split("\n")) {
			// trim drops a trailing carriage return, so the suffix test still matches when lines
			// end in "\r\n".
			if (line.trim().endsWith("\tdevice")) {
				devicesList.add(line.split("\t")[0]);
			}
		}
	}

	/**
	 * For the selected serial, runs three adb queries; the && chain stops at the first failure and
	 * leaves the labels and list as they were.
	 */
	void showDevice() {
		String name, df, packages;
		for (String serial : devicesList.getSelection()) {
			if ((name = adb("-s", serial, "shell", "getprop", "ro.product.model")) != null
					&& (df = adb("-s", serial, "shell", "df", "/data")) != null
					&& (packages = adb("-s", serial, "shell", "pm", "list", "packages", "-3")) != null) {
				nameValueLabel.setText(name.trim());
				// The second line of df output is the /data row, with size in column 1 and
				// available space in column 3, in kilobytes. For example, "/dev/block/dm-5 5000000
				// 2000000 3000000 40% /data" shows 4882 MB capacity and 2929 MB free.
				String[] columns = df.split("\n")[1].trim().split("\\s+");
				capacityValueLabel.setText(Long.parseLong(columns[1]) / 1024 + " MB");
				freeSpaceValueLabel.setText(Long.parseLong(columns[3]) / 1024 + " MB");
				// Replaces the whole device list, discarding any pending edits that were not
				// applied.
				applicationsList.setItems(packages(packages));
			}
		}
	}

	void applyChanges() {
		// The list contents are captured once, before the loop, and compared against every
		// selected device.
		java.util.List<String> listed = Arrays.asList(applicationsList.getItems());
		for (String serial : devicesList.getSelection()) {
			String installed = adb("-s", serial, "shell", "pm", "list", "packages", "-3");
			for (String name : installed == null ? new String[0] : packages(installed)) {
				// Example: if the device has com.a and com.b and the list holds com.a and
				// /x/app.apk, then com.b is uninstalled and /x/app.apk is installed.
				if (!listed.contains(name)) {
					adb("-s", serial, "uninstall", name);
				}
			}
			for (String item : listed) {
				if (item.endsWith(".apk")) {
					adb("-s", serial, "install", item);
				}
			}
			// Reloads the list with the device's real packages, so installed APK paths are
			// replaced by package names.
			showDevice();
		}
	}

	private String[] packages(String output) {
		// Turns "pm list packages" lines such as "package:com.example" into "com.example"; lines()
		// splits on \n, \r or \r\n, and empty output gives an empty array.
		return output.replace("package:", "").lines().map(String::trim).toArray(String[]::new);
	}

	String adb(String... arguments) {
		// Merging stderr into stdout means adb's error text ends up in the error box.
		ProcessBuilder builder = new ProcessBuilder(arguments).redirectErrorStream(true);
		// command() returns the builder's own list, so inserting at index 0 puts the adb
		// executable before the arguments; the default is plain "adb", found on the PATH.
		builder.command().add(0, preferences.get("adb", "adb"));
		try {
			Process process = builder.start();
			// All output is read before waitFor, so adb cannot stall on a full pipe. A zero exit
			// code returns the output; any other outcome shows an error and returns null, which
			// callers treat as failure.
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() == 0) {
				return output;
			}
			message(SWT.ICON_ERROR, "Error", output);
		} catch (IOException | InterruptedException e) {
			message(SWT.ICON_ERROR, "Error", e.getMessage());
		}
		return null;
	}

	void chooseAdb(String path) {
		// Null means the dialog was cancelled.
		if (path != null) {
			preferences.put("adb", path);
		}
	}

	void addApplication(String path) {
		if (path != null) {
			myApplicationsList.add(path);
		}
	}

	void loadBackup(String folder) {
		// listFiles returns null when the folder cannot be listed, and the filter keeps names
		// ending in ".apk"; sorted orders the files by path before they are appended.
		File[] files = folder == null ? null : new File(folder).listFiles((directory, name) -> name.endsWith(".apk"));
		if (files != null) {
			Arrays.stream(files).sorted().forEach(file -> myApplicationsList.add(file.getPath()));
		}
	}

	void openDocument(String path) {
		try {
			if (path != null) {
				// Each line becomes one item and replaces the current contents; the path is stored
				// only after a successful read, so a failed open keeps the old path.
				myApplicationsList.setItems(Files.readAllLines(Paths.get(path)).toArray(new String[0]));
				documentPath = path;
			}
		} catch (IOException e) {
			message(SWT.ICON_ERROR, "Error", e.toString());
		}
	}

	void saveDocument(String path) {
		try {
			if (path != null) {
				// Writes one item per line, creating the file or replacing its contents.
				Files.write(Paths.get(path), Arrays.asList(myApplicationsList.getItems()));
				documentPath = path;
			}
		} catch (IOException e) {
			message(SWT.ICON_ERROR, "Error", e.toString());
		}
	}

	/**
	 * An empty extensions array applies no filter; the return value is the chosen path, or null on
	 * cancel.
	 */
	private String fileDialog(int style, String... extensions) {
		FileDialog dialog = new FileDialog(shell, style);
		dialog.setFilterExtensions(extensions);
		return dialog.open();
	}

	void message(int style, String title, String text) {
		// Opens a modal box that blocks until the user dismisses it.
		MessageBox messageBox = new MessageBox(shell, style);
		messageBox.setText(title);
		messageBox.setMessage(text);
		messageBox.open();
	}
}
