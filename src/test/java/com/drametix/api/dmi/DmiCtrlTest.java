/*
 * Checks DmiCtrl's DCMO_Get and DCMO_Set, which enable or disable device modules through either
 * dmservice or dmiservice, depending on which services are installed, the device model set by
 * setModel, and earlier doze-mode calls. Without DmiService.install the calls reach dmservice;
 * once it is installed they reach dmiservice, whose state some tests read and change directly
 * through IDmiAidl. Module names are accepted in either spelling, for example gps or GPS, flash or
 * DMI_FLASHLIGHT. assertStatus requires success, a true KEY_RESULT and the expected KEY_STATUS,
 * and shows the error message when the code differs.
 */
package com.drametix.api.dmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.dmi.IDmiAidl;
import com.drametix.stubs.DmiCtrlService;
import com.drametix.stubs.DmiService;
import com.drametix.stubs.StubDevice;
import com.drametix.testing.SdkTestBase;

import org.junit.Test;
import org.robolectric.Shadows;

public class DmiCtrlTest extends SdkTestBase {

    private static void assertStatus(Bundle result, int status) {
        assertEquals(result.getString(DmiCtrl.BUNDLE_ERROR_MSG), DmiCtrl.RESULT_CODE_SUCCESS, result.getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        assertTrue(result.getBoolean(DmiCtrl.KEY_RESULT));
        assertEquals(status, result.getInt(DmiCtrl.KEY_STATUS));
    }

    /** The new name goes to dmservice in its old spelling; the old name reads the same module back. */
    @Test
    public void setDisablesAModuleAndGetReadsItBack() {
        DmiCtrl ctrl = new DmiCtrl(app);
        // Every module starts enabled.
        assertStatus(ctrl.DCMO_Get("gps"), DmiCtrl.ENABLE);
        Bundle set = ctrl.DCMO_Set("GPS", DmiCtrl.DISABLE);
        assertStatus(set, DmiCtrl.DISABLE);
        // The module is reported back in lower case, whatever spelling was sent.
        assertEquals("gps", set.getString(DmiCtrl.KEY_MODULE));
        assertStatus(ctrl.DCMO_Get("gps"), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Set("gps", DmiCtrl.ENABLE), DmiCtrl.ENABLE);
        // A new DmiCtrl reads the same state, so the state is held by the service, not by the
        // DmiCtrl instance.
        assertStatus(new DmiCtrl(app).DCMO_Get("GPS"), DmiCtrl.ENABLE);
    }

    @Test
    public void dozeModeSetAndGet() {
        DmiCtrl ctrl = new DmiCtrl(app);
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_DOZE_MODE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.ENABLE), DmiCtrl.ENABLE);
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_DOZE_MODE), DmiCtrl.ENABLE);
        // Once the service no longer knows doze mode, setting it fails with KEY_RESULT false.
        DmiCtrlService.removeModule(DmiCtrl.DMI_DOZE_MODE);
        Bundle refused = ctrl.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.DISABLE);
        assertEquals(DmiCtrl.RESULT_CODE_ERROR, refused.getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        assertFalse(refused.getBoolean(DmiCtrl.KEY_RESULT));
    }

    /** With dmiservice installed, the old name is sent capitalised and dmiservice's answer is returned. */
    @Test
    public void dmiserviceAnswersWhenInstalled() {
        DmiService.install(app);
        DmiCtrl ctrl = new DmiCtrl(app);
        Bundle set = ctrl.DCMO_Set("gps", DmiCtrl.DISABLE);
        assertStatus(set, DmiCtrl.DISABLE);
        // dmiservice's own message is passed through as the result message.
        assertEquals("GPS disabled", set.getString(DmiCtrl.BUNDLE_ERROR_MSG));
        assertStatus(ctrl.DCMO_Get("GPS"), DmiCtrl.DISABLE);
    }

    /** A doze-mode call sends later module calls to dmservice: it acts on the same modules as dmiservice. */
    @Test
    public void afterADozeModeCallModulesKeepTheDevicesOneState() throws Exception {
        // install gives back the service binder; wrapping it lets the test read and change
        // dmiservice's state behind DmiCtrl's back.
        IDmiAidl dmiservice = IDmiAidl.Stub.asInterface(DmiService.install(app));
        DmiCtrl ctrl = new DmiCtrl(app);
        // Setting doze mode first is what routes the following module calls.
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get("usb"), DmiCtrl.ENABLE);
        assertStatus(ctrl.DCMO_Set("keyboard", DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        // Setting keyboard through DmiCtrl shows up in dmiservice as DMI_PHYSICAL_KEYBOARD.
        assertEquals(DmiCtrl.DISABLE, dmiservice.GetModuleStatus(DmiCtrl.DMI_PHYSICAL_KEYBOARD).getInt(DmiCtrl.KEY_STATUS));
        dmiservice.DisableModule(DmiCtrl.DMI_CAMERA);
        // A change made directly in dmiservice is what DmiCtrl reads.
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_CAMERA), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_CAMERA, DmiCtrl.ENABLE), DmiCtrl.ENABLE);
        assertEquals(DmiCtrl.ENABLE, dmiservice.GetModuleStatus(DmiCtrl.DMI_CAMERA).getInt(DmiCtrl.KEY_STATUS));
    }

    @Test
    public void setRefusesAnEmptyNameAndEnableOutOfRange() {
        DmiCtrl ctrl = new DmiCtrl(app);
        // Both refusals happen before anything changes, as the camera still reads enabled
        // afterwards.
        Bundle empty = ctrl.DCMO_Set("", DmiCtrl.ENABLE);
        assertEquals(DmiCtrl.RESULT_CODE_ERROR, empty.getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        assertEquals("DmiCtrl, DCMO_Set failed: cmdData cannot be empty.", empty.getString(DmiCtrl.BUNDLE_ERROR_MSG));
        Bundle range = ctrl.DCMO_Set(DmiCtrl.DMI_CAMERA, DmiCtrl.NOT_SUPPORT);
        assertEquals(DmiCtrl.RESULT_CODE_ERROR, range.getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        assertEquals("DmiCtrl, DCMO_Set failed, parameter enable is out of range (0 or 1).", range.getString(DmiCtrl.BUNDLE_ERROR_MSG));
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_CAMERA), DmiCtrl.ENABLE);
    }

    @Test
    public void anUnknownModuleIsRefusedWithTheServicesMessage() {
        DmiService.install(app);
        DmiCtrl ctrl = new DmiCtrl(app);
        // An unknown module is refused by Get as well as by Set.
        assertEquals(DmiCtrl.RESULT_CODE_ERROR, ctrl.DCMO_Get("Radio").getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        Bundle set = ctrl.DCMO_Set("Radio", DmiCtrl.DISABLE);
        assertEquals(DmiCtrl.RESULT_CODE_ERROR, set.getInt(DmiCtrl.BUNDLE_ERROR_CODE));
        assertEquals("Unknown module: Radio", set.getString(DmiCtrl.BUNDLE_ERROR_MSG));
        assertFalse(set.getBoolean(DmiCtrl.KEY_RESULT));
    }

    @Test
    public void wd200UsesDmiserviceDmilBinding() throws Exception {
        setModel("WD200");
        DmiService.install(app);
        DmiCtrl ctrl = new DmiCtrl(app);
        // flash and DMI_FLASHLIGHT name the same module.
        assertStatus(ctrl.DCMO_Set("flash", DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_FLASHLIGHT), DmiCtrl.DISABLE);
        // On WD200 a doze-mode call does not change where modules are read: the flashlight still
        // reads disabled.
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get("flash"), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_FLASHLIGHT, DmiCtrl.ENABLE), DmiCtrl.ENABLE);
    }

    /** WD200 gates on dmiservice alone: dmservice need not be installed. */
    @Test
    public void wd200WorksWithoutDmservice() throws Exception {
        setModel("WD200");
        DmiService.install(app);
        // dmservice is removed so only dmiservice remains.
        Shadows.shadowOf(app.getPackageManager()).deletePackage(StubDevice.PKG_DMSERVICE);
        DmiCtrl ctrl = new DmiCtrl(app);
        assertStatus(ctrl.DCMO_Set(DmiCtrl.DMI_GPS, DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get("gps"), DmiCtrl.DISABLE);
    }

    @Test
    public void ht730UsesDmiserviceForModulesAndDmserviceForTheScanner() throws Exception {
        setModel("HT730");
        DmiService.install(app);
        DmiCtrl ctrl = new DmiCtrl(app);
        // ime and DMI_VIRTUAL_KEYBOARD name the same module.
        assertStatus(ctrl.DCMO_Set("ime", DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get(DmiCtrl.DMI_VIRTUAL_KEYBOARD), DmiCtrl.DISABLE);
        // On HT730 the Scanner goes to dmservice and keeps its own state.
        assertStatus(ctrl.DCMO_Get("Scanner"), DmiCtrl.ENABLE);
        assertStatus(ctrl.DCMO_Set("Scanner", DmiCtrl.DISABLE), DmiCtrl.DISABLE);
        assertStatus(ctrl.DCMO_Get("Scanner"), DmiCtrl.DISABLE);
    }
}
