/*
 * Tests USUCtrl end to end over broadcasts: each test gets a controller from USUCtrl.getInstance
 * with the app's package name and a passcode, runs scanner commands, and checks what comes back.
 * The reply helper turns a command's reply Bundle into one "returnCode returnMsg" string, so a
 * failure the scanner side reports (returnCode -1) is told apart from one the controller reports
 * through getLastResultCode. Set-then-get tests rely on the answering side keeping state across
 * commands within a test. Failure paths are forced by unpairing, by a wrong passcode or by
 * unregistering the receivers that would answer.
 */
package com.drametix.api.usu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.drametix.stubs.ScannerService;
import com.drametix.testing.SdkTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class USUCtrlTest extends SdkTestBase {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards; export and import
     * targets outside the service folder are put here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tests pass ScannerService.DEFAULT_PASSCODE, which aWrongPasscodeIsRefusedUntilChanged
     * shows to be the one accepted; any other value, such as "1234", gets "-1 Wrong passcode".
     */
    private USUCtrl ctrl(String passcode) {
        return USUCtrl.getInstance(app.getPackageName(), passcode, app);
    }

    /** Runs one command; the reply arrived (last result 0), and this is its returnCode and returnMsg. */
    private static String reply(USUCtrl ctrl, Runnable command) {
        command.run();
        // The failure message is the controller's own last message. A refusal from the scanner
        // side still passes here: the second StartDecode leaves the last result at 0 and only its
        // reply carries -1. That is why the tests expecting "Invalid parameter" or a timeout check
        // the last result directly and do not call this helper.
        assertEquals(ctrl.getLastResultMessage(), 0, ctrl.getLastResultCode());
        // peek leaves the Bundle in replyQueue and takes its head as this command's reply; an
        // empty queue gives null and the next line throws NullPointerException.
        Bundle reply = ctrl.replyQueue.peek();
        // Bundle.getInt gives 0 for a missing key and getString gives null, so a reply without
        // these extras reads as "0 null".
        return reply.getInt("returnCode") + " " + reply.getString("returnMsg");
    }

    @Test
    public void identityQueriesAnswerThePairedScanner() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 PAIR22229A410C7E", reply(ctrl, ctrl::GetPairingBarcode));
        // The target scanner is reported as its Bluetooth name and MAC address joined by a space,
        // the same two values the next queries return one at a time.
        assertEquals("0 BS80_4E5F 00:1B:2C:3D:4E:5F", reply(ctrl, ctrl::GetTargetScanner));
        assertEquals("0 SB1A2300471", reply(ctrl, ctrl::GetScannerSerialNumber));
        assertEquals("0 BS80_4E5F", reply(ctrl, ctrl::GetScannerBluetoothName));
        assertEquals("0 00:1B:2C:3D:4E:5F", reply(ctrl, ctrl::GetScannerBluetoothMacAddress));
        assertEquals("0 BS80-1.0.7", reply(ctrl, ctrl::GetScannerFirmwareVersion));
        assertEquals("0 87%", reply(ctrl, ctrl::GetScannerBatteryLevel));
    }

    @Test
    public void triggerKeySetIsReadBack() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Trigger key disabled", reply(ctrl, () -> ctrl.SetScannerTriggerKey(false)));
        assertEquals("0 false", reply(ctrl, ctrl::GetScannerTriggerKey));
    }

    @Test
    public void decodeStartsOnceAndStops() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Decoding started", reply(ctrl, ctrl::StartDecode));
        // The second start is refused by the scanner side, with returnCode -1, while the command
        // itself still completed.
        assertEquals("-1 Already decoding", reply(ctrl, ctrl::StartDecode));
        assertEquals("0 Decoding stopped", reply(ctrl, ctrl::StopDecode));
    }

    @Test
    public void dataAckSetIsReadBack() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Data ACK enabled", reply(ctrl, () -> ctrl.SetDataACK(true)));
        assertEquals("0 true", reply(ctrl, ctrl::GetDataACK));
    }

    @Test
    public void autoConnectionSetIsReadBack() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Auto connection disabled", reply(ctrl, () -> ctrl.SetAutoConnection(false)));
        assertEquals("0 false", reply(ctrl, ctrl::GetAutoConnection));
    }

    @Test
    public void symbologySetIsReadBackAndAnUnknownOneRefused() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 QRCode disabled", reply(ctrl, () -> ctrl.SetScannerSymbologyConfiguration("QRCode", 0)));
        // Only the QRCode=0 entry is checked, so the other entries in the configuration string and
        // their order do not matter.
        assertTrue(reply(ctrl, ctrl::GetScannerSymbologyConfiguration).contains("QRCode=0"));
        assertEquals("-1 Unknown symbology: Aztec", reply(ctrl, () -> ctrl.SetScannerSymbologyConfiguration("Aztec", 1)));
    }

    @Test
    public void signalCheckingLevelSetIsReadBackWithinRange() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Bluetooth signal checking level 3", reply(ctrl, () -> ctrl.SetScannerBtSignalCheckingLevel(3)));
        // Level 3 is accepted and 4 is refused; the read that follows still gives 3, so a refused
        // set leaves the stored level unchanged.
        assertEquals("-1 Bluetooth signal checking level out of range: 4", reply(ctrl, () -> ctrl.SetScannerBtSignalCheckingLevel(4)));
        assertEquals("0 3", reply(ctrl, ctrl::GetScannerBtSignalCheckingLevel));
    }

    @Test
    public void dataTerminatorSetIsReadBack() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // Terminator 3 is described as CR+LF in the set reply but read back as the bare number 3.
        assertEquals("0 Data terminator CR+LF", reply(ctrl, () -> ctrl.SetScannerDataTerminator(3)));
        assertEquals("0 3", reply(ctrl, ctrl::GetScannerDataTerminator));
    }

    @Test
    public void dataModeFollowsSsiAndRaw() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 Data mode SSI", reply(ctrl, ctrl::EnterIntoSsiMode));
        assertEquals("0 SSI", reply(ctrl, ctrl::ReceiveCurrentDataMode));
        // Only the reply helper's check that the command completed applies here; the mode is
        // checked by the read that follows.
        reply(ctrl, ctrl::EnterIntoRawMode);
        assertEquals("0 RAW", reply(ctrl, ctrl::ReceiveCurrentDataMode));
    }

    @Test
    public void ackIndicatorTakesAKnownColour() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // With ack false the indicator is reported as NACK, and the message repeats the beep time,
        // the vibration and the LED colour.
        assertEquals("0 NACK: beep 200 ms, vibrate, LED red", reply(ctrl, () -> ctrl.SendACKIndicator(false, 200, true, "red")));
        // The colour is checked even for an ACK and refused when unknown.
        assertEquals("-1 Invalid LED color: mauvish", reply(ctrl, () -> ctrl.SendACKIndicator(true, 200, false, "mauvish")));
    }

    @Test
    public void unpairLeavesNoTargetScanner() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // After unpairing, the target query still succeeds with returnCode 0, but a query that
        // needs the scanner fails with "No scanner connected".
        assertEquals("0 Unpaired BS80_4E5F", reply(ctrl, ctrl::AskScannerToUnpair));
        assertEquals("0 No target scanner", reply(ctrl, ctrl::GetTargetScanner));
        assertEquals("-1 No scanner connected", reply(ctrl, ctrl::GetScannerSerialNumber));
    }

    @Test
    public void exportWritesTheSettingsToTheFileGiven() throws Exception {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        reply(ctrl, () -> ctrl.SetScannerDataTerminator(2));
        // The out folder does not exist yet, so the export must also create it for the file to be
        // read below.
        File file = new File(tmp.getRoot(), "out/scanner.conf");

        // The reply names the service's fixed file, not the path passed in; only reading the file
        // below shows that the settings reached the path given.
        assertEquals("0 Settings exported to /sdcard/Drametix/USU/USU.conf", reply(ctrl, () -> ctrl.ExportSettings(file.getPath())));

        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        // The terminator set to 2 above is stored under the key DataTerminator.
        assertEquals("2", settings.getProperty("DataTerminator"));
    }

    @Test
    public void exportRefusesAnInvalidPath() throws Exception {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // newFile makes a regular file, so the path below puts scanner.conf under a file, not
        // under a folder.
        File notAFolder = tmp.newFile("plain");
        // Called without the reply helper because the controller itself reports this failure: last
        // result -1 and "Invalid parameter".
        ctrl.ExportSettings(notAFolder.getPath() + "/scanner.conf");
        assertEquals(-1, ctrl.getLastResultCode());
        assertEquals("Invalid parameter", ctrl.getLastResultMessage());
    }

    @Test
    public void exportThatFailsLeavesTheTargetAsItWas() throws Exception {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        File file = tmp.newFile("kept.conf");
        Files.write(file.toPath(), "ack=true".getBytes());
        // Unpairing makes the scanner side refuse the export, so the earlier content of the file
        // must survive.
        reply(ctrl, ctrl::AskScannerToUnpair);
        assertEquals("-1 No scanner connected", reply(ctrl, () -> ctrl.ExportSettings(file.getPath())));
        assertEquals("ack=true", new String(Files.readAllBytes(file.toPath())));
        // The controller still answers normally after the refused export.
        assertEquals("0 No target scanner", reply(ctrl, ctrl::GetTargetScanner));

        // Removes the first receiver for the export action, so the next export gets no reply and
        // ends with a timeout, which the helper would reject; the file must still hold its earlier
        // content.
        app.unregisterReceiver(shadowOf(app).getReceiversForIntent(new Intent("drametix.scanservice.bluetooth.export_settings")).get(0));
        ctrl.ExportSettings(file.getPath());
        assertEquals("Response timeout error", ctrl.getLastResultMessage());
        assertEquals("ack=true", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void importTakesAFileAlreadyInTheServiceFolderWhereItLies() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // The file lies in the service folder itself; the temporary folder's name gives it a name
        // no other test uses.
        File file = new File("/sdcard/Drametix/USU", tmp.getRoot().getName() + ".conf");
        // Export with ACK on and then switch it off, so reading true after the import shows that
        // the import restored it.
        reply(ctrl, () -> ctrl.SetDataACK(true));
        reply(ctrl, () -> ctrl.ExportSettings(file.getPath()));
        reply(ctrl, () -> ctrl.SetDataACK(false));
        try {
            assertEquals("0 Settings imported from " + file, reply(ctrl, () -> ctrl.ImportSettings(file.getPath())));
            assertEquals("0 true", reply(ctrl, ctrl::GetDataACK));
            // A file already in the service folder is imported from where it lies and is not
            // removed.
            assertTrue(file.exists());
        } finally {
            // The file is outside the temporary folder, so JUnit would not delete it.
            file.delete();
        }
    }

    @Test
    public void importTakesTheSettingsOfTheFileGiven() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        File file = new File(tmp.getRoot(), "saved.conf");
        reply(ctrl, () -> ctrl.SetDataACK(true));
        reply(ctrl, () -> ctrl.ExportSettings(file.getPath()));
        reply(ctrl, () -> ctrl.SetDataACK(false));

        // A file outside the service folder is reported as imported from a file of the same name
        // in the service folder.
        assertEquals("0 Settings imported from /sdcard/Drametix/USU/saved.conf", reply(ctrl, () -> ctrl.ImportSettings(file.getPath())));

        assertEquals("0 true", reply(ctrl, ctrl::GetDataACK));
        // That file in the service folder is gone once the import has ended.
        assertFalse(new File("/sdcard/Drametix/USU/saved.conf").exists());
    }

    @Test
    public void uploadReadsEverySettingFromTheScanner() {
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        reply(ctrl, () -> ctrl.SetScannerBtSignalCheckingLevel(2));
        String settings = reply(ctrl, ctrl::UploadSettings);
        // The full reply is the assertion message, so a failure shows every setting; here the key
        // is btSignalCheckingLevel, unlike DataTerminator in the exported file.
        assertTrue(settings, settings.startsWith("0 {") && settings.contains("btSignalCheckingLevel=2"));
    }

    @Test
    public void aWrongPasscodeIsRefusedUntilChanged() {
        USUCtrl ctrl = ctrl("1234");
        assertEquals("-1 Wrong passcode", reply(ctrl, ctrl::GetScannerSerialNumber));
        // changePasscode produces no reply and is not run through the helper; the same controller
        // then succeeds with the new passcode.
        ctrl.changePasscode(ScannerService.DEFAULT_PASSCODE);
        assertEquals("0 SB1A2300471", reply(ctrl, ctrl::GetScannerSerialNumber));
    }

    @Test
    public void noScannerServiceTimesOut() {
        // With every receiver for the serial-number request removed, nothing answers it.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent("drametix.scanservice.bluetooth.get_sn"))) {
            app.unregisterReceiver(receiver);
        }
        USUCtrl ctrl = ctrl(ScannerService.DEFAULT_PASSCODE);
        // the reply to another request, arriving during the wait, does not end it
        Executors.newSingleThreadScheduledExecutor().schedule(() -> app.sendBroadcast(
                new Intent("drametix.scanservice.bluetooth.get_name_reply").putExtra("returnCode", 0)), 1, TimeUnit.SECONDS);
        // The call returns only when the wait runs out; the get_name_reply broadcast sent after
        // one second does not end it.
        ctrl.GetScannerSerialNumber();
        assertEquals(-1, ctrl.getLastResultCode());
        assertEquals("Response timeout error", ctrl.getLastResultMessage());
        // The reply to the other request was not queued as this command's reply.
        assertTrue(ctrl.replyQueue.isEmpty());
    }
}
