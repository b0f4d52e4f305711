/*
 * Stand-in for the device's dmservice module control (package com.drametix.dmservice, actions
 * com.drametix.dmservice.action.dmi and com.drametix.dmservice.action.Dcmo, one service behind both).
 * It reads, enables and disables the device's modules on request and refuses a module the device
 * does not have. It answers each module under its older name (gps, flash, keyboard, ime, usb,
 * usb_mtp_mode) and its capitalised one (GPS, Flashlight, ...). The module state is the device's
 * (ModuleTable.device), the same that the dmiservice stand-in (DmiService) acts on.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.drametix.dmservice.IDmiCtrlAidl;

import java.util.HashMap;
import java.util.Map;

public class DmiCtrlService extends IDmiCtrlAidl.Stub {
    public static final String ACTION_DMI = "com.drametix.dmservice.action.dmi";
    public static final String ACTION_DCMO = "com.drametix.dmservice.action.Dcmo";

    /** The older names of modules, and the capitalised names that they stand for. */
    private static final Map<String, String> OLD_NAMES = Map.of("flash", "Flashlight", "gps", "GPS",
            "keyboard", "PhysicalKeyboard", "ime", "VirtualKeyboard", "usb", "USB", "usb_mtp_mode", "UsbMtpMode");

    private final ModuleTable modules = ModuleTable.device;

    /** Installs dmservice on a device whose modules are all enabled. */
    public static void install(Application app) {
        StubDevice.addPackage(app, StubDevice.PKG_DMSERVICE, 1);
        ModuleTable.device = new ModuleTable("Camera", "Touch", "Flashlight", "PhysicalKeyboard", "VirtualKeyboard",
                "USB", "UsbMtpMode", "GPS", "Bluetooth", "WLAN", "WWAN", "DozeMode", "Scanner");
        DmiCtrlService service = new DmiCtrlService();
        ComponentName component = new ComponentName(StubDevice.PKG_DMSERVICE, StubDevice.PKG_DMSERVICE + ".DmiCtrlService");
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION_DMI, component, service);
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION_DCMO, component, service);
    }

    /** Takes a module off the device, as on a model that lacks it. */
    public static void removeModule(String name) {
        ModuleTable.device.status.remove(name);
    }

    @Override
    public Bundle GetModuleStatus(String module) {
        return reply(module, true);
    }

    @Override
    public Bundle EnableModule(String module) {
        return reply(module, modules.set(OLD_NAMES.getOrDefault(module, module), ModuleTable.ENABLE));
    }

    @Override
    public Bundle DisableModule(String module) {
        return reply(module, modules.set(OLD_NAMES.getOrDefault(module, module), ModuleTable.DISABLE));
    }

    private Bundle reply(String module, boolean done) {
        Integer status = modules.get(OLD_NAMES.getOrDefault(module, module));
        Bundle b = new Bundle();
        b.putString("Module", module);
        b.putBoolean("Result", done && status != null);
        b.putInt("Status", status != null ? status : ModuleTable.NOT_SUPPORT);
        return b;
    }

    /** The device's modules and their status, under their capitalised names. */
    static final class ModuleTable {
        /** The one device's modules, which both stand-ins act on; install() makes them anew. */
        static ModuleTable device;

        static final int DISABLE = 0;
        static final int ENABLE = 1;
        static final int NOT_SUPPORT = 2;

        private final Map<String, Integer> status = new HashMap<>();

        ModuleTable(String... names) {
            for (String name : names) {
                status.put(name, ENABLE);
            }
        }

        /** The module's status, or null when the device has no such module. */
        synchronized Integer get(String module) {
            return status.get(module);
        }

        /** False when the device has no such module. */
        synchronized boolean set(String module, int value) {
            if (!status.containsKey(module)) {
                return false;
            }
            status.put(module, value);
            return true;
        }
    }
}
