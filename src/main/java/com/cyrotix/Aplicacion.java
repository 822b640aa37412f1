/*
 * Empty Application subclass that only runs the platform's own startup.
 */
package com.cyrotix;

import android.app.Application;

public class Aplicacion extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
