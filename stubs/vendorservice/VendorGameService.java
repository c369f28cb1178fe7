// Stand-in for a phone maker's game system service (a device service, not part of this app): the far end of the
// mgpa SDK's binder vendor bridges. It keeps which abilities the device supports and their switch states, answers
// the SDK's ability requests ({"action":"IsSupport"|"GetSwitchState"|"SetSwitchState", "SwitchState":...}) and
// pushes the answers to requests sent as game info back through the SDK's callback binder. The device (Robolectric's
// service registry, in tests) publishes it under the maker's service name, as the system does at boot.
package vendorservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VendorGameService extends Binder implements IInterface {
    private static final int GET_SYSTEM_DATA = 1;
    private static final int UPDATE_GAME_INFO = 2;
    private static final int REGISTER_CALLBACK = 6;

    private final Set<Integer> supported;
    private final Map<Integer, Boolean> switchStates = new ConcurrentHashMap<>();
    private volatile IBinder callback;

    public VendorGameService(Set<Integer> supportedKeys) {
        supported = supportedKeys;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public boolean isSwitchOn(int key) {
        return Boolean.TRUE.equals(switchStates.get(key));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case REGISTER_CALLBACK:
                callback = data.readStrongBinder();
                return true;
            case GET_SYSTEM_DATA: {
                int key = data.readInt();
                reply.writeString(answer(key, data.readString()));
                return true;
            }
            case UPDATE_GAME_INFO: {
                int key = data.readInt();
                String value = data.readString();
                String answer = answer(key, unquote(value));
                if (answer != null && callback != null) {
                    Parcel push = Parcel.obtain();
                    push.writeInt(key);
                    push.writeString(answer);
                    callback.transact(1, push, null, FLAG_ONEWAY);
                    push.recycle();
                }
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /** The answer to an ability request, or null when the value is not one. */
    private String answer(int key, String request) {
        try {
            JSONObject json = new JSONObject(request);
            switch (json.optString("action")) {
                case "IsSupport":
                    return new JSONObject().put("IsSupport", String.valueOf(supported.contains(key))).toString();
                case "GetSwitchState":
                    return new JSONObject().put("SwitchState", String.valueOf(isSwitchOn(key))).toString();
                case "SetSwitchState":
                    if (supported.contains(key)) {
                        switchStates.put(key, "true".equals(json.optString("SwitchState")));
                    }
                    return new JSONObject().put("SwitchState", String.valueOf(isSwitchOn(key))).toString();
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String unquote(String value) {
        try {
            Object parsed = new JSONTokener(value).nextValue();
            return parsed instanceof String ? (String) parsed : value;
        } catch (Exception e) {
            return value;
        }
    }
}
