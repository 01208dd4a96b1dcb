package io.melsaren.core;

/** Typed replacement for Quasar's boot-file imports. */
public interface MelsarenBoot {

    /**
     * Called by MelsarenApp.boot with the app, which it may configure.
     */
    void boot(MelsarenApp app);
}
