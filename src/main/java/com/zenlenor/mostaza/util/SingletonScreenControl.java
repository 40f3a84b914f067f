package com.zenlenor.mostaza.util;

/**
 * Tells MainActivity that the app was opened again from the splash screen, so it goes back to Home.
 */
public class SingletonScreenControl {

    /**
     * Process-wide, so the flag resets to false when the process ends.
     */
    private static SingletonScreenControl instance;

    private boolean mustReturnToHome;

    public static SingletonScreenControl getInstance() {
        if (instance == null) {
            instance = new SingletonScreenControl();
        }
        return instance;
    }

    public boolean isMustReturnToHome() {
        return mustReturnToHome;
    }

    public void setMustReturnToHome(boolean mustReturnToHome) {
        // This class never clears the flag itself; whoever acts on it must reset it.
        this.mustReturnToHome = mustReturnToHome;
    }
}
