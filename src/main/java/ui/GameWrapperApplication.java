package ui;

import android.app.Application;

import com.valtero.BuildConfig;

import injection.components.ApplicationComponent;
import injection.modules.ApplicationModule;

/**
 * The application named in the manifest: builds the application component before anything else
 * runs, since preferences, configuration and the chat handler fetch it when first loaded.
 */
public class GameWrapperApplication extends Application {

    private static GameWrapperApplication sInstance;
    private static ApplicationComponent sApplicationComponent;

    @Override
    public void onCreate() {
        // Both statics are set before super.onCreate(), so they are non-null once any other
        // component runs.
        sInstance = this;
        sApplicationComponent = new ApplicationModule(this);
        super.onCreate();
        // Tracking starts only after the component exists, since the library comes from it.
        sApplicationComponent.provideAppsFlyerLib().startTracking(this, BuildConfig.APPS_FLYER_KEY);
    }

    public static ApplicationComponent getApplicationComponent() {
        // Null until onCreate has run.
        return sApplicationComponent;
    }

    public static GameWrapperApplication getInstance() {
        return sInstance;
    }
}
