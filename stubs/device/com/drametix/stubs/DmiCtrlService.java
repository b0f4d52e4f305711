/*
 * Stand-in for the device's dmservice module control (package com.drametix.dmservice, actions
 * com.drametix.dmservice.action.dmi and com.drametix.dmservice.action.Dcmo, one service behind both).
 * It keeps the status of each of the device's modules, enables and disables them on request and
 * refuses a module the device does not have. It names modules the older way (gps, flash, keyboard,
 * ime, usb, usb_mtp_mode). Its ModuleTable is shared with the dmiservice stand-in (DmiService).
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

    private final ModuleTable modules = new ModuleTable("Camera", "Touch", "flash", "keyboard", "ime", "usb",
            "usb_mtp_mode", "gps", "Bluetooth", "WLAN", "WWAN", "DozeMode");

    public static void install(Application app) {
        StubDevice.addPackage(app, StubDevice.PKG_DMSERVICE, 1);
        DmiCtrlService service = new DmiCtrlService();
        ComponentName component = new ComponentName(StubDevice.PKG_DMSERVICE, StubDevice.PKG_DMSERVICE + ".DmiCtrlService");
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION_DMI, component, service);
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION_DCMO, component, service);
    }

    @Override
    public Bundle GetModuleStatus(String module) {
        return reply(module, true);
    }

    @Override
    public Bundle EnableModule(String module) {
        return reply(module, modules.set(module, ModuleTable.ENABLE));
    }

    @Override
    public Bundle DisableModule(String module) {
        return reply(module, modules.set(module, ModuleTable.DISABLE));
    }

    private Bundle reply(String module, boolean done) {
        Integer status = modules.get(module);
        Bundle b = new Bundle();
        b.putString("Module", module);
        b.putBoolean("Result", done && status != null);
        b.putInt("Status", status != null ? status : ModuleTable.NOT_SUPPORT);
        return b;
    }

    /** The device's modules and their status, under the names one service knows them by. */
    static final class ModuleTable {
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
