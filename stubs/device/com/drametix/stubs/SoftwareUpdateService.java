/*
 * PLACEHOLDER: stand-in to be written.
 */
package com.drametix.stubs;

import android.app.Application;

public class SoftwareUpdateService {
    public static void install(Application app) {
    }
}
