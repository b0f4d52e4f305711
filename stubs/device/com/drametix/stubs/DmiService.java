/*
 * Stand-in for the device's dmiservice (package com.drametix.dmiservice, service
 * com.drametix.dmiservice.DmiService, action com.drametix.dmiservice.action.bind), the newer module
 * control that some devices have beside dmservice. It reads, enables and disables the device's modules
 * (the state that the dmservice stand-in acts on too) by their capitalised names and refuses a module
 * the device does not have. On the WD200 it serves IDmilAidl, elsewhere IDmiAidl. Not part of the
 * standard stand-in device: install() adds it.
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.drametix.dmi.IDmiAidl;
import com.drametix.dmi.IDmilAidl;
import com.drametix.stubs.DmiCtrlService.ModuleTable;

public class DmiService {
    public static final String PKG = "com.drametix.dmiservice";
    public static final String ACTION = "com.drametix.dmiservice.action.bind";
    public static final String CLS = PKG + ".DmiService";

    private final ModuleTable modules = ModuleTable.device;

    /** Installs the package and binds its service by package and by component; returns its binder. */
    public static IBinder install(Application app) {
        StubDevice.addPackage(app, PKG, 1);
        DmiService service = new DmiService();
        IBinder binder = "WD200".equals(Build.MODEL) ? service.new Dmil() : service.new Dmi();
        ComponentName component = new ComponentName(PKG, CLS);
        StubDevice.bind(app, PKG, ACTION, component, binder);
        StubDevice.bind(app, new Intent(ACTION).setComponent(component), component, binder);
        return binder;
    }

    private Bundle getModuleStatus(String module) {
        Integer status = modules.get(module);
        Bundle b = new Bundle();
        b.putString("Module", module);
        if (status != null) {
            b.putInt("Status", status);
        } else {
            b.putString("Message", "Unknown module: " + module);
        }
        return b;
    }

    private Bundle setModule(String module, int status) {
        boolean done = modules.set(module, status);
        Bundle b = new Bundle();
        b.putString("Module", module);
        b.putInt("Result", done ? 0 : 1);
        b.putString("Message", !done ? "Unknown module: " + module
                : module + (status == ModuleTable.ENABLE ? " enabled" : " disabled"));
        return b;
    }

    private class Dmi extends IDmiAidl.Stub {
        @Override
        public Bundle GetModuleStatus(String module) {
            return getModuleStatus(module);
        }

        @Override
        public Bundle EnableModule(String module) {
            return setModule(module, ModuleTable.ENABLE);
        }

        @Override
        public Bundle DisableModule(String module) {
            return setModule(module, ModuleTable.DISABLE);
        }
    }

    private class Dmil extends IDmilAidl.Stub {
        @Override
        public Bundle GetModuleStatus(String module) {
            return getModuleStatus(module);
        }

        @Override
        public Bundle EnableModule(String module) {
            return setModule(module, ModuleTable.ENABLE);
        }

        @Override
        public Bundle DisableModule(String module) {
            return setModule(module, ModuleTable.DISABLE);
        }
    }
}
