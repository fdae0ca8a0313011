/*
 * Registers two no-argument JavaScript methods, "terminate" and "openApplicationSettings". Each is
 * backed by an ApplicationCommand distinguished by code 0 or 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import commands.ApplicationCommand;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Application extends ApiExecutor {

    public Application(Context context) {
        super(context);
        registerNoArgMethod("terminate", new ApplicationCommand(this, 0));
        registerNoArgMethod("openApplicationSettings", new ApplicationCommand(this, 1));
    }
}
