/*
 * Stand-in for the IHwSysManager hardware HAL, which the device image provides. getService hands
 * out one stand-in: it sets the system property in hiPropertySet, as the HAL does for the app,
 * and keeps what the other calls were asked, in order, for tries and tests to read.
 */
package vendor.selnelor.hardware.hwsysmanager.V1_0;

import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IHwSysManager {
    StandIn STAND_IN = new StandIn();

    static IHwSysManager getService() throws RemoteException {
        return STAND_IN;
    }

    int hiPropertySet(String key, String value) throws RemoteException;

    int setPerformanceMode(int mode) throws RemoteException;

    int doProcessesReclaim(int level, String topPid) throws RemoteException;

    int doDropCache(int level) throws RemoteException;

    int doWritePidToCgroup(String pid, String cgroupPath) throws RemoteException;

    final class StandIn implements IHwSysManager {
        /** One entry a call, such as "setPerformanceMode 1" or "doDropCache 3". */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public int hiPropertySet(String key, String value) {
            SystemProperties.set(key, value);
            return 0;
        }

        @Override
        public int setPerformanceMode(int mode) {
            calls.add("setPerformanceMode " + mode);
            return 0;
        }

        @Override
        public int doProcessesReclaim(int level, String topPid) {
            calls.add("doProcessesReclaim " + level + " " + topPid);
            return 0;
        }

        @Override
        public int doDropCache(int level) {
            calls.add("doDropCache " + level);
            return 0;
        }

        @Override
        public int doWritePidToCgroup(String pid, String cgroupPath) {
            calls.add("doWritePidToCgroup " + pid + " " + cgroupPath);
            return 0;
        }
    }
}
