/*
 * Exposes a React Native bridge module that drives a singleton BLE/NFC access-control SDK from
 * JavaScript. The constructor registers the module for host lifecycle events and caches the SDK
 * instance. initialize installs auth-state, BLE and NFC listeners, enables both radios, loads
 * stored cards and records which radios the SDK reports. The card methods add, list and remove
 * cards, and the background methods set or read background flags. Lifecycle callbacks forward
 * resume and pause to the SDK and shut it down when the host is destroyed. getBackgroundMode
 * depends on initialize having run first.
 */
package com.alberex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.module.annotations.ReactModule;
import com.belrevo.android.libsupremaac.SupremaAc;

import java.util.ArrayList;
import java.util.List;

@ReactModule(name = AirfobModule.NAME)
public class AirfobModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  public static final String NAME = "Airfob";
  /**
   * Singleton fetched once in the constructor; every bridge method goes through this field, while
   * onHostDestroy re-fetches the instance directly.
   */
  private SupremaAc Sdk = null;
  private boolean initialized = false;
  /**
   * Both support flags stay false until initialize copies them from the SDK, so getBackgroundMode
   * reports false if called earlier.
   */
  private boolean bleSupported = false;
  private boolean nfcSupported = false;

  /**
   * Tag passed with the permission request made in PermissionCheck.
   */
  private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10;

  public AirfobModule(ReactApplicationContext reactContext) {
    super(reactContext);

    // Without this registration onHostResume, onHostPause and onHostDestroy would never be called.
    reactContext.addLifecycleEventListener(this);
    Sdk = SupremaAc.getInstance();
  }

  @ReactMethod()
  public void initialize(boolean showLog, Promise promise) {
    // Maps each auth-state code, using the constants declared near the end of the class, to a
    // notification text and log lines.
    class CustomAuthListener implements SupremaAc.AuthStateEventListener {
      @Override
      public void onReceived(int authState) {
        Log.i(NAME, "state info: " + authState);

        // Used only for the final log line; NONE_CARD, OFF, BLE_WAIT and unknown codes leave it
        // empty.
        String state = "";
        switch (authState) {
          case AUTH_STATE_BLE:
            SupremaAc.getInstance().updateAuthStateNoti("Available BLE");
            state += "BLE ";
            Log.i(NAME, "you can use BLE");
            break;

          case AUTH_STATE_NFC:
            SupremaAc.getInstance().updateAuthStateNoti("Available NFC");
            state += "+ NFC ";
            Log.i(NAME, "you can use NFC");
            break;

          case AUTH_STATE_ALL:
            SupremaAc.getInstance().updateAuthStateNoti("Available NFC/BLE");
            state += "BLE + NFC ";
            Log.i(NAME, "you can use BLE");
            Log.i(NAME, "you can use NFC");
            break;

          case AUTH_STATE_NONE_CARD:
            SupremaAc.getInstance().updateAuthStateNoti("Please download mobile card");
            break;

          case AUTH_STATE_OFF:
            SupremaAc.getInstance().updateAuthStateNoti("Please check NFC/BLE status");
            break;

          case AUTH_STATE_BLE_WAIT:
            SupremaAc.getInstance().updateAuthStateNoti("Preparing BLE. wait a few seconds");
            break;

          case AUTH_STATE_BLE_WAIT_NFC_AVAILIABLE:
            state += "+ NFC ";
            SupremaAc.getInstance().updateAuthStateNoti("Available NFC");
            Log.i(NAME, "you can use NFC");
            break;
          default:
            Log.d(NAME, "other cases");
        }
        Log.i(NAME, "auth state: Prepare: " + state);
      }
    }
    // Listeners are installed before the radio flags are enabled and cards are loaded below.
    Sdk.setAuthStateEventListener(new CustomAuthListener());


    class CustomBleEventListener extends SupremaAc.BleEventListener {
      @Override
      public void onGuardTimeStarted(int totalScanTime) {
        Log.i(NAME, "guard started.");
        // Each guard-time start gives a 100 ms vibration through runVibration.
        runVibration();
      }

      @Override
      public void onGuardTimeFinished() {
        Log.i(NAME, "scan guard time finished.");
      }

      @Override
      public void onError(int errorCode) {
        Log.i(NAME, "On Error: BLE Auth Result: " + errorCode);
      }
    }
    class CustomNfcEventListener extends SupremaAc.NfcEventListener {
      @Override
      public void onSendData(int result, int cmd) {
        Log.i(NAME, "nfc data send");
      }

      @Override
      public void onError(int errorCode) {
        Log.i(NAME, "failed nfc data send, Reason: " + errorCode);
      }
    }
    Sdk.setEventListener(new CustomBleEventListener(), new CustomNfcEventListener());
    
    // The flags are read back from the SDK at the end of the method, so the support fields reflect
    // what the SDK reports after loading, not just these true values.
    Sdk.setNFCFlag(true);
    Sdk.setBleFlag(true);

    Sdk.loadCard();

    // Scanning starts only when at least one card id is stored; a null or empty list skips it.
    if(Sdk.getCardIdList() != null && Sdk.getCardIdList().length > 0) {
      Sdk.startBleScan();
    }
    Sdk.setVibrationAtCertification(100, 3000);

    nfcSupported = Sdk.getNFCFlag();
    bleSupported = Sdk.getBleFlag();
    // Always resolves true; no SDK result is checked along the way.
    promise.resolve(true);
  }

  @ReactMethod
  public void setBackgroundMode(boolean enabled, Promise promise) {
    Log.d(NAME, "setBackgroundMode: " + enabled);
    // The same value is applied to both radios, whether or not either one is supported.
    Sdk.setBleBackgroundFlag(enabled);
    Sdk.setNFCBackgroundFlag(enabled);
    promise.resolve(enabled);
  }

  @ReactMethod
  public void getBackgroundMode(Promise promise) {
    // Prefers the BLE flag, falls back to NFC, else false; e.g. with bleSupported false and
    // nfcSupported true it returns the NFC background flag.
    boolean enabled = false;
    if (bleSupported) {
      enabled = Sdk.getBleBackgroundFlag();
    } else if (nfcSupported) {
      enabled = Sdk.getNFCBackgroundFlag();
    }
    Log.d(NAME, "getBackgroundMode: " + enabled);
    promise.resolve(enabled);
  }

  @ReactMethod
  public void addCard(String cardData, String airsikeSiteCode, Promise promise) {
    Log.d(NAME, "addCard for site " + airsikeSiteCode);
    Sdk.setCardDataCustom(cardData, airsikeSiteCode);

    // Logged before activation is forced, so this shows the state the card was stored in.
    Log.d(NAME, "card activated : " + Sdk.checkActivated() + ", card : " + Sdk.checkCard());
    // The card is activated unconditionally, then BLE user mode and scanning start and NFC is
    // re-enabled.
    Sdk.setCardActivated(true);

    Sdk.setBleMode(SupremaAc.AC_USER);
    Sdk.startBleScan();

    Sdk.setNFCFlag(true);
    
    promise.resolve(true);
  }

  @ReactMethod
  public void removeCard(String siteCode, Promise promise) {
    Log.d(NAME, "removeCard: " + siteCode);

    // removeAllCards passes ids from getCardIdList to this same call, so those ids serve as site
    // codes.
    Sdk.removeAcCard(siteCode);
    promise.resolve(true);
  }

  @ReactMethod
  public void getAllCards(Promise promise) {
    // A null id list yields an empty array rather than null.
    WritableArray cards = new WritableNativeArray();
    String[] ids = Sdk.getCardIdList();
    Log.d(NAME, "getAllCards" + ids);
    if(ids != null ){
      for(String id : ids) {
        cards.pushString(id);
      }
    }
    promise.resolve(cards);
  }

  @ReactMethod
  public void removeAllCards(Promise promise) {
    String[] cardIds = Sdk.getCardIdList();
    if(cardIds != null && cardIds.length > 0) {
      // Each stored id is removed as a site code; a null or empty list just resolves true.
      for(String siteCode : cardIds) {
        Sdk.removeAcCard(siteCode);
      }
    }
    promise.resolve(true);
  }

  /**
   * Returns false only when some permission is missing and an activity exists to issue the
   * request; if no activity is present it returns true even with permissions missing.
   */
  private Boolean PermissionCheck() {
    List<String> permissionAlertList = new ArrayList<>();
    List<String> permissionList = new ArrayList<>();

    if (!addPermission(permissionList, Manifest.permission.ACCESS_FINE_LOCATION)) {
      permissionAlertList.add("Show Location");
    }    

    // FOREGROUND_SERVICE is checked only on API 28+ and background location only on API 29+, the
    // levels where those permissions were introduced.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
      addPermission(permissionList, Manifest.permission.FOREGROUND_SERVICE);
    }
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
      addPermission(permissionList, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    if (permissionList.size() > 0){
      if(this.getReactApplicationContext().getCurrentActivity() != null) {
        this.getReactApplicationContext().getCurrentActivity().requestPermissions(permissionList.toArray(new String[permissionList.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        return false;
      }
    }

    return true;
  }


    /**
     * Adds the permission when it is not granted, returning false only if an activity exists and
     * no rationale should be shown; granted permissions return true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (this.getReactApplicationContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if(this.getReactApplicationContext().getCurrentActivity() != null) {
              if (!this.getReactApplicationContext().getCurrentActivity().shouldShowRequestPermissionRationale(permission))
                  return false;
            }
        }
        return true;
    }

  @Override
  public String getName() {
    return NAME;
  }

  private void runVibration() {
    Log.d(NAME, "run vibration : ##");
    // Uses the system vibrator service for a fixed 100 ms pulse.
    Vibrator vibe = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    vibe.vibrate(100);
  }

  /**
   * Codes matched by the listener switch; 5 has no constant, so it falls to the default branch
   * like any other unlisted code.
   */
  final private int AUTH_STATE_NONE_CARD = -1;
  final private int AUTH_STATE_OFF = 0;
  final private int AUTH_STATE_BLE = 1;
  final private int AUTH_STATE_NFC = 2;
  final private int AUTH_STATE_ALL = 3;
  final private int AUTH_STATE_BLE_WAIT = 4;
  final private int AUTH_STATE_BLE_WAIT_NFC_AVAILIABLE = 6;


  @Override
  public void onHostResume() {
    Log.d(NAME, "on host resume");
    Sdk.onResumeEvent();
  }


  @Override
  public void onHostPause() {
    Log.d(NAME, "on host pause");
    Sdk.onPauseEvent();
  }

  @Override
  public void onHostDestroy() {
    Log.d(NAME, "on host destroy");
    // Clears the SDK, then stops scanning, then stops its service.
    if (SupremaAc.getInstance() != null) {
      SupremaAc.getInstance().clear();
      SupremaAc.getInstance().stopBleScan();
      SupremaAc.getInstance().stopService();
    }
  }
}
