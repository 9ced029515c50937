/*
 * Builds a fixed-layout Swing window that puts start and stop controls for a Windows service
 * behind a login. The constructor queries the service, shows its state, disables both control
 * buttons, and then loads the expected password digest from ../data/dictionary.xml. Logging in as
 * root with a password whose MD5 hex digest matches re-enables the button that fits the shared
 * serviceActive flag. The start and stop handlers run external service and registry commands, and
 * update the label and flag only when those commands report success. Every command runner shares
 * the proc and ret_val fields.
 */
package eltelor;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AdminPanel extends JFrame {

    /**
     * The event handlers swap these cursors around the blocking start and stop commands.
     */
    Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    /**
     * Set in the constructor: pallaverde marks the running state and pallarossa the stopped state.
     */
    ImageIcon pallaverde;
    ImageIcon pallarossa;
    String Passwd = "";
    /**
     * Holds the last known service state. checkActive, KFsetEnabled and KFsetDisabled write it,
     * and login reads it without querying the service again.
     */
    boolean serviceActive = false;
    MessageDigest md5;
    byte md5data[] = new byte[16];
    /**
     * Used only to slice pwdfile in the constructor; the loop in checkPasswd declares its own j.
     */
    int j, i;
    /**
     * checkPasswd compares its lowercase hex digest against this value.
     */
    String password = "";
    Runtime rtm = Runtime.getRuntime();
    /**
     * Exit status shared by KFActivate, KFDeactivate and checkActive, where 0 means success.
     */
    int ret_val;
    Process proc;
    FileInputStream fstream;
    /**
     * Accumulates the whole file, then is cut down to the text of the password element.
     */
    String pwdfile = "";

    public AdminPanel() {

        byte [] b= new byte[128];
        
        initComponents();
        
        serviceActive = checkActive();
        pallaverde = new ImageIcon(getClass().getResource("/eltelor/palla_verde.gif"));
        pallarossa = new ImageIcon(getClass().getResource("/eltelor/palla_arancione.gif"));

        //imposta l'icona abilitato / disabilitato in base allo stato del servizio
        if (serviceActive) {
            // The icons must already be loaded here, because both state setters put one on
            // jKFState.
            KFsetEnabled();
        } else {
            KFsetDisabled();
        }
        //disabilita i bottoni fino alla verifica della password
        jKFStart.setEnabled(false);
        jKFStop.setEnabled(false);

        try {
            // MD5 is required on every Java platform, so this exit path is not expected to run.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("Can't get Digest");
            System.exit(1);
        }

        try {
            // Relative path, resolved against the process working directory.
            fstream = new FileInputStream("../data/dictionary.xml");
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(jButton1, "Can't open account information, can't continue...", "Error!", JOptionPane.ERROR_MESSAGE);
            System.out.println("Can't open dictionary");
            System.exit(1);
        }
        BufferedInputStream in = new BufferedInputStream(fstream);
        try {
            int n;
            // Reads in chunks of up to 128 bytes until read returns -1, decoding each chunk with
            // the default charset.
            while ((n = in.read(b)) != -1) {
             pwdfile+= new String(b, 0, n);  
            }
             in.close();
             // For content such as <password>abc</password>, j first finds the word inside the
             // tag, then the '>' that closes the tag, i finds the '<' of the closing tag, and
             // substring(j+1, i) yields abc.
             j = pwdfile.indexOf("password");
             j = pwdfile.indexOf(">",j);
             i = pwdfile.indexOf("<",j);
             pwdfile=pwdfile.substring(j+1,i);
        } catch (IOException ex) {
            System.out.println("Can't extract password info, exiting . . .");
            System.exit(1);
        }
        password = pwdfile;
    }

    private void initComponents() {

        jButton1 = new JButton();
        jLabel2 = new JLabel();
        jPanel1 = new JPanel();
        jKFPasswd = new JPasswordField();
        jLabel1 = new JLabel();
        jKFUname = new JTextField();
        jLabel3 = new JLabel();
        jKFPasswdSend = new JButton();
        jPanel2 = new JPanel();
        jKFStart = new JButton();
        jKFStop = new JButton();
        jKFState = new JLabel();
        jLabel5 = new JLabel();

        // With no layout manager, each component below needs its own setBounds call.
        getContentPane().setLayout(null);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Every label comes from the eltelor/keyfamilyadminstrings bundle, and a missing key
        // throws MissingResourceException.
        setTitle(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("KEYfamily_Administration_Panel"));
        setName("frame4");
        setResizable(false);
        jButton1.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Esci"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EventExit(evt);
            }
        });

        getContentPane().add(jButton1);
        jButton1.setBounds(350, 300, 110, 23);
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/eltelor/logo.png")));
        getContentPane().add(jLabel2);
        jLabel2.setBounds(20, 20, 110, 29);
        jPanel1.setLayout(null);

        jPanel1.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Dati_utente")));
        jKFPasswd.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        jPanel1.add(jKFPasswd);
        jKFPasswd.setBounds(90, 60, 120, 20);
        jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        jLabel1.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Password"));
        jPanel1.add(jLabel1);
        jLabel1.setBounds(10, 60, 80, 15);
        jPanel1.add(jKFUname);
        jKFUname.setBounds(90, 30, 120, 19);
        jLabel3.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        jLabel3.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Username"));
        jPanel1.add(jLabel3);
        jLabel3.setBounds(10, 30, 80, 15);
        jKFPasswdSend.setText("Login");
        jKFPasswdSend.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EventChecklogin(evt);
            }
        });

        jPanel1.add(jKFPasswdSend);
        jKFPasswdSend.setBounds(37, 110, 140, 23);
        getContentPane().add(jPanel1);
        jPanel1.setBounds(20, 140, 220, 150);

        jPanel2.setLayout(null);

        jPanel2.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Controlli_del_Servizio")));
        jKFStart.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Avvia_KEYfamily"));
        jKFStart.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EventEnableKF(evt);
            }
        });

        jPanel2.add(jKFStart);
        jKFStart.setBounds(20, 30, 180, 23);
        jKFStop.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Ferma_KEYfamily"));
        jKFStop.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EventDisableKF(evt);
            }
        });

        jPanel2.add(jKFStop);
        jKFStop.setBounds(20, 60, 180, 23);
        getContentPane().add(jPanel2);
        jPanel2.setBounds(250, 140, 220, 150);

        jKFState.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 14));
        getContentPane().add(jKFState);
        jKFState.setBounds(150, 30, 300, 18);

        jLabel5.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 11));
        jLabel5.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("Info"));
        jLabel5.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jLabel5.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        getContentPane().add(jLabel5);
        jLabel5.setBounds(40, 60, 420, 70);

        jLabel5.getAccessibleContext().setAccessibleName("Info");

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 501x363 window; on a 1920x1080 screen x is (1920-501)/2 = 709 and y is
        // (1080-363)/2 = 358.
        setBounds((screenSize.width - 501) / 2, (screenSize.height - 363) / 2, 501, 363);

    }

    /**
     * KFDeactivate runs on the event thread and blocks it, including its 4-second pause, and the
     * display changes only when it returns true.
     */
    private void EventDisableKF(java.awt.event.ActionEvent evt) {
        this.setCursor(waitCursor);
        if (KFDeactivate()) {
            KFsetDisabled();
        }
        this.setCursor(defaultCursor);
    }

    /**
     * Same pattern as the stop handler; KFActivate blocks the event thread until every command it
     * runs has exited.
     */
    private void EventEnableKF(java.awt.event.ActionEvent evt) {

        this.setCursor(waitCursor);
        if (KFActivate()) {
            KFsetEnabled();
        }
        this.setCursor(defaultCursor);


    }

    /**
     * The button's text doubles as the login state.
     */
    private void EventChecklogin(java.awt.event.ActionEvent evt) {


        // Logout clears both fields and resets the label to Login, then falls through to the check
        // below, which now sees the cleared fields.
        if (jKFPasswdSend.getText().equals("Logout")) {
            this.jKFStart.setEnabled(false);
            this.jKFStop.setEnabled(false);
            this.jKFPasswd.setEnabled(true);
            jKFPasswd.setText("");
            jKFUname.setText("");
            this.jKFPasswdSend.setText("Login");
        }

        // The non-short-circuit & means checkPasswd runs on every click. Success needs the digest
        // match, the Login label and the exact user name root.
        if (checkPasswd(new String(jKFPasswd.getPassword())) & jKFPasswdSend.getText().equals("Login") & jKFUname.getText().equals("root")) {

            // Restores the button pair from the cached flag, so the enabled button matches the
            // last known state.
            if (serviceActive) {
                KFsetEnabled();
            }

            if (!serviceActive) {
                KFsetDisabled();
            }

            // The password field stays locked until Logout re-enables it.
            this.jKFPasswd.setEnabled(false);
            jKFPasswdSend.setText("Logout");
        }


    }

    /**
     * Shows the stopped state and enables only Start. Because the constructor also calls this, it
     * has to disable Start again afterwards.
     */
    private void KFsetDisabled() {

        jKFState.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("KEYfamily_Disabilitato"));
        jKFState.setIcon(pallarossa);
        jKFStop.setEnabled(false);
        jKFStart.setEnabled(true);
        serviceActive = false;
    }

    /**
     * Shows the running state and enables only Stop.
     */
    private void KFsetEnabled() {

        jKFState.setText(ResourceBundle.getBundle("eltelor/keyfamilyadminstrings").getString("KEYfamily_Abilitato"));
        jKFState.setIcon(pallaverde);
        jKFStop.setEnabled(true);
        jKFStart.setEnabled(false);
        serviceActive = true;
        
    }

    /**
     * Hashes the default-charset bytes of the input and builds a lowercase hex string, padding
     * single digits. For example, byte 0x0A becomes 0a and byte -1 masked with 0xFF becomes ff.
     * The comparison is case-sensitive.
     */
    public boolean checkPasswd(String userPass) {

        String hash="";
        
        md5.reset();
        md5data = md5.digest(userPass.getBytes());
        for (int j = 0; j < md5data.length; j++) {
            String segment=Integer.toHexString(md5data[j]&0xFF);
            if (segment.length()==1)
            segment="0"+segment;
            hash = hash.concat(segment);
        }
        return (hash.equals(password));

    }

    /**
     * Starts the service with net start. Only if that exits with 0 does it write three registry
     * values: a policy DWORD named Proxy, a ProxyServer string pointing http and https at port
     * 8080, and ProxyEnable set to 1.
     */
    public boolean KFActivate() {

        try {
            //avvia il servizio
            proc = rtm.exec("net start keyfamilymiddleware");
            proc.waitFor();
            ret_val = proc.exitValue();

            if (ret_val == 0) {
                //impostazione dell'admin policy
                proc = rtm.exec("reg add \"HKCU\\SOFTWARE\\Policies\\Microsoft\\Internet Explorer\\Control Panel\" /v \"Proxy\" /t REG_DWORD /d 1 /f");
                proc.waitFor();
                // ORing exit codes makes any nonzero result from the registry commands turn the
                // final answer false.
                ret_val |= proc.exitValue();
                //impostazione del nome proxy
                proc = rtm.exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v \"ProxyServer\" /t REG_SZ /d \"http=keyfamily:8080;https=keyfamily:8080\" /f");
                proc.waitFor();
                ret_val |= proc.exitValue();
                //abilitazione proxy
                proc = rtm.exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v \"ProxyEnable\" /t REG_DWORD /d 1 /f");
                proc.waitFor();
                ret_val |= proc.exitValue();
            }
        } catch (IOException ex) {
            System.out.println("Binary not found");
            return false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (ret_val == 0) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Stops the middleware service and ignores its exit code, pauses 4 seconds, then stops the
     * proxy service. Only the proxy stop's exit code gates deleting the policy key and the two
     * proxy values.
     */
    public boolean KFDeactivate() {

        try {

            //stop applicazione
            proc = rtm.exec("sc stop keyfamilymiddleware");
            proc.waitFor();
            Thread.sleep(4000);
            //stop proxy
            proc = rtm.exec("sc stop keyfamilyproxy");
            proc.waitFor();
            ret_val = proc.exitValue();

            if (ret_val == 0) {
                //annullamento dell'admin policy
                proc = rtm.exec("reg delete \"HKCU\\SOFTWARE\\Policies\\Microsoft\\Internet Explorer\\Control Panel\" /f");
                proc.waitFor();
                // Each delete's exit code is ORed in, so a value that is already absent and fails
                // to delete makes the method return false.
                ret_val |= proc.exitValue();
                //rimozione del nome proxy
                proc = rtm.exec("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v \"ProxyServer\" /f");
                proc.waitFor();
                ret_val |= proc.exitValue();
                //disabilitazione proxy
                proc = rtm.exec("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v \"ProxyEnable\" /f");
                proc.waitFor();
                ret_val |= proc.exitValue();

            }
        } catch (IOException ex) {
            System.out.println("Binary not found");
            return false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (ret_val == 0) {

            return true;
        } else {
            return false;
        }


    }

    /**
     * Decides the running state by searching the lowercased output of sc query for running, rather
     * than by looking at the exit code.
     */
    private boolean checkActive() {
        int count = 0;
        final byte buffer[] = new byte[1024];
        String output = "";

        // Starting at 1 means a read that never reaches the check reports the service as not
        // running.
        ret_val = 1;
        try {
            proc = rtm.exec("sc query keyfamilymiddleware");

            proc.waitFor();

            while (count != -1) {
                // Collects all of stdout until end of stream, after the process has already
                // exited.
                count = proc.getInputStream().read(buffer);
                if (count != -1) {
                    output += new String(buffer, 0, count);
                }
            }
            if (output.toLowerCase().contains("running")) {
                ret_val = 0;
            } else {
                ret_val = 1;
            }

        } catch (IOException ex) {
            System.out.println("Binary not found");
            return false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (ret_val == 0) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Ends the whole JVM, just like closing the frame.
     */
    private void EventExit(java.awt.event.ActionEvent evt) {

        System.exit(0);
    }

    /**
     * Creates and shows the frame on the event dispatch thread, so the constructor's blocking file
     * read and service query run there too.
     */
    public static void main(String args[]) {

            EventQueue.invokeLater(new Runnable() {

                public void run() {               
                    new AdminPanel().setVisible(true);
                }
            });        
    }
    /**
     * initComponents assigns all of these, and the constructor calls it before touching any of
     * them.
     */
    private JButton jButton1;
    private JPasswordField jKFPasswd;
    private JButton jKFPasswdSend;
    private JButton jKFStart;
    private JLabel jKFState;
    private JButton jKFStop;
    private JTextField jKFUname;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
}
