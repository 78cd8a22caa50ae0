import static org.junit.Assert.*;

import org.junit.*;

public class AndroidApplicationsManagerTest {

	private final AndroidApplicationsManager window = new AndroidApplicationsManager();

	@Before
	public void createWindow() {
		window.createContents();
	}

	@After
	public void disposeWindow() {
		window.shell.dispose();
	}

	@Test
	public void startShowsTitleAndMenus() {
		assertEquals("Android Application Manager", window.shell.getText());
		assertEquals("&Help", window.menuBar.getItem(2).getText());
	}
}
