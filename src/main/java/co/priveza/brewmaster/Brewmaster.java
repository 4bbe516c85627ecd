package co.priveza.brewmaster;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.parse.ParseBrewPrint;
import co.priveza.communications.scaleService.ScaleCommunicationService;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * The application: sets up the local database, the Parse and Facebook SDKs, and binds the scale
 * service that the screens reach through getScaleCommunicationService.
 */
public class Brewmaster extends Application {

    /**
     * Base URL of the account server, ending in "/". Read from R.string.priveza_account_server in
     * onCreate.
     */
    public static String PRIVEZA_ACCOUNT_SERVER;

    private ScaleCommunicationService mScaleCommunicationService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mScaleCommunicationService = ((ScaleCommunicationService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mScaleCommunicationService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PRIVEZA_ACCOUNT_SERVER = getString(R.string.priveza_account_server);

        DataProvider.getInstance().init(this);

        ParseObject.registerSubclass(ParseBrewPrint.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);

        bindService(new Intent(this, ScaleCommunicationService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Null until the service is bound.
     */
    public ScaleCommunicationService getScaleCommunicationService() {
        return mScaleCommunicationService;
    }
}
