/*
 * Exercises the admin window end to end: each test builds it on the Swing event thread, reaches
 * its private components by reflection, types and clicks through them, then checks the status
 * label, the enabled buttons and the lines written under the STUBS_STATE directory. Before each
 * test the services and registry files are deleted, so the service reads as stopped and the
 * registry as empty; after each test the window is disposed. Call open before part, click or
 * login, since they all read the panel field.
 */
package eltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the real window under Xvfb, with the stand-ins of stubs/ for the Windows commands. */
public class AdminPanelTest {

    static final String PASSWORD = "changeme"; // root's password in ../data/dictionary.xml, as the README says
    static final ResourceBundle STRINGS = ResourceBundle.getBundle("eltelor/keyfamilyadminstrings");
    /**
     * An unset STUBS_STATE gives Paths.get a null, which throws while the class initialises, so no
     * test can run.
     */
    static final Path STATE = Paths.get(System.getenv("STUBS_STATE"));
    /**
     * Both key paths are matched against the tab-separated lines of the registry file in the
     * start/stop test.
     */
    static final String POLICY = "HKCU\\SOFTWARE\\Policies\\Microsoft\\Internet Explorer\\Control Panel";
    static final String SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    AdminPanel panel;

    @Before
    public void stoppedServiceAndEmptyRegistry() throws Exception {
        Files.deleteIfExists(STATE.resolve("services"));
        Files.deleteIfExists(STATE.resolve("registry"));
    }

    @After
    public void close() throws Exception {
        // Null when a test failed before open, so there is no window to dispose.
        if (panel != null) {
            SwingUtilities.invokeAndWait(panel::dispose);
        }
    }

    void open() throws Exception {
        // invokeAndWait blocks the test thread until the window is built and shown, so later reads
        // of its fields see a constructed panel.
        SwingUtilities.invokeAndWait(() -> {
            panel = new AdminPanel();
            panel.setVisible(true);
        });
    }

    /**
     * Looks the field up by its declared name on AdminPanel, so a renamed field throws
     * NoSuchFieldException; the unchecked cast defers a type mismatch to a ClassCastException at
     * the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    <T> T part(String name) throws Exception {
        java.lang.reflect.Field field = AdminPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(panel);
    }

    void click(String button) throws Exception {
        JButton pressed = part(button);
        // doClick runs the button's listeners on the event thread, and invokeAndWait returns after
        // that, so the assertions that follow see their direct effects.
        SwingUtilities.invokeAndWait(pressed::doClick);
    }

    void login(String user, String password) throws Exception {
        JTextField uname = part("jKFUname");
        JPasswordField passwd = part("jKFPasswd");
        SwingUtilities.invokeAndWait(() -> {
            uname.setText(user);
            passwd.setText(password);
        });
        click("jKFPasswdSend");
    }

    void assertState(String key, String icon) throws Exception {
        JLabel state = part("jKFState");
        assertEquals(STRINGS.getString(key), state.getText());
        // Only the end of the icon description is compared, so the location before /eltelor/ can
        // differ between runs.
        assertTrue(((ImageIcon) state.getIcon()).getDescription().endsWith("/eltelor/" + icon));
    }

    void assertControls(boolean start, boolean stop) throws Exception {
        assertEquals(start, ((JButton) part("jKFStart")).isEnabled());
        assertEquals(stop, ((JButton) part("jKFStop")).isEnabled());
    }

    static List<String> stubState(String file) throws Exception {
        Path path = STATE.resolve(file);
        // A missing file reads as an empty list, which is the state the @Before method leaves.
        return Files.exists(path) ? Files.readAllLines(path) : Collections.emptyList();
    }

    static void exec(String command) throws Exception {
        // waitFor returns the process exit code; anything but 0 fails the test.
        assertEquals(0, Runtime.getRuntime().exec(command).waitFor());
    }

    @Test
    public void opensLockedShowingTheStoppedService() throws Exception {
        open();
        assertEquals(STRINGS.getString("KEYfamily_Administration_Panel"), panel.getTitle());
        assertState("KEYfamily_Disabilitato", "palla_arancione.gif");
        assertControls(false, false);
    }

    @Test
    public void opensShowingTheRunningService() throws Exception {
        // Starting the service before open checks that the panel reads the service state when it
        // is built.
        exec("net start keyfamilymiddleware");
        open();
        assertState("KEYfamily_Abilitato", "palla_verde.gif");
        assertControls(false, false);
    }

    @Test
    public void onlyRootWithTheRightPasswordUnlocksUntilLogout() throws Exception {
        open();
        JPasswordField passwd = part("jKFPasswd");
        JButton send = part("jKFPasswdSend");
        // One pair has the right user with a wrong password, the other a wrong user with the right
        // password; both must leave the panel locked.
        for (String[] wrong : new String[][] {{"root", "wrong"}, {"admin", PASSWORD}}) {
            login(wrong[0], wrong[1]);
            assertTrue(passwd.isEnabled());
            assertEquals("Login", send.getText());
            assertControls(false, false);
        }

        login("root", PASSWORD);
        assertFalse(passwd.isEnabled());
        assertEquals("Logout", send.getText());
        assertControls(true, false);

        click("jKFPasswdSend");
        assertTrue(passwd.isEnabled());
        assertEquals("Login", send.getText());
        // Logout must clear both the password and the user name fields.
        assertEquals("", new String(passwd.getPassword()));
        assertEquals("", ((JTextField) part("jKFUname")).getText());
        assertControls(false, false);
    }

    @Test
    public void startSetsAndStopClearsTheServiceAndTheProxy() throws Exception {
        open();
        login("root", PASSWORD);

        click("jKFStart");
        assertState("KEYfamily_Abilitato", "palla_verde.gif");
        assertControls(false, true);
        assertEquals(Arrays.asList("keyfamilymiddleware"), stubState("services"));
        // List equality also checks the order of the three registry lines.
        assertEquals(Arrays.asList(
                POLICY + "\tProxy\tREG_DWORD\t1",
                SETTINGS + "\tProxyServer\tREG_SZ\thttp=keyfamily:8080;https=keyfamily:8080",
                SETTINGS + "\tProxyEnable\tREG_DWORD\t1"), stubState("registry"));

        click("jKFStop");
        assertState("KEYfamily_Disabilitato", "palla_arancione.gif");
        assertControls(true, false);
        assertEquals(Collections.emptyList(), stubState("services"));
        assertEquals(Collections.emptyList(), stubState("registry"));
    }

    @Test
    public void stopWithoutTheProxyValuesKeepsTheState() throws Exception {
        // Started by command, so the registry holds no proxy values; stop must then leave the
        // enabled state and its controls unchanged.
        exec("net start keyfamilymiddleware");
        open();
        login("root", PASSWORD);

        click("jKFStop");
        assertState("KEYfamily_Abilitato", "palla_verde.gif");
        assertControls(false, true);
    }
}
